// Stand-in for Flywheel 1.0's Visual.
package dev.engine_room.flywheel.api.visual;

public interface Visual {
    void delete();
}
