// Stand-in for Minecraft 1.20.1's Level: game time, rain and one sky light level, set by the host.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class Level implements LevelAccessor {
    public long gameTime;
    public float rain;
    public int skyLight = 15;

    public long m_46467_() {
        return gameTime;
    }

    /**
     * Ignores partialTick, where Minecraft interpolates.
     */
    public float m_46722_(float partialTick) {
        return rain;
    }

    public int m_45517_(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? skyLight : 0;
    }
}
