// Stand-in for Flywheel 1.0's InstanceHandle: counts changes and takes a deleted instance out of its instancer.
package dev.engine_room.flywheel.api.instance;

public class InstanceHandle {
    private final Runnable onDelete;
    public int changes;

    InstanceHandle(Runnable onDelete) {
        this.onDelete = onDelete;
    }

    public void setChanged() {
        changes++;
    }

    public void setDeleted() {
        onDelete.run();
    }
}
