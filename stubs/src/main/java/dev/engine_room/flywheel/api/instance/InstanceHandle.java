// Stand-in for Flywheel 1.0's InstanceHandle: takes a deleted instance out of its instancer; a
// change needs no upload, as nothing is drawn.
package dev.engine_room.flywheel.api.instance;

public class InstanceHandle {
    private final Runnable onDelete;

    InstanceHandle(Runnable onDelete) {
        this.onDelete = onDelete;
    }

    public void setChanged() {
    }

    public void setDeleted() {
        onDelete.run();
    }
}
