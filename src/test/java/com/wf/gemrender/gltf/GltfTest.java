/*
 * Tests the glTF loading path. GltfSkeletonReader and GemRenderGltfModel.read parse the rig.gltf
 * resource, RigPatch callbacks slice and weigh its meshes, GltfAnimation samples channels into a
 * node table's local transforms, and the vendored accessor reader turns normalized integers into
 * floats. Variants are made by editing the JSON text before parsing, so every case starts from the
 * same resource. The uri resolver returns null except where a test supplies the decoded buffer.
 */
package com.wf.gemrender.gltf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wf.gemrender.vendor.jgltf.model.AnimationModel.Interpolation;
import com.wf.gemrender.vendor.jgltf.model.ElementType;
import com.wf.gemrender.vendor.jgltf.model.GltfConstants;
import com.wf.gemrender.vendor.jgltf.model.NodeModel;
import com.wf.gemrender.vendor.jgltf.model.impl.DefaultAccessorModel;
import com.wf.gemrender.vendor.mcgltf.animation.GltfAnimationCreator;
import com.wf.gemrender.vendor.mcgltf.animation.GltfAnimationCreator.ChannelBinding;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class GltfTest {
    static String gltf() throws IOException {
        return new String(GltfTest.class.getResourceAsStream("/gltf/rig.gltf").readAllBytes());
    }

    static GemRenderGltfModel read(RigPatch patch) throws IOException {
        // Parses the resource with no external buffers, applying the given patch.
        return GemRenderGltfModel.read(new ByteArrayInputStream(gltf().getBytes()), uri -> null, patch);
    }

    static float[] part(float[] a, int from, int length) {
        // Copies length floats starting at from.
        return Arrays.copyOfRange(a, from, from + length);
    }

    @Test
    void readsSkeletonFromExternalAndDataUriBuffers() throws IOException {
        // data is the first buffer's inline data: URI, cut from "data:" up to the quote before the
        // byteLength key. bin is its base64 payload after the comma.
        String text = gltf(), data = text.substring(text.indexOf("data:"), text.indexOf("\",\"byteL"));
        byte[] bin = Base64.getDecoder().decode(data.substring(data.indexOf(',') + 1));
        // The first pass swaps the inline URI for rig.bin and serves bin from the resolver. The
        // second leaves the data URI in place. Both must give the same skeleton.
        for (String uri : List.of("rig.bin", data)) {
            GltfSkeleton s = GltfSkeletonReader.read(new ByteArrayInputStream(text.replace(data, uri).getBytes()), u -> bin);
            assertArrayEquals(new int[] {-1, 0, -1}, s.layout.nodeTable().parents);
            assertEquals(List.of(0, 1, 0), s.layout.nodes);
            assertEquals("[animation0]", s.animations().keySet().toString());
            float[] rest = s.pose(null, 0);
            // The rest pose is all identity matrices: i % 16 % 5 == 0 picks offsets 0, 5, 10 and
            // 15 of each 16-float matrix, the diagonal. For example, i = 21 gives 5, then 0, so
            // the expected value is 1.
            for (int i = 0; i < rest.length; i++) assertEquals(i % 16 % 5 == 0 ? 1 : 0, rest[i], 1e-6f);
            // The bone turned 45 degrees about (0, 1, 0).
            assertArrayEquals(new float[] {0.70711f, 0.29289f}, part(s.pose(s.animations().get("animation0"), 0.5f), 28, 2), 1e-5f);
        }
    }

    @Test
    void samplesKeysAndLoops() throws IOException {
        NodeTable table = read(rig -> {}).skeleton().layout.nodeTable();
        NodeModel bone = table.nodes.get(1);
        // Sampling writes into local, a copy of the rest array, so table.rest is left unchanged.
        float[] times = {0, 2}, local = table.rest.clone();
        // Step translation keyed at 0 and 1, linear rotation from the identity quaternion to
        // (0,0,1,0), and a cubic-spline scale whose keys are in-tangent, value and out-tangent
        // triples.
        GltfAnimation clip = GltfAnimation.of("clip", List.of(
                new ChannelBinding(bone, "translation", new float[] {0, 1}, new float[] {0, 0, 0, 2, 4, 6}, Interpolation.STEP),
                new ChannelBinding(bone, "rotation", times, new float[] {0, 0, 0, 1, 0, 0, 1, 0}, Interpolation.LINEAR),
                new ChannelBinding(bone, "scale", times, new float[] {0, 0, 0, 1, 1, 1, 4, 4, 4, 0, 0, 0, 3, 3, 3, 0, 0, 0},
                        Interpolation.CUBICSPLINE)), table);
        // Rows hold the bone's ten floats (translation, rotation, scale) at 0.5 s and 1 s. For
        // example, at 0.5 s the spline position is s = 0.25, and Hermite weights 0.84375·1 +
        // 0.140625·2·4 + 0.15625·3 give scale 2.4375. The rotation is a quarter of the half turn,
        // so (0, 0, sin 22.5°, cos 22.5°).
        float[][] keys = {{0, 0, 0, 0, 0, 0.38268f, 0.92388f, 2.4375f, 2.4375f, 2.4375f},
                {2, 4, 6, 0, 0, 0.70711f, 0.70711f, 3, 3, 3}};
        for (int i = 0; i < 4; i++) {
            // The times are 0.5, 1, 2.5 and 3. The clip lasts 2 seconds, so the last two wrap
            // around and must equal the first two.
            clip.sample(i / 2 * 2 + (i % 2 + 1) * 0.5f, local);
            assertArrayEquals(keys[i % 2], part(local, 10, 10), 1e-5f);
        }
    }

    @Test
    void normalizedComponentsScaleByTheirSign() {
        // Signed shorts divide by 32767 and clamp at -1, so 0, 32767, -32767 and -32768 read as 0,
        // 1, -1 and -1.
        ByteBuffer shorts = ByteBuffer.allocateDirect(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0)
                .putShort((short) 32767).putShort((short) -32767).putShort((short) -32768).flip();
        // The same two bytes read as GL_BYTE give 1 and -1/127. Read as GL_UNSIGNED_BYTE, the -1
        // becomes 255, giving 127/255 and 1.
        ByteBuffer bytes = ByteBuffer.allocateDirect(2).put((byte) 127).put((byte) -1).flip();
        float[][] read = new float[3][];
        int[] types = {GltfConstants.GL_SHORT, GltfConstants.GL_BYTE, GltfConstants.GL_UNSIGNED_BYTE};
        for (int t = 0; t < 3; t++) {
            DefaultAccessorModel a = (DefaultAccessorModel) RigSlicer.accessor(t == 0 ? shorts : bytes, types[t],
                    t == 0 ? 4 : 2, ElementType.SCALAR);
            a.setNormalized(true);
            read[t] = GltfAnimationCreator.floats(a, 0);
        }
        assertArrayEquals(new float[][] {{0, 1, -1, -1}, {1, -1 / 127f}, {127 / 255f, 1}}, read);
    }

    @Test
    void weighingAnExistingSkinKeepsItsRestPose() throws IOException {
        // Body gets a translation of 5 in x. The patch weighs body fully to itself and then fully
        // to the added arm.
        String moved = gltf().replace("{\"name\":\"body\"", "{\"name\":\"body\",\"translation\":[5,0,0]");
        GemRenderGltfModel model = GemRenderGltfModel.read(new ByteArrayInputStream(moved.getBytes()), u -> null, rig -> {
            NodeModel body = rig.node("body"), arm = rig.addJoint(body, "arm");
            for (NodeModel joint : List.of(body, arm)) {
                rig.weigh(body, (x, y, z, js, ws) -> {
                    js[0] = joint;
                    ws[0] = 1;
                    return 1;
                });
            }
        });
        GemRenderGltfModel.Primitive p = model.primitives().get(0);
        float[] pos = p.positions();
        // The vertex's first joint row times 16 is the float offset of that joint's matrix in the
        // pose array. Skinning by it must move the vertex exactly 5 in x.
        Vector3f v = new Matrix4f().set(model.skeleton().pose(null, 0), (int) p.joints()[0] * 16)
                .transformPosition(new Vector3f(pos[0], pos[1], pos[2]));
        assertArrayEquals(new float[] {pos[0] + 5, pos[1], pos[2]}, new float[] {v.x, v.y, v.z}, 1e-5f);
    }

    @Test
    void rigPatchSlicesAndWeighs() throws IOException {
        GemRenderGltfModel model = read(rig -> {
            NodeModel body = rig.node("body"), arm = rig.addJoint(body, "arm");
            // The cut plane is x = 0.5. Afterwards no triangle may straddle it: the signed
            // distances of each pair of corners must have non-negative products, within 1e-6.
            rig.slice(body, (x, y, z) -> x - 0.5f);
            rig.weigh(body, (x, y, z, joints, weights) -> {
                joints[0] = body;
                joints[1] = arm;
                weights[0] = x < 0 ? 1 : 0.25f;
                weights[1] = 1 - weights[0];
                return 2;
            });
        });
        List<Integer> rows = model.skeleton().layout.nodes;
        GemRenderGltfModel.Primitive p = model.primitives().get(0);
        float[] pos = p.positions(), j = p.joints();
        int[] t = p.indices();
        for (int i = 0; i < t.length; i += 3) {
            float a = pos[t[i] * 3] - 0.5f, b = pos[t[i + 1] * 3] - 0.5f, c = pos[t[i + 2] * 3] - 0.5f;
            assertTrue(a * b > -1e-6f && b * c > -1e-6f && a * c > -1e-6f);
        }
        for (int v = 0; v < 7; v++) {
            // l normalises (0.6x, 0, 0.8). For example, x = 1 gives l = 1 and the normal (0.6, 0,
            // 0.8).
            float x = pos[v * 3], l = (float) Math.hypot(0.6 * x, 0.8);
            // Unit normals slant with x.
            assertArrayEquals(new float[] {0.6f * x / l, 0, 0.8f / l}, part(p.normals(), v * 3, 3), 1e-5f);
            // Each vertex's two joint slots map through layout.nodes to rows 0 and 2, for body and
            // arm.
            assertEquals(List.of(0, 2), List.of(rows.get((int) j[v * 4]), rows.get((int) j[v * 4 + 1])));
            // Weights follow the callback and are padded with zeros to four slots.
            assertArrayEquals(new float[] {x < 0 ? 1 : 0.25f, x < 0 ? 0 : 0.75f, 0, 0}, part(p.weights(), v * 4, 4));
        }
        assertEquals("CUTOUT test:textures/thing.png", p.material() + " " + p.texture());
    }

    @Test
    void imagesThatNameNoResourceLoadWithoutTexture() throws IOException {
        // An image given only by a bufferView, and one whose uri is "textures/My Thing.png", both
        // load with a null texture instead of failing.
        for (String image : List.of("{\"bufferView\":0,\"mimeType\":\"image/png\"}", "{\"uri\":\"textures/My Thing.png\"}")) {
            String text = gltf().replace("{\"uri\":\"test:textures/thing.png\"}", image);
            assertNull(GemRenderGltfModel.read(new ByteArrayInputStream(text.getBytes()), u -> null).primitives().get(0).texture());
        }
    }

    @Test
    void refusesMorphTargetsAndNonFloats() {
        // Slicing a node with morph targets is refused. So is slicing after a weigh, which leaves
        // JOINTS_0 not float.
        assertEquals("rig slice: node 'morph' has morph targets", assertThrows(IllegalArgumentException.class,
                () -> read(rig -> rig.slice(rig.node("morph"), (x, y, z) -> x))).getMessage());
        assertEquals("rig slice: attribute JOINTS_0 is not float", assertThrows(IllegalArgumentException.class, () -> read(rig -> {
            rig.weigh(rig.node("body"), (x, y, z, js, ws) -> 0);
            rig.slice(rig.node("body"), (x, y, z) -> x);
        })).getMessage());
    }
}
