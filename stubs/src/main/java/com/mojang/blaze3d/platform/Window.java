// Stand-in for Minecraft 1.20.1's Window: the host's GLFW window.
package com.mojang.blaze3d.platform;

public class Window {
    public final long handle;
    private final int height;

    public Window(long handle, int height) {
        this.handle = handle;
        this.height = height;
    }

    public int m_85442_() {
        return height;
    }
}
