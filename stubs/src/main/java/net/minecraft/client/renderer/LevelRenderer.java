// Stand-in for Minecraft 1.20.1's LevelRenderer, as woven by GemRender's accessor mixin (Mixin does not run here).
package net.minecraft.client.renderer;

import com.wf.gemrender.mixin.LevelRendererAccessor;

public class LevelRenderer implements LevelRendererAccessor {
    /** ticks */
    public int f_109477_;

    @Override
    public int gemrender$getTicks() {
        return f_109477_;
    }
}
