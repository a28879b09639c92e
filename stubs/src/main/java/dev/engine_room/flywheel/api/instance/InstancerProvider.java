// Stand-in for Flywheel 1.0's InstancerProvider: one instancer per instance type and model.
package dev.engine_room.flywheel.api.instance;

import dev.engine_room.flywheel.api.model.Model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstancerProvider {
    public final Map<List<Object>, Instancer<?>> instancers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <I extends Instance> Instancer<I> instancer(InstanceType<I> type, Model model) {
        return (Instancer<I>) instancers.computeIfAbsent(List.of(type, model), k -> new Instancer<>(type));
    }
}
