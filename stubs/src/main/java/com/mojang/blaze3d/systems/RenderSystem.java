// Stand-in for Minecraft 1.20.1's RenderSystem: render-thread queue, matrices, shader and thin GL state wrappers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL33C;

public final class RenderSystem {
    private static final Queue<RenderCall> QUEUE = new ConcurrentLinkedQueue<>();
    private static final PoseStack MODEL_VIEW_STACK = new PoseStack();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static Thread renderThread;
    private static ShaderInstance shader;

    private RenderSystem() {
    }

    public static void initRenderThread() { renderThread = Thread.currentThread(); }
    public static boolean isOnRenderThread() { return Thread.currentThread() == renderThread; }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
    }

    public static void recordRenderCall(RenderCall call) { QUEUE.add(call); }

    public static void replayQueue() {
        for (RenderCall call; (call = QUEUE.poll()) != null; ) {
            call.execute();
        }
    }

    public static PoseStack getModelViewStack() { return MODEL_VIEW_STACK; }
    public static void applyModelViewMatrix() { MODEL_VIEW.set(MODEL_VIEW_STACK.m_85850_().m_252922_()); }
    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }
    public static void setProjectionMatrix(Matrix4f projection) { PROJECTION.set(projection); }
    public static Matrix4f getProjectionMatrix() { return PROJECTION; }
    /**
     * Runs the supplier at once on any thread, whereas Minecraft's records it as a render call
     * when off the render thread.
     */
    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }
    public static ShaderInstance getShader() { return shader; }
    /**
     * These wrappers skip the render-thread assertion that Minecraft's make.
     */
    public static void enableBlend() { GlStateManager._enableBlend(); }
    public static void disableBlend() { GlStateManager._disableBlend(); }
    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) { GlStateManager._blendFunc(src.value, dst.value); }
    public static void defaultBlendFunc() { GlStateManager._blendFuncSeparate(GL33C.GL_SRC_ALPHA, GL33C.GL_ONE_MINUS_SRC_ALPHA, GL33C.GL_ONE, GL33C.GL_ZERO); }
    public static void enableDepthTest() { GlStateManager._enableDepthTest(); }
    public static void depthMask(boolean mask) { GlStateManager._depthMask(mask); }
    public static void enableCull() { GlStateManager._enableCull(); }
    public static void disableCull() { GlStateManager._disableCull(); }
}
