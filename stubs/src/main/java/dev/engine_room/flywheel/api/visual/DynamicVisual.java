// Stand-in for Flywheel 1.0's DynamicVisual: a visual updated every frame.
package dev.engine_room.flywheel.api.visual;

public interface DynamicVisual extends Visual {
    interface Context {
        float partialTick();
    }
}
