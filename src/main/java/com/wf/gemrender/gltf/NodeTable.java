/*
 * Flattens a glTF's node tree depth-first from each root, so every parent row precedes its
 * children. For each row it records the parent's row and a rest pose of translation, rotation and
 * scale, taken from the node's local transform. Rows are found with a linear indexOf.
 */
package com.wf.gemrender.gltf;

import com.wf.gemrender.vendor.jgltf.model.GltfModel;
import com.wf.gemrender.vendor.jgltf.model.NodeModel;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A glTF's nodes, each parent before its children, with their parents and rest poses. */
public final class NodeTable {
    final List<NodeModel> nodes = new ArrayList<>();
    final int[] parents;
    /** Rest translation, rotation and scale, 10 floats a row. */
    final float[] rest;

    NodeTable(GltfModel gltf) {
        gltf.getNodeModels().stream().filter(n -> n.getParent() == null).forEach(this::add);
        parents = new int[nodes.size()];
        rest = new float[nodes.size() * 10];
        Vector3f t = new Vector3f(), s = new Vector3f();
        Quaternionf q = new Quaternionf();
        for (int i = 0; i < parents.length; i++) {
            // A root's parent is null, which no row holds, so it gets -1.
            parents[i] = index(nodes.get(i).getParent());
            Matrix4f local = new Matrix4f().set(nodes.get(i).computeLocalTransform(null));
            local.getTranslation(t);
            local.getNormalizedRotation(q);
            local.getScale(s);
            System.arraycopy(new float[] {t.x, t.y, t.z, q.x, q.y, q.z, q.w, s.x, s.y, s.z}, 0, rest, i * 10, 10);
        }
    }

    private void add(NodeModel node) {
        nodes.add(node);
        node.getChildren().forEach(this::add);
    }

    /** The node's row, or -1. */
    int index(NodeModel node) {
        return nodes.indexOf(node);
    }
}
