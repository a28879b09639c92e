package com.wf.gemrender.render;

import com.mojang.blaze3d.platform.GlStateManager;

import org.lwjgl.opengl.GL33C;

/** GL state calls the passes share, made through the game's state manager where it has one. */
public final class GlState {
    /**
     * Created on first use and shared by every unit.
     */
    private static int nearest;

    private GlState() {
    }

    public static void colorMask(boolean r, boolean g, boolean b, boolean a) {
        GlStateManager._colorMask(r, g, b, a);
    }

    public static void enableBlend() {
        GlStateManager._enableBlend();
    }

    public static void disableBlend() {
        GlStateManager._disableBlend();
    }

    public static void blendEquation(int mode) {
        GlStateManager._blendEquation(mode);
    }

    /** The active texture unit, as {@code GL_TEXTURE0 + n}. */
    public static int activeTexture() {
        return GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE);
    }

    /** Binds a nearest-filtering sampler on {@code unit} and returns the sampler it replaced. */
    public static int pointSampler(int unit) {
        if (nearest == 0) {
            nearest = GL33C.glGenSamplers();
            GL33C.glSamplerParameteri(nearest, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
            GL33C.glSamplerParameteri(nearest, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
            GL33C.glSamplerParameteri(nearest, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
            GL33C.glSamplerParameteri(nearest, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
        }
        // GL_SAMPLER_BINDING reports the active unit, so unit is made active only for this query.
        int previous = TextureUnits.activate(unit);
        int replaced = GL33C.glGetInteger(GL33C.GL_SAMPLER_BINDING);
        TextureUnits.restore(previous);
        // glBindSampler takes the plain unit index, so the active unit does not need to change.
        GL33C.glBindSampler(unit, nearest);
        return replaced;
    }

    /**
     * sampler should be the value pointSampler returned for the same unit.
     */
    public static void restoreSampler(int unit, int sampler) {
        GL33C.glBindSampler(unit, sampler);
    }
}
