package com.wf.gemrender.gltf;

import com.wf.gemrender.vendor.jgltf.model.GltfModel;
import com.wf.gemrender.vendor.jgltf.model.NodeModel;
import com.wf.gemrender.vendor.jgltf.model.SkinModel;
import com.wf.gemrender.vendor.mcgltf.animation.GltfAnimationCreator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;

/** The joint palette: each skin's joints, then an entry for each mesh node without a skin. */
public final class GltfPaletteLayout {
    private static final float[] IDENTITY = new Matrix4f().get(new float[16]);
    private final NodeTable nodeTable;
    /** Each entry's node row and inverse bind matrix. */
    final List<Integer> nodes = new ArrayList<>();
    final List<float[]> inverseBind = new ArrayList<>();
    /** Each skin's first entry, and each unskinned mesh node's. */
    private final Map<Object, Integer> bases = new HashMap<>();

    /**
     * Skins come first in model order, then unskinned mesh nodes. Skins of 3 and 2 joints start at
     * 0 and 3, and the first unskinned mesh node sits at 5.
     */
    private GltfPaletteLayout(GltfModel gltf) {
        nodeTable = new NodeTable(gltf);
        for (SkinModel skin : gltf.getSkinModels()) {
            bases.put(skin, nodes.size());
            for (int j = 0; j < skin.getJoints().size(); j++) add(skin.getJoints().get(j), inverseBind(skin, j));
        }
        for (NodeModel node : nodeTable.nodes) {
            if (node.getMeshModels().isEmpty() || node.getSkinModel() != null) continue;
            bases.put(node, nodes.size());
            // IDENTITY is shared by every such entry, so it must not be written.
            add(node, IDENTITY);
        }
    }

    private void add(NodeModel node, float[] bind) {
        nodes.add(nodeTable.index(node));
        inverseBind.add(bind);
    }

    public static GltfPaletteLayout of(GltfModel gltf) {
        return new GltfPaletteLayout(gltf);
    }

    public NodeTable nodeTable() {
        return nodeTable;
    }

    /** The entry of a mesh node's joint 0: its skin's first, or its own. */
    int base(NodeModel meshNode) {
        // Only mesh nodes have a base. Any other node would get null and fail to unbox.
        return bases.get(meshNode.getSkinModel() != null ? meshNode.getSkinModel() : meshNode);
    }

    /** Identity when the skin has no inverse bind matrices. */
    static float[] inverseBind(SkinModel skin, int joint) {
        // Reads the whole accessor and copies out the joint's 16 floats.
        return skin.getInverseBindMatrices() == null ? IDENTITY
                : Arrays.copyOfRange(GltfAnimationCreator.floats(skin.getInverseBindMatrices(), 0), joint * 16, joint * 16 + 16);
    }
}
