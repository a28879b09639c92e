package com.wf.gemrender.gltf.blend;

import com.wf.gemrender.gltf.GltfAnimation;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector4f;

/** Clips at their times, with weights, blended into one pose; refilled after {@link #clear()}. */
public final class AnimationBlend {
    private final List<Layer> layers = new ArrayList<>();

    private record Layer(GltfAnimation clip, float seconds, float weight) {}

    public AnimationBlend clear() {
        layers.clear();
        return this;
    }

    public AnimationBlend add(GltfAnimation clip, float seconds, float weight) {
        layers.add(new Layer(clip, seconds, weight));
        return this;
    }

    /** Whether a weighted clip has a duration. */
    public boolean moves() {
        // Only layers that move count; a zero-length clip only holds its pose.
        return layers.stream().anyMatch(l -> l.weight > 0 && l.clip.duration() > 0);
    }

    /** Writes the weighted mean of the clips' poses into {@code local}, rotations turned to the rest's side. */
    public void sample(float[] rest, float[] local) {
        // The extra slot at the end of sum holds the total weight.
        float[] one = new float[rest.length], sum = new float[rest.length + 1];
        for (Layer layer : layers) {
            if (layer.weight <= 0) continue;
            // Each layer starts from rest, so channels the clip lacks add rest values.
            System.arraycopy(rest, 0, one, 0, rest.length);
            layer.clip.sample(layer.seconds, one);
            for (int n = 0; n < rest.length; n += 10) {
                // q and -q are the same rotation. Ones facing away from rest are flipped so they
                // do not cancel in the sum.
                float side = one[n + 3] * rest[n + 3] + one[n + 4] * rest[n + 4] + one[n + 5] * rest[n + 5] + one[n + 6] * rest[n + 6];
                for (int k = 0; k < 10; k++) sum[n + k] += layer.weight * (k > 2 && k < 7 && side < 0 ? -1 : 1) * one[n + k];
            }
            sum[rest.length] += layer.weight;
        }
        // A total weight of 0 leaves local untouched.
        for (int n = 0; n < rest.length && sum[rest.length] > 0; n += 10) {
            float length = Vector4f.length(sum[n + 3], sum[n + 4], sum[n + 5], sum[n + 6]);
            // Rotations are renormalized; other values are divided by the total weight. Weights 1
            // and 3 on translations 0 and 4 give 3.
            for (int k = 0; k < 10; k++) local[n + k] = sum[n + k] / (k > 2 && k < 7 ? length : sum[rest.length]);
        }
    }
}
