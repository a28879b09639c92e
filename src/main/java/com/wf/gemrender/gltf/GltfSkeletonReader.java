package com.wf.gemrender.gltf;

import com.wf.gemrender.vendor.jgltf.GltfResourceHook;
import com.wf.gemrender.vendor.jgltf.model.AnimationModel;
import com.wf.gemrender.vendor.jgltf.model.GltfModel;
import com.wf.gemrender.vendor.jgltf.model.io.GltfModelReader;
import com.wf.gemrender.vendor.mcgltf.animation.GltfAnimationCreator;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a {@link GltfSkeleton} from a glTF byte stream.
 *
 * <p>Buffers resolve through the supplied resolver (decoded under {@link GltfResourceHook}) rather than
 * reading external URIs.
 */
public final class GltfSkeletonReader {
    private GltfSkeletonReader() {}

    /** @param in glTF byte stream
     *  @param buffers buffer resolver */
    public static GltfSkeleton read(InputStream in, GltfResourceHook.Resolver buffers) throws IOException {
        // The model is read inside resolving(), so buffer lookups during parsing go through the
        // given resolver.
        GltfModel gltf = GltfResourceHook.resolving(buffers, () ->
                new GltfModelReader().readWithoutReferences(in));
        GltfPaletteLayout layout = GltfPaletteLayout.of(gltf);
        return new GltfSkeleton(layout, animations(gltf, layout.nodeTable()));
    }

    /** Decodes every {@code AnimationModel} on {@code gltf} into a named {@link GltfAnimation} bound to
     *  {@code nodes}. Unnamed animations get a numbered name ({@code animation0}, {@code animation1},
     *  …). */
    static Map<String, GltfAnimation> animations(GltfModel gltf, NodeTable nodes) {
        // Insertion order keeps animations in file order.
        Map<String, GltfAnimation> animations = new LinkedHashMap<>();
        for (AnimationModel animationModel : gltf.getAnimationModels()) {
            List<GltfAnimationCreator.ChannelBinding> bindings = GltfAnimationCreator.createGltfAnimation(animationModel);
            String name = animationModel.getName();
            // The number is the current map size and counts named entries too. For example, "walk"
            // followed by an unnamed animation gives "animation1". A repeated name replaces the
            // earlier animation but keeps its place.
            if (name == null || name.isBlank()) name = "animation" + animations.size();
            animations.put(name, GltfAnimation.of(name, bindings, nodes));
        }
        return animations;
    }
}
