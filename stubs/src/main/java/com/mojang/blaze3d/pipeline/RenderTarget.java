// Stand-in for Minecraft 1.20.1's RenderTarget: a real framebuffer with colour and depth textures.
package com.mojang.blaze3d.pipeline;

import org.lwjgl.opengl.GL30C;

public class RenderTarget {
    public int f_83915_;
    public int f_83916_;
    public int f_83920_;
    private final int colorTexture;
    private final int depthTexture;

    /**
     * Takes a size and always attaches a depth texture, where Minecraft's takes a useDepth flag
     * and allocates its textures on resize.
     */
    public RenderTarget(int width, int height) {
        f_83915_ = width;
        f_83916_ = height;
        colorTexture = texture(GL30C.GL_RGBA8, GL30C.GL_RGBA, GL30C.GL_UNSIGNED_BYTE);
        depthTexture = texture(GL30C.GL_DEPTH_COMPONENT32F, GL30C.GL_DEPTH_COMPONENT, GL30C.GL_FLOAT);
        f_83920_ = GL30C.glGenFramebuffers();
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, f_83920_);
        GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL30C.GL_TEXTURE_2D, colorTexture, 0);
        GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL30C.GL_TEXTURE_2D, depthTexture, 0);
    }

    private int texture(int internal, int format, int type) {
        int id = GL30C.glGenTextures();
        GL30C.glBindTexture(GL30C.GL_TEXTURE_2D, id);
        GL30C.glTexImage2D(GL30C.GL_TEXTURE_2D, 0, internal, f_83915_, f_83916_, 0, format, type, 0L);
        GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_MIN_FILTER, GL30C.GL_NEAREST);
        GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_MAG_FILTER, GL30C.GL_NEAREST);
        return id;
    }

    public int m_83975_() {
        return colorTexture;
    }

    public int m_83980_() {
        return depthTexture;
    }

    /** bindWrite */
    public void m_83947_(boolean setViewport) {
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, f_83920_);
        if (setViewport) {
            GL30C.glViewport(0, 0, f_83915_, f_83916_);
        }
    }
}
