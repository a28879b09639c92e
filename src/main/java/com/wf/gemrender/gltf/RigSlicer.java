/*
 * Splits every triangle primitive of a node along a plane so each triangle ends up wholly on one
 * side. Each attribute is read into a flat float array, vertices get signed distances from the
 * plane, and triangles that straddle it are clipped into a keep polygon and a drop polygon, each
 * fanned back into triangles. New cut vertices are appended to every attribute list at once, so
 * one index addresses all attributes. A primitive is rebuilt only if at least one edge crosses the
 * plane; its attributes and indices are then replaced with freshly built accessors.
 */
package com.wf.gemrender.gltf;

import com.wf.gemrender.vendor.jgltf.model.AccessorByteData;
import com.wf.gemrender.vendor.jgltf.model.AccessorDatas;
import com.wf.gemrender.vendor.jgltf.model.AccessorFloatData;
import com.wf.gemrender.vendor.jgltf.model.AccessorIntData;
import com.wf.gemrender.vendor.jgltf.model.AccessorModel;
import com.wf.gemrender.vendor.jgltf.model.AccessorShortData;
import com.wf.gemrender.vendor.jgltf.model.ElementType;
import com.wf.gemrender.vendor.jgltf.model.GltfConstants;
import com.wf.gemrender.vendor.jgltf.model.MeshModel;
import com.wf.gemrender.vendor.jgltf.model.MeshPrimitiveModel;
import com.wf.gemrender.vendor.jgltf.model.NodeModel;
import com.wf.gemrender.vendor.jgltf.model.impl.DefaultAccessorModel;
import com.wf.gemrender.vendor.jgltf.model.impl.DefaultBufferModel;
import com.wf.gemrender.vendor.jgltf.model.impl.DefaultBufferViewModel;
import com.wf.gemrender.vendor.jgltf.model.impl.DefaultMeshPrimitiveModel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits a node's triangle meshes along a plane so that no triangle straddles it.
 *
 * <p>Each crossing edge gets a new vertex with every attribute interpolated, and both sides of a
 * cut triangle are fan-triangulated. Primitives are rebuilt through
 * {@link DefaultMeshPrimitiveModel#putAttribute} with fresh accessors and a new index buffer.
 */
final class RigSlicer {
    /** Distance within which a vertex counts as lying on the plane. */
    static final float EPS = 1e-6f;

    private RigSlicer() {}

    static void slice(NodeModel owner, RigPatch.Plane plane) {
        for (MeshModel mesh : owner.getMeshModels())
            for (MeshPrimitiveModel prim : mesh.getMeshPrimitiveModels()) {
                // Only plain triangle lists are clipped; other modes pass through unchanged.
                if (prim.getMode() != GltfConstants.GL_TRIANGLES) continue;
                // Morph targets hold per-vertex offsets that would not gain the new cut vertices,
                // so such primitives are rejected outright.
                if (!prim.getTargets().isEmpty())
                    throw new IllegalArgumentException("rig slice: node '" + owner.getName() + "' has morph targets");
                slice((DefaultMeshPrimitiveModel) prim, plane);
            }
    }

    private static void slice(DefaultMeshPrimitiveModel prim, RigPatch.Plane plane) {
        // Every float attribute is interpolated along each cut edge it crosses.
        Map<String, float[]> attrs = new LinkedHashMap<>();
        Map<String, Integer> widths = new HashMap<>();
        // POSITION's count defines how many vertices every other attribute is read for.
        int count = prim.getAttributes().get("POSITION").getCount();
        for (var e : prim.getAttributes().entrySet()) {
            AccessorModel acc = e.getValue();
            // Interpolating requires real float values; normalized integer data would need
            // decoding first.
            if (!(acc.getAccessorData() instanceof AccessorFloatData f)
                    || acc.isNormalized())
                throw new IllegalArgumentException("rig slice: attribute " + e.getKey() + " is not float");
            int w = acc.getElementType().getNumComponents();
            float[] out = new float[count * w];
            for (int v = 0; v < count; v++)
                for (int k = 0; k < w; k++) out[v * w + k] = f.get(v, k);
            attrs.put(e.getKey(), out);
            widths.put(e.getKey(), w);
        }

        // Signed distance of each vertex from the plane.
        float[] pos = attrs.get("POSITION");
        float[] d = new float[count];
        for (int v = 0; v < count; v++)
            d[v] = plane.distance(pos[v * 3], pos[v * 3 + 1], pos[v * 3 + 2]);

        // With no index accessor this yields 0..count-1, treating vertices as consecutive
        // triangles.
        int[] tris = indices(prim, count);
        // The scan stops at the first crossing edge, because only a yes/no answer is needed.
        boolean crossing = false;
        for (int i = 0; i < tris.length && !crossing; i += 3)
            crossing = crosses(d, tris[i], tris[i + 1]) || crosses(d, tris[i + 1], tris[i + 2])
                    || crosses(d, tris[i + 2], tris[i]);
        // Primitives no triangle crosses are left untouched.
        if (!crossing) return;

        Map<String, FloatList> grown = new LinkedHashMap<>();
        attrs.forEach((name, a) -> grown.put(name, new FloatList(a)));
        // Keyed by the unordered edge, so two triangles sharing a cut edge reuse one new vertex
        // instead of creating duplicates.
        Map<Long, Integer> cuts = new HashMap<>();
        List<Integer> out = new ArrayList<>(tris.length * 2);
        for (int i = 0; i < tris.length; i += 3) {
            int[] keep = new int[4], drop = new int[4];
            int k = 0, dN = 0;
            for (int j = 0; j < 3; j++) {
                int a = tris[i + j], b = tris[i + (j + 1) % 3];
                // A vertex within EPS of the plane lands in both keep and drop, so it bounds both
                // pieces without making a cut.
                if (d[a] <= EPS) keep[k++] = a;
                if (d[a] >= -EPS) drop[dN++] = a;
                // Walking edges in triangle order keeps each polygon's winding consistent with the
                // original; a piece has at most four corners (two originals plus two cuts).
                if ((d[a] < -EPS && d[b] > EPS) || (d[a] > EPS && d[b] < -EPS)) {
                    // t is where the distance reaches zero along a→b; with d[a] = -1 and d[b] = 3,
                    // t = 0.25, a quarter of the way from a.
                    int c = cuts.computeIfAbsent(edge(a, b), ab -> lerp(grown, widths, a, b, d[a] / (d[a] - d[b])));
                    keep[k++] = c; drop[dN++] = c;
                }
            }
            // A triangle wholly on one side leaves the other array empty or too short, and the fan
            // then emits nothing for it.
            fan(out, keep, k);
            fan(out, drop, dN);
        }

        // POSITION is three wide, so its grown length divided by three gives the vertex count
        // after cutting.
        int newCount = grown.get("POSITION").size / 3;
        for (var e : grown.entrySet()) {
            FloatList f = e.getValue();
            // Interpolated unit normals come out shorter than 1, so they are rescaled after all
            // cuts.
            if (e.getKey().equals("NORMAL")) normalize(f);
            int w = widths.get(e.getKey());
            prim.putAttribute(e.getKey(), floats(f, newCount, w == 1
                    ? ElementType.SCALAR : vec(w)));
        }
        prim.setIndices(ints(out));
    }

    /** Fan-triangulates a convex polygon of {@code k} vertices. */
    private static void fan(List<Integer> out, int[] v, int k) {
        // Pieces of a triangle cut by a plane are convex, so fanning from the first corner covers
        // them exactly.
        for (int i = 1; i + 1 < k; i++) { out.add(v[0]); out.add(v[i]); out.add(v[i + 1]); }
    }

    private static boolean crosses(float[] d, int a, int b) {
        // Both ends must lie beyond EPS on opposite sides; an end on the plane counts as no
        // crossing.
        return (d[a] < -EPS && d[b] > EPS) || (d[a] > EPS && d[b] < -EPS);
    }

    private static long edge(int a, int b) {
        // Ordering the pair first makes (a, b) and (b, a) pack into the same 64-bit key.
        return a < b ? ((long) a << 32) | b : ((long) b << 32) | a;
    }

    /**
     * Appends one interpolated vertex to every attribute list and returns its index.
     */
    private static int lerp(Map<String, FloatList> grown, Map<String, Integer> widths, int a, int b, float t) {
        int index = -1;
        for (var e : grown.entrySet()) {
            int w = widths.get(e.getKey());
            FloatList f = e.getValue();
            // All lists hold the same number of vertices, so each attribute computes the same
            // index.
            index = f.size / w;
            for (int k = 0; k < w; k++) {
                float va = f.get(a * w + k);
                f.add(va + (f.get(b * w + k) - va) * t);
            }
        }
        return index;
    }

    private static void normalize(FloatList f) {
        for (int i = 0; i < f.size; i += 3) {
            float x = f.get(i), y = f.get(i + 1), z = f.get(i + 2);
            float l = (float) Math.sqrt(x * x + y * y + z * z);
            // Zero-length normals are left as they are to avoid dividing by zero.
            if (l > 0) { f.data[i] = x / l; f.data[i + 1] = y / l; f.data[i + 2] = z / l; }
        }
    }

    private static ElementType vec(int w) {
        return switch (w) {
            case 2 -> ElementType.VEC2;
            case 3 -> ElementType.VEC3;
            case 4 -> ElementType.VEC4;
            default -> throw new IllegalArgumentException("width " + w);
        };
    }

    private static int[] indices(MeshPrimitiveModel prim, int count) {
        AccessorModel idx = prim.getIndices();
        if (idx == null) {
            int[] a = new int[count];
            for (int i = 0; i < count; i++) a[i] = i;
            return a;
        }
        var data = idx.getAccessorData();
        int[] a = new int[idx.getCount()];
        for (int i = 0; i < a.length; i++)
            a[i] = data instanceof AccessorIntData ii ? ii.get(i, 0)
                    : data instanceof AccessorShortData s ? s.get(i, 0) & 0xFFFF
                    : data instanceof AccessorByteData b ? b.get(i, 0) & 0xFF
                    : throwType(data);
        return a;
    }

    /**
     * Declared to return int so it can sit inside the conditional chain above.
     */
    private static int throwType(Object data) {
        throw new IllegalArgumentException("index type " + data.getClass());
    }

    private static AccessorModel floats(FloatList f, int count, ElementType type) {
        // glTF buffers are little-endian; the direct buffer is sized exactly, so its capacity
        // equals the written length.
        ByteBuffer buf = ByteBuffer.allocateDirect(f.size * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < f.size; i++) buf.putFloat(f.get(i));
        return accessor(buf.flip(), GltfConstants.GL_FLOAT, count, type);
    }

    private static AccessorModel ints(List<Integer> idx) {
        ByteBuffer buf = ByteBuffer.allocateDirect(idx.size() * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : idx) buf.putInt(v);
        return accessor(buf.flip(), GltfConstants.GL_UNSIGNED_INT, idx.size(), ElementType.SCALAR);
    }

    /**
     * Builds a self-contained buffer, view and accessor chain around the given bytes, starting at
     * offset zero.
     */
    static AccessorModel accessor(ByteBuffer data, int componentType, int count,
                                          ElementType type) {
        DefaultBufferModel buffer = new DefaultBufferModel();
        buffer.setBufferData(data);
        DefaultBufferViewModel view = new DefaultBufferViewModel(null);
        view.setBufferModel(buffer);
        view.setByteOffset(0);
        view.setByteLength(data.capacity());
        DefaultAccessorModel acc = new DefaultAccessorModel(componentType, count, type);
        acc.setBufferViewModel(view);
        acc.setByteOffset(0);
        acc.setAccessorData(AccessorDatas.create(acc));
        return acc;
    }

    private static final class FloatList {
        float[] data;
        int size;

        FloatList(float[] init) {
            // Spare room is reserved up front because cuts usually append a handful of vertices.
            data = Arrays.copyOf(init, init.length * 2 + 16);
            size = init.length;
        }

        float get(int i) { return data[i]; }

        void add(float v) {
            // Grows by doubling when full; normalize writes through data directly, so size marks
            // the valid prefix.
            if (size == data.length) data = Arrays.copyOf(data, size * 2);
            data[size++] = v;
        }
    }
}
