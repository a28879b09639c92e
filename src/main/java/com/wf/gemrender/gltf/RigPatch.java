package com.wf.gemrender.gltf;

import com.wf.gemrender.vendor.jgltf.model.NodeModel;

import org.jetbrains.annotations.Nullable;

/**
 * A repair applied to a parsed rig. Edits are expressed against the {@link Rig} handle rather
 * than against loose geometry.
 */
@FunctionalInterface
public interface RigPatch {

    /** Applies the patch to {@code rig}. May do nothing. */
    void patch(Rig rig);

    /**
     * A handle on the rig a patch edits.
     */
    interface Rig {
        /** The node with this name, or null. */
        @Nullable NodeModel node(String name);

        /**
         * Adds a joint named {@code name} under {@code parent} and returns it.
         */
        NodeModel addJoint(NodeModel parent, String name);

        /**
         * Cuts {@code joint}'s geometry with {@code side}, which returns the signed distance of a
         * point.
         */
        void slice(NodeModel joint, Plane side);

        /**
         * Replaces the vertex weighting on {@code shape}.
         */
        void weigh(NodeModel shape, Weigher weighing);
    }

    /** Signed distance of a point from the cut. */
    @FunctionalInterface
    interface Plane {
        /**
         * Zero means on the cut and the sign picks the side. The slicer places cut vertices by
         * linear interpolation of this value along an edge.
         */
        float distance(float x, float y, float z);
    }

    /**
     * Writes the vertex's joints and the matching weights into the given arrays and returns how
     * many it described.
     */
    @FunctionalInterface
    interface Weigher {
        /**
         * Only the first returned-count entries of joints and weights are meaningful.
         */
        int weigh(float x, float y, float z, NodeModel[] joints, float[] weights);
    }
}
