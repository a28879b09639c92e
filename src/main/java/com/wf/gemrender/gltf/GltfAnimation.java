/*
 * Holds a clip's translation, rotation and scale channels, each aimed at a fixed offset in the
 * 10-float-per-node pose rows, and samples them all at one looping time. The duration is the
 * latest last-key time among the kept channels. Sampling wraps the time into the clip, finds each
 * channel's key, and copies it or interpolates it linearly or with cubic Hermite. Rotations are
 * slerped or normalized.
 */
package com.wf.gemrender.gltf;

import com.wf.gemrender.vendor.jgltf.model.AnimationModel.Interpolation;
import com.wf.gemrender.vendor.mcgltf.animation.GltfAnimationCreator.ChannelBinding;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaternionf;

/** A clip: channels driving nodes' translation, rotation and scale, looping over its duration. */
public final class GltfAnimation {
    private final List<Channel> channels = new ArrayList<>();
    private float duration;

    private GltfAnimation() {}

    /** Morph weight channels are dropped. */
    public static GltfAnimation of(String name, List<ChannelBinding> bindings, NodeTable nodes) {
        GltfAnimation clip = new GltfAnimation();
        for (ChannelBinding b : bindings) {
            // Row offsets within a node: node row 2's rotation lands at 2 * 10 + 3 = 23.
            int at = switch (b.path()) { case "translation" -> 0; case "rotation" -> 3; case "scale" -> 7; default -> -1; };
            if (at < 0) continue;
            clip.channels.add(new Channel(nodes.index(b.node()) * 10 + at, at == 3 ? 4 : 3, b.times(), b.values(), b.interpolation()));
            // Takes the last key as a channel's end, which relies on the times being ascending.
            clip.duration = Math.max(clip.duration, b.times()[b.times().length - 1]);
        }
        return clip;
    }

    public float duration() {
        return duration;
    }

    /** Writes the values at {@code seconds} into the nodes' local poses (translation, rotation, scale a row). */
    public void sample(float seconds, float[] local) {
        // With duration 2, seconds 5 becomes 1 and seconds -0.5 becomes -0.5 + 2 = 1.5; a zero
        // duration holds t at 0.
        float t = duration > 0 ? seconds % duration : 0;
        for (Channel c : channels) c.sample(t < 0 ? t + duration : t, local);
    }

    private record Channel(int at, int width, float[] times, float[] values, Interpolation interpolation) {
        void sample(float t, float[] out) {
            int last = times.length - 1, k = 0;
            while (k < last && times[k + 1] <= t) k++;
            boolean cubic = interpolation == Interpolation.CUBICSPLINE;
            // A cubic key is in-tangent, value, out-tangent.
            int w = width, stride = cubic ? 3 * w : w, a = k * stride, b = a + stride, v = cubic ? w : 0;
            // Before the first key, at or past the last, or under STEP, the key's value is copied;
            // v skips the cubic in-tangent.
            if (k == last || t <= times[0] || interpolation == Interpolation.STEP) {
                System.arraycopy(values, a + v, out, at, w);
                return;
            }
            // The Hermite basis uses tangents scaled by the key gap dt, as glTF cubic splines
            // require.
            float dt = times[k + 1] - times[k], s = (t - times[k]) / dt, s2 = s * s, s3 = s2 * s;
            for (int i = 0; i < w; i++)
                out[at + i] = cubic ? (2 * s3 - 3 * s2 + 1) * values[a + v + i] + (s3 - 2 * s2 + s) * dt * values[a + 2 * w + i]
                        + (3 * s2 - 2 * s3) * values[b + v + i] + (s3 - s2) * dt * values[b + i]
                        : values[a + i] + (values[b + i] - values[a + i]) * s;
            // Cubic rotations are normalized. Linear ones are replaced by a slerp between the two
            // keys, which keeps unit length.
            if (w == 4) {
                Quaternionf q = new Quaternionf(out[at], out[at + 1], out[at + 2], out[at + 3]).normalize();
                if (!cubic) q.set(values[a], values[a + 1], values[a + 2], values[a + 3])
                        .slerp(new Quaternionf(values[b], values[b + 1], values[b + 2], values[b + 3]), s);
                out[at] = q.x;
                out[at + 1] = q.y;
                out[at + 2] = q.z;
                out[at + 3] = q.w;
            }
        }
    }
}
