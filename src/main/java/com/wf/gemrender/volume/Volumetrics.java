package com.wf.gemrender.volume;

import java.util.Arrays;
import java.util.BitSet;

import org.lwjgl.opengl.GL30C;

/**
 * The volume table: a row of {@link #ROW} floats for each open {@link Volume} (shape, extent; fade, heat, emission,
 * emission tint; billow, seed; time, speed, density, ambient; tint, sun; steps), read by the volume shaders
 * from an RGBA32F texture, one texel row per volume.
 */
public final class Volumetrics {
    static final int ROW = 24;
    private static final Volumetrics INSTANCE = new Volumetrics();

    private final BitSet used = new BitSet();
    /**
     * Starts with room for 64 rows and doubles in open() when needed.
     */
    private float[] rows = new float[ROW * 64];
    /**
     * Starts dirty so the first upload gives the texture its storage.
     */
    private boolean dirty = true;
    private int texture;

    private Volumetrics() {
    }

    public static Volumetrics getInstance() {
        return INSTANCE;
    }

    /** Whether volumes can be drawn: the table's texture exists. */
    public boolean available() {
        // The texture is made lazily on the GL thread. A name of 0 means none was made, so the
        // next call tries again.
        if (texture == 0) {
            texture = GL30C.glGenTextures();
        }
        return texture != 0;
    }

    /** Uploads the table if a row changed since the last upload and returns its texture. */
    public int upload() {
        if (dirty && available()) {
            // The previous binding is restored afterwards so the caller's texture state is left as
            // it was.
            int bound = GL30C.glGetInteger(GL30C.GL_TEXTURE_BINDING_2D);
            GL30C.glBindTexture(GL30C.GL_TEXTURE_2D, texture);
            GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_MIN_FILTER, GL30C.GL_NEAREST);
            // The whole table is sent each time. Each row is ROW / 4 = 6 RGBA texels wide, so 64
            // rows give a 6 by 64 texture.
            GL30C.glTexImage2D(GL30C.GL_TEXTURE_2D, 0, GL30C.GL_RGBA32F, ROW / 4, rows.length / ROW, 0,
                    GL30C.GL_RGBA, GL30C.GL_FLOAT, rows);
            GL30C.glBindTexture(GL30C.GL_TEXTURE_2D, bound);
            dirty = false;
        }
        return texture;
    }

    int open() {
        // The lowest freed slot is reused first.
        int slot = used.nextClearBit(0);
        used.set(slot);
        // The slot is at most one past the current capacity, so a single doubling always fits it.
        if ((slot + 1) * ROW > rows.length) {
            rows = Arrays.copyOf(rows, rows.length * 2);
        }
        return slot;
    }

    void close(int slot) {
        used.clear(slot);
        set(slot, 0, new float[ROW]);
    }

    void set(int slot, int index, float... values) {
        // System.arraycopy checks only the end of the whole table, so writing past index ROW
        // spills into the next row.
        System.arraycopy(values, 0, rows, slot * ROW + index, values.length);
        dirty = true;
    }
}
