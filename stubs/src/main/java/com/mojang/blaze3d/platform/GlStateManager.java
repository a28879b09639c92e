// Stand-in for Minecraft 1.20.1's GlStateManager, as woven by GemRender's IrRenderStateMixin (Mixin does not run
// here): thin wrappers that make the real GL call.
package com.mojang.blaze3d.platform;

import com.wf.gemrender.light.IrTarget;

import org.lwjgl.opengl.GL33C;

public final class GlStateManager {
    private GlStateManager() {
    }

    /**
     * Each wrapper calls GL every time, while Minecraft's caches blend, depth, cull, scissor and
     * binding state and skips calls that change nothing.
     */
    public static void _viewport(int x, int y, int width, int height) { GL33C.glViewport(x, y, width, height); }
    public static void _enableDepthTest() { GL33C.glEnable(GL33C.GL_DEPTH_TEST); }
    public static void _disableDepthTest() { GL33C.glDisable(GL33C.GL_DEPTH_TEST); }
    public static void _depthFunc(int func) { GL33C.glDepthFunc(func); }
    public static void _depthMask(boolean mask) { GL33C.glDepthMask(mask); }
    public static void _enableCull() { GL33C.glEnable(GL33C.GL_CULL_FACE); }
    public static void _disableCull() { GL33C.glDisable(GL33C.GL_CULL_FACE); }
    public static void _enableBlend() { GL33C.glEnable(GL33C.GL_BLEND); }
    public static void _disableBlend() { GL33C.glDisable(GL33C.GL_BLEND); }
    public static void _blendFunc(int src, int dst) { GL33C.glBlendFunc(src, dst); }
    public static void _blendFuncSeparate(int src, int dst, int srcAlpha, int dstAlpha) { GL33C.glBlendFuncSeparate(src, dst, srcAlpha, dstAlpha); }
    public static void _blendEquation(int mode) { GL33C.glBlendEquation(mode); }
    public static void _colorMask(boolean r, boolean g, boolean b, boolean a) { GL33C.glColorMask(r, g, b, a); }
    public static void _enableScissorTest() { GL33C.glEnable(GL33C.GL_SCISSOR_TEST); }
    public static void _disableScissorTest() { GL33C.glDisable(GL33C.GL_SCISSOR_TEST); }
    public static void _scissorBox(int x, int y, int width, int height) { GL33C.glScissor(x, y, width, height); }
    public static void _glUseProgram(int program) { GL33C.glUseProgram(program); IrTarget.programChanged(program); }
    public static void _glBindVertexArray(int array) { GL33C.glBindVertexArray(array); }
    public static void _glBindFramebuffer(int target, int framebuffer) { GL33C.glBindFramebuffer(target, framebuffer); IrTarget.framebufferBound(target, framebuffer); }
    public static void _activeTexture(int unit) { GL33C.glActiveTexture(unit); }
    public static void _bindTexture(int texture) { GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture); }
    public static int _genTexture() { return GL33C.glGenTextures(); }

    public enum SourceFactor {
        /**
         * Only SRC_ALPHA, and ONE below, exist here; Minecraft's enums list every GL blend factor.
         */
        SRC_ALPHA(GL33C.GL_SRC_ALPHA);

        public final int value;

        SourceFactor(int value) { this.value = value; }
    }

    public enum DestFactor {
        ONE(GL33C.GL_ONE);

        public final int value;

        DestFactor(int value) { this.value = value; }
    }
}
