// Stand-in for Flywheel 1.0's Instancer: keeps the live instances it created.
package dev.engine_room.flywheel.api.instance;

import java.util.ArrayList;
import java.util.List;

public class Instancer<I extends Instance> {
    private final InstanceType<I> type;
    public final List<I> instances = new ArrayList<>();

    public Instancer(InstanceType<I> type) {
        this.type = type;
    }

    public I createInstance() {
        List<I> box = new ArrayList<>(1);
        I instance = type.create(new InstanceHandle(() -> instances.remove(box.get(0))));
        box.add(instance);
        instances.add(instance);
        return instance;
    }
}
