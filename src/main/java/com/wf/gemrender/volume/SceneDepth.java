/*
 * Keeps one depth texture mirroring the main target's depth at the moment capture runs, left bound
 * on texture unit 10 for later passes. It is created on first use and reallocated only when the
 * target size changes.
 */
package com.wf.gemrender.volume;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.wf.gemrender.render.TextureUnits;
import com.wf.gemrender.render.Vanilla;

import org.lwjgl.opengl.GL30C;

/** A copy of the main target's depth, bound on {@link #TEXTURE_UNIT} for passes that read the scene behind them. */
public final class SceneDepth {
    public static final int TEXTURE_UNIT = 10;
    private static final SceneDepth INSTANCE = new SceneDepth();

    private int texture;
    private int width;
    private int height;

    private SceneDepth() {
    }

    public static SceneDepth getInstance() {
        return INSTANCE;
    }

    public int texture() {
        return texture;
    }

    /** Copies the main target's depth as it is now and binds the copy on {@link #TEXTURE_UNIT}. */
    public void capture() {
        RenderTarget main = Vanilla.mainTarget();
        int previousUnit = TextureUnits.activate(TEXTURE_UNIT);
        // Id and size both start at zero, so the first capture creates the texture and allocates
        // its storage.
        if (texture == 0) {
            texture = GlStateManager._genTexture();
        }
        GlStateManager._bindTexture(texture);
        if (width != main.f_83915_ || height != main.f_83916_) {
            width = main.f_83915_;
            height = main.f_83916_;
            // Passing 0L allocates 32-bit float depth storage without uploading data; the copy
            // below fills it. After a resize from 1280x720 to 1920x1080 this runs once, then later
            // frames skip it.
            GL30C.glTexImage2D(GL30C.GL_TEXTURE_2D, 0, GL30C.GL_DEPTH_COMPONENT32F, width, height, 0,
                    GL30C.GL_DEPTH_COMPONENT, GL30C.GL_FLOAT, 0L);
            GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_MIN_FILTER, GL30C.GL_NEAREST);
            GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_MAG_FILTER, GL30C.GL_NEAREST);
            GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_WRAP_S, GL30C.GL_CLAMP_TO_EDGE);
            GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_WRAP_T, GL30C.GL_CLAMP_TO_EDGE);
        }
        // The read framebuffer is saved and put back, since the copy must read from the main
        // target's framebuffer.
        int read = GL30C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, Vanilla.fboOf(main));
        GL30C.glCopyTexSubImage2D(GL30C.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
        GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, read);
        // Only the active unit is restored; the copy stays bound on unit 10.
        TextureUnits.restore(previousUnit);
    }
}
