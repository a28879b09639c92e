/*
 * Wraps reads of game-side values behind plain methods: partial tick, the main render target with
 * its framebuffer and texture ids, a fixed near plane and a far depth.
 */
package com.wf.gemrender.render;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

/** The host's values that the passes read: partial tick, main target and its ids, depth range. */
public final class Vanilla {
    /** GameRenderer's near plane. */
    private static final float Z_NEAR = 0.05F;

    private Vanilla() {
    }

    /**
     * Each getter goes through the Minecraft instance from m_91087_ at call time, so nothing is
     * cached here.
     */
    public static float partialTick() {
        return Minecraft.m_91087_().m_91296_();
    }

    public static RenderTarget mainTarget() {
        return Minecraft.m_91087_().m_91385_();
    }

    public static void bindWrite(RenderTarget target) {
        target.m_83947_(true);
    }

    public static int fboOf(RenderTarget target) {
        return target.f_83920_;
    }

    public static int colorTextureId(RenderTarget target) {
        return target.m_83975_();
    }

    public static int depthTextureId(RenderTarget target) {
        return target.m_83980_();
    }

    /**
     * A constant, not read from the renderer at call time.
     */
    public static float zNear() {
        return Z_NEAR;
    }

    public static float depthFar() {
        return Minecraft.m_91087_().f_91063_.m_172790_();
    }
}
