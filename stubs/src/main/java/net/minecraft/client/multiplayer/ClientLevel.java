// Stand-in for Minecraft 1.20.1's ClientLevel.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public float skyDarken = 1.0F;

    /** getSkyDarken */
    public float m_104805_(float partialTick) {
        // A fixed value, where Minecraft derives it from time and weather.
        return skyDarken;
    }
}
