package com.wf.gemrender.render;

import com.mojang.blaze3d.systems.RenderSystem;

/** Runs work on the render thread, immediately when already there, otherwise queued. */
public final class RenderThread {
    private RenderThread() {
    }

    public static void later(Runnable work) {
        if (RenderSystem.isOnRenderThread()) {
            work.run();
            return;
        }
        // Off the render thread this returns before the work has run.
        RenderSystem.recordRenderCall(work::run);
    }
}
