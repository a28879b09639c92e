// Stand-in for Flywheel 1.0's EffectVisual.
package dev.engine_room.flywheel.api.visual;

public interface EffectVisual<T extends Effect> extends Visual {
}
