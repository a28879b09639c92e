// Stand-in for Flywheel 1.0's Instance.
package dev.engine_room.flywheel.api.instance;

public interface Instance {
    InstanceHandle handle();

    default void setChanged() {
        handle().setChanged();
    }

    default void delete() {
        handle().setDeleted();
    }
}
