/*
 * Reads a glTF through a buffer resolver and applies rig patches to the mutable model. It then
 * builds one palette layout. From that layout come the skeleton with its clips and the list of
 * triangle primitives. Primitives are gathered in node-table order, with their joint indices
 * shifted to palette entries, so the skeleton's posed palette lines up with them. The Rig record
 * is what patches see: it finds nodes by name, adds joints, slices, and writes skin weights back
 * into the model before the layout is built.
 */
package com.wf.gemrender.gltf;

import static com.wf.gemrender.vendor.mcgltf.animation.GltfAnimationCreator.floats;

import com.wf.gemrender.direct.DirectMaterial;
import com.wf.gemrender.vendor.jgltf.GltfResourceHook;
import com.wf.gemrender.vendor.jgltf.model.AccessorModel;
import com.wf.gemrender.vendor.jgltf.model.ElementType;
import com.wf.gemrender.vendor.jgltf.model.GltfConstants;
import com.wf.gemrender.vendor.jgltf.model.GltfModel;
import com.wf.gemrender.vendor.jgltf.model.MeshModel;
import com.wf.gemrender.vendor.jgltf.model.MeshPrimitiveModel;
import com.wf.gemrender.vendor.jgltf.model.NodeModel;
import com.wf.gemrender.vendor.jgltf.model.impl.DefaultGltfModel;
import com.wf.gemrender.vendor.jgltf.model.impl.DefaultMeshPrimitiveModel;
import com.wf.gemrender.vendor.jgltf.model.impl.DefaultNodeModel;
import com.wf.gemrender.vendor.jgltf.model.impl.DefaultSkinModel;
import com.wf.gemrender.vendor.jgltf.model.io.GltfModelReader;
import com.wf.gemrender.vendor.jgltf.model.v2.MaterialModelV2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** A model read from a glTF stream: its skeleton and its triangle primitives. */
public final class GemRenderGltfModel {
    private final GltfSkeleton skeleton;
    private final List<Primitive> primitives = new ArrayList<>();

    /** Vertex data (joints as palette entries), material, and base-colour image uri as texture, if it names one. */
    public record Primitive(float[] positions, float[] normals, float[] uvs, float[] joints, float[] weights,
                            int[] indices, DirectMaterial material, @Nullable ResourceLocation texture) {}

    /**
     * Only GL_TRIANGLES primitives are kept; any other mode is skipped.
     */
    private GemRenderGltfModel(GltfModel gltf) {
        GltfPaletteLayout layout = GltfPaletteLayout.of(gltf);
        skeleton = new GltfSkeleton(layout, GltfSkeletonReader.animations(gltf, layout.nodeTable()));
        for (NodeModel node : layout.nodeTable().nodes)
            for (MeshModel mesh : node.getMeshModels())
                for (MeshPrimitiveModel p : mesh.getMeshPrimitiveModels())
                    if (p.getMode() == GltfConstants.GL_TRIANGLES) primitives.add(primitive(p, layout.base(node)));
    }

    /** Reads a model; the patches edit its rig first. */
    public static GemRenderGltfModel read(InputStream in, GltfResourceHook.Resolver buffers, RigPatch... patches)
            throws IOException {
        GltfModel gltf = GltfResourceHook.resolving(buffers, () -> new GltfModelReader().readWithoutReferences(in));
        // Patches run in the given order on the reader's result, which must be a DefaultGltfModel.
        // Because the layout is built only afterward, joints and skins they add enter the palette.
        for (RigPatch patch : patches) patch.patch(new Rig((DefaultGltfModel) gltf));
        return new GemRenderGltfModel(gltf);
    }

    public GltfSkeleton skeleton() {
        return skeleton;
    }

    public List<Primitive> primitives() {
        return primitives;
    }

    private static Primitive primitive(MeshPrimitiveModel p, int base) {
        Map<String, AccessorModel> a = p.getAttributes();
        float[] positions = floats(a.get("POSITION"), 0), idx = floats(p.getIndices(), 0);
        int count = positions.length / 3;
        float[] joints = floats(a.get("JOINTS_0"), count * 4), weights = floats(a.get("WEIGHTS_0"), count * 4);
        // A local joint index becomes a palette entry: with base 5, joint 2 becomes 7. For an
        // unskinned mesh the base is the node's own entry.
        for (int i = 0; i < joints.length; i++) joints[i] += base;
        // Unweighted vertices follow joint 0.
        for (int i = 0; i < weights.length && !a.containsKey("WEIGHTS_0"); i += 4) weights[i] = 1;
        // Without an index accessor the vertices are drawn in order: count 3 gives 0, 1, 2.
        int[] indices = new int[idx.length > 0 ? idx.length : count];
        for (int i = 0; i < indices.length; i++) indices[i] = idx.length > 0 ? (int) idx[i] : i;
        // A material that is not V2 falls back to a default MaterialModelV2.
        MaterialModelV2 m = p.getMaterialModel() instanceof MaterialModelV2 v2 ? v2 : new MaterialModelV2();
        String uri = m.getBaseColorTexture() == null ? null : m.getBaseColorTexture().getImageModel().getUri();
        // The alpha mode maps to DirectMaterial by ordinal, so MASK becomes CUTOUT and BLEND
        // becomes TRANSLUCENT; the enums must keep matching order.
        return new Primitive(positions, floats(a.get("NORMAL"), count * 3), floats(a.get("TEXCOORD_0"), count * 2),
                joints, weights, indices, DirectMaterial.values()[m.getAlphaMode().ordinal()],
                uri == null ? null : ResourceLocation.m_135820_(uri));
    }

    /** The rig patches edit in place. */
    private record Rig(DefaultGltfModel gltf) implements RigPatch.Rig {
        @Override
        public @Nullable NodeModel node(String name) {
            // The first node whose name matches, or null when none does.
            return gltf.getNodeModels().stream().filter(n -> name.equals(n.getName())).findFirst().orElse(null);
        }

        @Override
        public NodeModel addJoint(NodeModel parent, String name) {
            DefaultNodeModel joint = new DefaultNodeModel();
            joint.setName(name);
            ((DefaultNodeModel) parent).addChild(joint);
            gltf.addNodeModel(joint);
            return joint;
        }

        @Override
        public void slice(NodeModel joint, RigPatch.Plane side) {
            RigSlicer.slice(joint, side);
        }

        /** Writes JOINTS_0 and WEIGHTS_0, adding joints or a skin as needed. */
        @Override
        public void weigh(NodeModel shape, RigPatch.Weigher weighing) {
            DefaultSkinModel skin = (DefaultSkinModel) shape.getSkinModel();
            // A new skin binds in the shape's own space, an existing one where its first joint puts it at rest.
            Matrix4f bind = skin == null ? global(shape)
                    : global(skin.getJoints().get(0)).mul(new Matrix4f().set(GltfPaletteLayout.inverseBind(skin, 0)));
            if (skin == null) {
                ((DefaultNodeModel) shape).setSkinModel(skin = new DefaultSkinModel());
                gltf.addSkinModel(skin);
            }
            List<NodeModel> joints = skin.getJoints();
            List<float[]> binds = new ArrayList<>();
            // Inverse binds of existing joints are copied, so the rewritten accessor keeps them
            // first and in order.
            for (int j = 0; j < joints.size(); j++) binds.add(GltfPaletteLayout.inverseBind(skin, j));
            NodeModel[] answer = new NodeModel[4];
            float[] weights = new float[4];
            for (MeshModel mesh : shape.getMeshModels())
                for (MeshPrimitiveModel p : mesh.getMeshPrimitiveModels()) {
                    float[] pos = floats(p.getAttributes().get("POSITION"), 0);
                    int count = pos.length / 3;
                    ByteBuffer jb = buffer(count * 8), wb = buffer(count * 16);
                    for (int v = 0; v < pos.length; v += 3) {
                        // The weigher fills up to four joints and weights for this vertex and
                        // returns how many it used.
                        int n = weighing.weigh(pos[v], pos[v + 1], pos[v + 2], answer, weights);
                        for (int k = 0; k < 4; k++) {
                            if (k < n && !joints.contains(answer[k])) {
                                skin.addJoint(answer[k]);
                                // A joint not yet in the skin is appended, with inverse bind equal
                                // to its global inverse times bind, so at rest it maps the vertex
                                // back to the bind space.
                                binds.add(global(answer[k]).invert().mul(bind).get(new float[16]));
                            }
                            // Unused slots take joint 0 with weight 0, so each vertex always
                            // writes four shorts (8 bytes) and four floats (16 bytes).
                            jb.putShort((short) (k < n ? joints.indexOf(answer[k]) : 0));
                            wb.putFloat(k < n ? weights[k] : 0);
                        }
                    }
                    ((DefaultMeshPrimitiveModel) p).putAttribute("JOINTS_0", RigSlicer.accessor(jb.flip(), GltfConstants.GL_UNSIGNED_SHORT, count, ElementType.VEC4));
                    ((DefaultMeshPrimitiveModel) p).putAttribute("WEIGHTS_0", RigSlicer.accessor(wb.flip(), GltfConstants.GL_FLOAT, count, ElementType.VEC4));
                }
            // Each MAT4 takes 64 bytes, written in list order so that entry j matches skin joint
            // j.
            ByteBuffer ib = buffer(binds.size() * 64);
            for (float[] m : binds) for (float f : m) ib.putFloat(f);
            skin.setInverseBindMatrices(RigSlicer.accessor(ib.flip(), GltfConstants.GL_FLOAT, binds.size(), ElementType.MAT4));
        }

        private static Matrix4f global(NodeModel node) {
            // Computed fresh each call, so joints added earlier in the patch are included.
            return new Matrix4f().set(node.computeGlobalTransform(null));
        }

        private static ByteBuffer buffer(int bytes) {
            // Little-endian, the byte order glTF binary data uses.
            return ByteBuffer.allocateDirect(bytes).order(ByteOrder.LITTLE_ENDIAN);
        }
    }
}
