/*
 * Defines the Flywheel instance type for volumes.
 */
package com.wf.gemrender.volume;

import dev.engine_room.flywheel.api.instance.InstanceType;

/** GemRender's Flywheel instance types. */
public final class GemRenderVolumeTypes {
    /**
     * The factory passes this same constant into every VolumeInstance it creates from a handle.
     */
    public static final InstanceType<VolumeInstance> VOLUME =
            handle -> new VolumeInstance(GemRenderVolumeTypes.VOLUME, handle);

    private GemRenderVolumeTypes() {
    }
}
