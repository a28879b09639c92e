package com.wf.gemrender.volume;

import dev.engine_room.flywheel.api.instance.InstanceHandle;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.lib.instance.AbstractInstance;

/** A Flywheel instance of a volume: the table row it draws and its centre, relative to the render origin. */
public class VolumeInstance extends AbstractInstance {
    /**
     * A Volumetrics row as returned by Volume.slot(); it must name a row that is still open.
     */
    public int volume;
    public float x;
    public float y;
    public float z;

    public VolumeInstance(InstanceType<?> type, InstanceHandle handle) {
        super(type, handle);
    }

    public VolumeInstance volume(int slot) {
        volume = slot;
        return this;
    }

    /**
     * These are not world coordinates, so callers subtract the render origin first.
     */
    public VolumeInstance center(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }
}
