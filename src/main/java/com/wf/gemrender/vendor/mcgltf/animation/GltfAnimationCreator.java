package com.wf.gemrender.vendor.mcgltf.animation;

import com.wf.gemrender.vendor.jgltf.model.AccessorByteData;
import com.wf.gemrender.vendor.jgltf.model.AccessorData;
import com.wf.gemrender.vendor.jgltf.model.AccessorFloatData;
import com.wf.gemrender.vendor.jgltf.model.AccessorIntData;
import com.wf.gemrender.vendor.jgltf.model.AccessorModel;
import com.wf.gemrender.vendor.jgltf.model.AccessorShortData;
import com.wf.gemrender.vendor.jgltf.model.AnimationModel;
import com.wf.gemrender.vendor.jgltf.model.NodeModel;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Reads a glTF animation's channels from their samplers' accessors. */
public final class GltfAnimationCreator {
    private GltfAnimationCreator() {}

    /** A channel: the node and path it drives, key times and values, interpolation. */
    public record ChannelBinding(NodeModel node, String path, float[] times, float[] values,
                                 AnimationModel.Interpolation interpolation) {}

    public static List<ChannelBinding> createGltfAnimation(AnimationModel animation) {
        // absent is 0, so a sampler without an accessor yields empty arrays.
        return animation.getChannels().stream().map(c -> new ChannelBinding(c.getNodeModel(), c.getPath(),
                floats(c.getSampler().getInput(), 0), floats(c.getSampler().getOutput(), 0),
                c.getSampler().getInterpolation())).toList();
    }

    /** An accessor's components as floats, normalized ones in -1..1; {@code absent} zeros without one. */
    public static float[] floats(@Nullable AccessorModel accessor, int absent) {
        // absent sets the length of the zero array returned when there is no accessor.
        if (accessor == null) return new float[absent];
        AccessorData data = accessor.getAccessorData();
        // One float per component: for example, four VEC3 elements give 12.
        float[] out = new float[data.getTotalNumComponents()];
        // Float data is copied as it is. Short and byte data are normalized only when the accessor
        // says so. Any other data is read as int data.
        for (int i = 0; i < out.length; i++)
            out[i] = data instanceof AccessorFloatData f ? f.get(i)
                    : data instanceof AccessorShortData s ? normal(s.getInt(i), accessor, s.isUnsigned() ? 65535 : 32767)
                    : data instanceof AccessorByteData b ? normal(b.getInt(i), accessor, b.isUnsigned() ? 255 : 127)
                    : ((AccessorIntData) data).get(i);
        return out;
    }

    /** A normalized component over its type's largest value, never below -1, as glTF says. */
    private static float normal(int value, AccessorModel accessor, int max) {
        // Signed byte -128 gives -1.0079, which is clamped to -1, and 127 gives 1. Unsigned values
        // never go below 0.
        return accessor.isNormalized() ? Math.max(value / (float) max, -1) : value;
    }
}
