package com.wf.gemrender.render;

import com.mojang.blaze3d.platform.GlStateManager;

/** Switches the active texture unit for a moment. */
public final class TextureUnits {
    private TextureUnits() {
    }

    /** Makes {@code unit} active and returns the unit that was. */
    public static int activate(int unit) {
        // previous is a GL_TEXTURE0 + n value, which restore takes unchanged. unit is a plain
        // index.
        int previous = GlState.activeTexture();
        GlStateManager._activeTexture(org.lwjgl.opengl.GL13C.GL_TEXTURE0 + unit);
        return previous;
    }

    public static void restore(int previous) {
        GlStateManager._activeTexture(previous);
    }
}
