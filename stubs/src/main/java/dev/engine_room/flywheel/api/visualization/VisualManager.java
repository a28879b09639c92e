// Stand-in for Flywheel 1.0's VisualManager: queues what to add and remove on the next frame.
package dev.engine_room.flywheel.api.visualization;

import java.util.ArrayList;
import java.util.List;

public class VisualManager<T> {
    final List<T> added = new ArrayList<>();
    final List<T> removed = new ArrayList<>();

    public void queueAdd(T object) {
        added.add(object);
    }

    public void queueRemove(T object) {
        removed.add(object);
    }
}
