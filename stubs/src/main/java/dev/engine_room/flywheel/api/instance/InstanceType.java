// Stand-in for Flywheel 1.0's InstanceType: makes the instances of its kind.
package dev.engine_room.flywheel.api.instance;

@FunctionalInterface
public interface InstanceType<I extends Instance> {
    I create(InstanceHandle handle);
}
