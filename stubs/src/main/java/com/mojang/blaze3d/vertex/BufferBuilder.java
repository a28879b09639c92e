// Stand-in for Minecraft 1.20.1's BufferBuilder: collects position-colour vertices, quads split into triangles.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BufferBuilder implements VertexConsumer {
    static final int STRIDE = 16;
    private ByteBuffer data = ByteBuffer.allocateDirect(STRIDE * 1024).order(ByteOrder.nativeOrder());
    private VertexFormat.Mode mode;
    private boolean building;

    /** begin */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) {
            throw new IllegalStateException("Already building!");
        }
        building = true;
        // The format argument is ignored: every vertex is three floats and four colour bytes.
        this.mode = mode;
        data.clear();
    }

    public VertexConsumer m_5483_(double x, double y, double z) {
        if (data.remaining() < STRIDE * 4) {
            data = ByteBuffer.allocateDirect(data.capacity() * 2).order(ByteOrder.nativeOrder()).put(data.flip());
        }
        data.putFloat((float) x).putFloat((float) y).putFloat((float) z);
        return this;
    }

    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        data.put((byte) r).put((byte) g).put((byte) b).put((byte) a);
        return this;
    }

    /**
     * Does nothing, whereas Minecraft's endVertex moves on to the next vertex.
     */
    public void m_5752_() {
    }

    /** end */
    public RenderedBuffer m_231175_() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        building = false;
        data.flip();
        ByteBuffer out = data;
        if (mode == VertexFormat.Mode.QUADS) {
            out = ByteBuffer.allocateDirect(data.limit() / 2 * 3).order(ByteOrder.nativeOrder());
            for (int q = 0; q < data.limit() / (STRIDE * 4); q++) {
                for (int v : new int[] {0, 1, 2, 0, 2, 3}) {
                    out.put(data.slice((q * 4 + v) * STRIDE, STRIDE));
                }
            }
            out.flip();
        }
        return new RenderedBuffer(out);
    }

    public static final class RenderedBuffer {
        final ByteBuffer vertices;

        RenderedBuffer(ByteBuffer vertices) {
            this.vertices = vertices;
        }

        /** release */
        public void m_231200_() {
        }
    }
}
