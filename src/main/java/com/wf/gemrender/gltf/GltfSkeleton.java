package com.wf.gemrender.gltf;

import com.wf.gemrender.gltf.blend.AnimationBlend;

import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A model's joint palette and its clips by name; poses the palette's matrices. */
public final class GltfSkeleton {
    final GltfPaletteLayout layout;
    private final Map<String, GltfAnimation> animations;

    public GltfSkeleton(GltfPaletteLayout layout, Map<String, GltfAnimation> animations) {
        this.layout = layout;
        this.animations = animations;
    }

    public Map<String, GltfAnimation> animations() {
        return animations;
    }

    /** The palette posed by a clip at a time, or at rest without one. */
    public float[] pose(@Nullable GltfAnimation clip, float seconds) {
        AnimationBlend blend = new AnimationBlend();
        // An empty blend leaves the rest pose.
        return pose(clip == null ? blend : blend.add(clip, seconds, 1));
    }

    /** The palette posed by the blend: 16 floats, column-major, an entry. */
    public float[] pose(AnimationBlend blend) {
        NodeTable table = layout.nodeTable();
        // l starts at rest, so a blend with no weighted layer keeps it.
        float[] l = table.rest.clone(), palette = new float[layout.nodes.size() * 16];
        blend.sample(table.rest, l);
        Matrix4f[] global = new Matrix4f[table.parents.length];
        // Parents come first, so the parent's global is ready. The local transform applies
        // translation, then rotation, then scale.
        for (int i = 0, o = 0; i < global.length; i++, o += 10) {
            global[i] = (table.parents[i] < 0 ? new Matrix4f() : new Matrix4f(global[table.parents[i]]))
                    .translate(l[o], l[o + 1], l[o + 2]).rotate(new Quaternionf(l[o + 3], l[o + 4], l[o + 5], l[o + 6]))
                    .scale(l[o + 7], l[o + 8], l[o + 9]);
        }
        for (int e = 0; e < layout.nodes.size(); e++)
            new Matrix4f(global[layout.nodes.get(e)]).mul(new Matrix4f().set(layout.inverseBind.get(e))).get(palette, e * 16);
        return palette;
    }
}
