package com.wf.gemrender.volume;

import dev.engine_room.flywheel.api.model.Model;

/** The Flywheel models volumes are drawn with. */
public final class VolumeModels {
    /**
     * A single shared reference, so every lookup lands on the same instancer.
     */
    private static final Model EFFECT = new Model() {
    };

    private VolumeModels() {
    }

    /** The one model of every effect volume, so all of them share an instancer. */
    public static Model effect() {
        return EFFECT;
    }
}
