/*
 * Snapshots GL binding and fixed-function state into one int array and writes it back later. save
 * captures framebuffers, viewport, program, vertex array, array buffer, blend, depth, cull, colour
 * mask and active texture; saveDeep also captures the 2D texture and sampler on each of the first
 * 16 units. restore replays the last snapshot, touching units only when it came from saveDeep.
 * capture, name and size also serve GlAudit, which compares two snapshots index by index.
 */
package com.wf.gemrender.render;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;

/** The GL state a pass changes, saved before it and restored after; deep also covers texture units and samplers. */
public final class PassState {
    static final int UNITS = 16;
    /**
     * The order of these names is the index layout capture fills: 0-1 framebuffers, 2-5 viewport,
     * 6-19 the single-integer queries, 20-23 colour mask, 24 active texture.
     */
    private static final String[] NAMES = {"draw framebuffer", "read framebuffer", "viewport x", "viewport y",
            "viewport width", "viewport height", "program", "vertex array", "array buffer", "blend", "blend src rgb",
            "blend dst rgb", "blend src alpha", "blend dst alpha", "blend equation rgb", "blend equation alpha",
            "depth test", "depth func", "depth mask", "cull", "red mask", "green mask", "blue mask", "alpha mask",
            "active texture"};
    /** Index of the first texture unit's binding; each unit has a texture then a sampler. */
    static final int UNIT_BASE = NAMES.length;

    /**
     * Sized for the deep layout, 25 named slots plus 16 units times 2, that is 57, so a shallow
     * save reuses the same array and restore skips the unit slots.
     */
    private final int[] saved = new int[UNIT_BASE + UNITS * 2];
    private boolean deep;

    public void save() {
        deep = false;
        capture(saved, false);
    }

    public void saveDeep() {
        deep = true;
        capture(saved, true);
    }

    public void restore() {
        int[] v = saved;
        GlStateManager._glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, v[0]);
        GlStateManager._glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, v[1]);
        GlStateManager._viewport(v[2], v[3], v[4], v[5]);
        GlStateManager._glUseProgram(v[6]);
        GlStateManager._glBindVertexArray(v[7]);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, v[8]);
        if (v[9] != 0) {
            GlStateManager._enableBlend();
        } else {
            GlStateManager._disableBlend();
        }
        GlStateManager._blendFuncSeparate(v[10], v[11], v[12], v[13]);
        GL33C.glBlendEquationSeparate(v[14], v[15]);
        if (v[16] != 0) {
            GlStateManager._enableDepthTest();
        } else {
            GlStateManager._disableDepthTest();
        }
        GlStateManager._depthFunc(v[17]);
        GlStateManager._depthMask(v[18] != 0);
        if (v[19] != 0) {
            GlStateManager._enableCull();
        } else {
            GlStateManager._disableCull();
        }
        GlStateManager._colorMask(v[20] != 0, v[21] != 0, v[22] != 0, v[23] != 0);
        // The unit loop switches the active unit, so the saved active unit has to be set back
        // after it, not before.
        if (deep) {
            for (int unit = 0; unit < UNITS; unit++) {
                GlStateManager._activeTexture(GL33C.GL_TEXTURE0 + unit);
                GlStateManager._bindTexture(v[UNIT_BASE + unit * 2]);
                GL33C.glBindSampler(unit, v[UNIT_BASE + unit * 2 + 1]);
            }
        }
        GlStateManager._activeTexture(v[24]);
    }

    /** Reads the state into {@code v}, in the order of {@link #name}. */
    static void capture(int[] v, boolean deep) {
        v[0] = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING);
        v[1] = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING);
        int[] box = new int[4];
        GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, box);
        System.arraycopy(box, 0, v, 2, 4);
        // Each query lands at 6 plus its position here, so this list must stay in step with NAMES
        // from program to cull.
        int[] names = {GL33C.GL_CURRENT_PROGRAM, GL33C.GL_VERTEX_ARRAY_BINDING, GL33C.GL_ARRAY_BUFFER_BINDING,
                GL33C.GL_BLEND, GL33C.GL_BLEND_SRC_RGB, GL33C.GL_BLEND_DST_RGB, GL33C.GL_BLEND_SRC_ALPHA,
                GL33C.GL_BLEND_DST_ALPHA, GL33C.GL_BLEND_EQUATION_RGB, GL33C.GL_BLEND_EQUATION_ALPHA,
                GL33C.GL_DEPTH_TEST, GL33C.GL_DEPTH_FUNC, GL33C.GL_DEPTH_WRITEMASK, GL33C.GL_CULL_FACE};
        for (int i = 0; i < names.length; i++) {
            v[6 + i] = GL33C.glGetInteger(names[i]);
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer mask = stack.malloc(4);
            // The colour write mask is read as four GL booleans and stored as 0 or 1.
            GL33C.glGetBooleanv(GL33C.GL_COLOR_WRITEMASK, mask);
            for (int i = 0; i < 4; i++) {
                v[20 + i] = mask.get(i);
            }
        }
        // Captured before the unit loop so that the loop's glActiveTexture calls can be undone at
        // its end.
        v[24] = GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE);
        if (deep) {
            for (int unit = 0; unit < UNITS; unit++) {
                GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + unit);
                v[UNIT_BASE + unit * 2] = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
                v[UNIT_BASE + unit * 2 + 1] = GL33C.glGetInteger(GL33C.GL_SAMPLER_BINDING);
            }
            GL33C.glActiveTexture(v[24]);
        }
    }

    static String name(int index) {
        if (index < UNIT_BASE) {
            return NAMES[index];
        }
        // Example: index 27 gives unit (27 - 25) / 2 = 1, and its offset 2 is even, so the name is
        // texture on unit 1.
        int unit = (index - UNIT_BASE) / 2;
        return ((index - UNIT_BASE) % 2 == 0 ? "texture on unit " : "sampler on unit ") + unit;
    }

    static int size() {
        return UNIT_BASE + UNITS * 2;
    }
}
