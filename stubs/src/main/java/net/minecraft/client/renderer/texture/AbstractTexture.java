// Stand-in for Minecraft 1.20.1's AbstractTexture: a GL texture and its id.
package net.minecraft.client.renderer.texture;

public class AbstractTexture {
    protected int id;

    /** getId */
    public int m_117963_() {
        return id;
    }
}
