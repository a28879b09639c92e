// Stand-in for Minecraft 1.20.1's Camera: a position and a rotation the host sets.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    public Vec3 position = Vec3.f_82478_;
    public float xRot;
    public float yRot;

    public Vec3 m_90583_() {
        return position;
    }
}
