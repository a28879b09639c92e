package com.wf.gemrender.vendor.jgltf.model.io;

import com.wf.gemrender.vendor.jgltf.GltfResourceHook;
import com.wf.gemrender.vendor.jgltf.model.GltfModel;
import com.wf.gemrender.vendor.jgltf.model.GltfModels;
import com.wf.gemrender.vendor.jgltf.model.io.v2.GltfAssetV2;

import java.io.IOException;
import java.io.InputStream;

/** jgltf's model reader, left out of the shaded jar: external buffers come from the active resolver. */
public final class GltfModelReader {
    public GltfModel readWithoutReferences(InputStream in) throws IOException {
        GltfAsset asset = new GltfAssetReader().readWithoutReferences(in);
        if (asset instanceof GltfAssetV2 v2) {
            // Each external buffer goes through the active resolver, so this must run inside
            // GltfResourceHook.resolving.
            for (GltfReference reference : v2.getBufferReferences())
                reference.getTarget().accept(Buffers.create(GltfResourceHook.active().read(reference.getUri())));
            // External images are the game's textures: jgltf gets no data for them.
            for (GltfReference reference : v2.getImageReferences()) reference.getTarget().accept(Buffers.create(0));
        }
        // Only version 2 assets have their references filled before the model is built.
        return GltfModels.create(asset);
    }
}
