// Stand-in for Flywheel 1.0's Model: the stand-in draws nothing, so a model carries nothing.
package dev.engine_room.flywheel.api.model;

public interface Model {
}
