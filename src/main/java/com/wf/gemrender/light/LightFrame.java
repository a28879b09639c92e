package com.wf.gemrender.light;

import java.nio.FloatBuffer;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.lwjgl.system.MemoryUtil;

/**
 * A frame's lights: collected from every provider, camera-relative, uploaded to the light slots and
 * offered to the glare and the shafts.
 */
public final class LightFrame {

    /** A collected light; its colour is already scaled by its intensity. */
    static final class Light {
        boolean spot, ir, shadow;
        float rx, ry, rz, range, r, g, b, dx, dy, dz, ux, uy, uz, cosInner, cosOuter;
        int cookie;
    }

    /**
     * Reused every frame, so collecting allocates nothing. Only the first count entries hold this
     * frame's lights.
     */
    private static final Light[] LIGHTS = new Light[Lights.MAX];
    /**
     * Lights.MAX slots of SLOT floats each, then four more floats. The first of these carries the
     * count as int bits, where the std140 block puts the int after the array.
     */
    private static final FloatBuffer SLOTS = MemoryUtil.memAllocFloat(Lights.MAX * LightShaders.SLOT + 4);
    /**
     * Scratch vectors that every add call overwrites.
     */
    private static final Vector3f AXIS = new Vector3f();
    private static final Vector3f UP = new Vector3f();

    /** Lights collected this frame. */
    static int count;
    private static Vec3 eye;

    private static final LightSink SINK = new LightSink() {
        @Override
        public void point(double x, double y, double z, float range, int rgb, float intensity, boolean shadow, boolean ir) {
            // A null direction marks the light as a point. The -1 cosines fill the spot fields.
            add(x, y, z, null, null, range, -1f, -1f, rgb, intensity, null, shadow, ir);
        }

        @Override
        public void spot(double x, double y, double z, Vector3fc direction, Vector3fc up, float range,
                float innerDegrees, float outerDegrees, int rgb, float intensity, @Nullable LightCookie cookie,
                boolean shadow, boolean ir) {
            // Angles become cosines, so a wider angle gives a smaller value. For example, 30
            // degrees gives 0.866.
            add(x, y, z, direction, up, range, (float) Math.cos(Math.toRadians(innerDegrees)),
                    (float) Math.cos(Math.toRadians(outerDegrees)), rgb, intensity, cookie, shadow, ir);
        }
    };

    static {
        for (int i = 0; i < LIGHTS.length; i++) {
            LIGHTS[i] = new Light();
        }
    }

    private LightFrame() {}

    private static void add(double x, double y, double z, @Nullable Vector3fc direction, @Nullable Vector3fc up,
            float range, float cosInner, float cosOuter, int rgb, float intensity, @Nullable LightCookie cookie,
            boolean shadow, boolean ir) {
        // Once Lights.MAX lights are held, later ones are dropped without notice, in provider
        // order.
        if (count == Lights.MAX) {
            return; // the rest are cut
        }
        Light l = LIGHTS[count++];
        l.spot = direction != null;
        if (l.spot) {
            AXIS.set(direction).normalize();
            // up must not be parallel to direction, or nothing is left to normalise.
            UP.set(AXIS).mul(-AXIS.dot(up)).add(up).normalize(); // up less its part along the axis
        } else {
            AXIS.zero();
            UP.zero();
        }
        // Positions are kept relative to the eye, so they stay small enough for float precision
        // far from the origin.
        l.rx = (float) (x - eye.f_82479_);
        l.ry = (float) (y - eye.f_82480_);
        l.rz = (float) (z - eye.f_82481_);
        l.dx = AXIS.x;
        l.dy = AXIS.y;
        l.dz = AXIS.z;
        l.ux = UP.x;
        l.uy = UP.y;
        l.uz = UP.z;
        l.range = range;
        l.cosInner = cosInner;
        l.cosOuter = cosOuter;
        // The channels come from 0xRRGGBB, and the top byte is ignored. For example, 0xFF8000 at
        // intensity 2 gives 2, 1.004 and 0.
        l.r = (rgb >> 16 & 255) / 255f * intensity;
        l.g = (rgb >> 8 & 255) / 255f * intensity;
        l.b = (rgb & 255) / 255f * intensity;
        // -1 means no cookie.
        l.cookie = cookie == null ? -1 : cookie.layer();
        l.shadow = shadow;
        l.ir = ir;
    }

    /**
     * Collects the providers' lights around the camera at {@code camera}, uploads them, offers them to
     * the glare and the shafts and arms the IR target. Clears them only while the light pass stands down.
     */
    static void collect(Vec3 camera, float partialTick) {
        // Reset before the stand-down check, so a frame that stands down leaves no lights for the
        // glare, shafts or draw.
        count = 0;
        LightGlare.clear();
        LightShafts.clear();
        if (LightShaders.standDown()) {
            return;
        }
        // add reads eye, so it must be set before any provider runs.
        eye = camera;
        for (Lights.Provider provider : Lights.providers()) {
            provider.collect(SINK, partialTick);
        }
        SLOTS.clear();
        for (int i = 0; i < count; i++) {
            Light l = LIGHTS[i];
            // This order must match GrlLight: position+range, colour+pad, direction+cosOuter,
            // up+cosInner, flags. The cookie goes in as a float value, not as int bits.
            SLOTS.put(l.rx).put(l.ry).put(l.rz).put(l.range).put(l.r).put(l.g).put(l.b).put(0f)
                    .put(l.dx).put(l.dy).put(l.dz).put(l.cosOuter).put(l.ux).put(l.uy).put(l.uz).put(l.cosInner)
                    .put(l.spot ? 1f : 0f).put(l.ir ? 1f : 0f).put(l.shadow ? 1f : 0f).put(l.cookie);
            LightGlare.add(l);
            LightShafts.add(i, l);
        }
        // The absolute put leaves position alone. clear() then spans the whole buffer, including
        // the unused slots.
        LightShaders.upload(SLOTS.put(Lights.MAX * LightShaders.SLOT, Float.intBitsToFloat(count)).clear());
        IrTarget.pass(Lights.irView() == Lights.IrView.SPLIT);
    }

    /** Draws the glare and the shafts of the collected lights. */
    static void draw(Matrix4f modelView, Matrix4f projection) {
        LightGlare.draw(modelView, projection);
        LightShafts.draw(modelView, projection);
    }
}
