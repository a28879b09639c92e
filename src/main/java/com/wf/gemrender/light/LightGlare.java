package com.wf.gemrender.light;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

/**
 * Glare: additive, camera-facing discs drawn at point lights that are far enough from the camera.
 */
public final class LightGlare {

    /** Lights nearer than this get no glare. */
    static final float NEAR = 16f;

    /** Distance past {@link #NEAR} over which the glare fades in. */
    private static final float FADE = 32f;

    /** Scale of the glare radius from the fourth root of luminance. */
    private static final float K = 0.5f;

    /** Smallest glare radius, in pixels. */
    private static final float MIN_PX = 1.5f;

    /**
     * Overall glare brightness. A value that cannot be parsed makes class initialisation fail.
     */
    private static final float FLUX = Float.parseFloat(System.getProperty("gemrender.glareFlux", "6000"));

    private static final int SEGMENTS = 12;

    /** x y z luminance  r g b (normalised). */
    private static float[] glares = new float[16 * 7];
    private static int count;

    static int lastDrawn;

    private LightGlare() {}

    static void clear() {
        count = 0;
    }

    static void add(LightFrame.Light light) {
        if (light.spot || light.ir) {
            return; // only point lights glare
        }
        float lum = light.r + light.g + light.b;
        float peak = Math.max(light.r, Math.max(light.g, light.b));
        // Distance is compared squared: a light at (10, 10, 5) has 225 < 256, so it is skipped.
        if (peak <= 0f || light.rx * light.rx + light.ry * light.ry + light.rz * light.rz < NEAR * NEAR) {
            return; // dark, or too close to the camera
        }
        // Capacity doubles, so the 17th glare grows the array from 16 to 32 lights.
        if (glares.length < (count + 1) * 7) {
            glares = Arrays.copyOf(glares, glares.length * 2);
        }
        int o = count++ * 7;
        glares[o] = light.rx;
        glares[o + 1] = light.ry;
        glares[o + 2] = light.rz;
        glares[o + 3] = lum;
        // Dividing by the peak makes the brightest channel 1. Brightness is carried separately in
        // lum.
        glares[o + 4] = light.r / peak;
        glares[o + 5] = light.g / peak;
        glares[o + 6] = light.b / peak;
    }

    /**
     * Draws the collected glares as additive, depth-tested discs facing the camera.
     *
     * @param modelView the view matrix applied to the camera-relative glare positions
     */
    public static void draw(Matrix4f modelView, Matrix4f projection) {
        lastDrawn = 0;
        if (count == 0) {
            return;
        }
        // Camera right and up axes in world space: the first two rows of the rotation.
        float rx = modelView.m00(), ry = modelView.m10(), rz = modelView.m20();
        float ux = modelView.m01(), uy = modelView.m11(), uz = modelView.m21();
        // Pixels per unit at depth one; a sphere of radius r spans r * focalPx / d.
        float focalPx = projection.m11() * Minecraft.m_91087_().m_91268_().m_85442_() * 0.5f;
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        int drawn = 0;
        for (int i = 0; i < count; i++) {
            int o = i * 7;
            float x = glares[o];
            float y = glares[o + 1];
            float z = glares[o + 2];
            float lum = glares[o + 3];
            float d = (float) Math.sqrt(x * x + y * y + z * z);
            // Radius grows with the fourth root of luminance, but never below MIN_PX pixels.
            float radius = Math.max(
                    K * (float) Math.sqrt(Math.sqrt(lum)),
                    MIN_PX * d / focalPx);
            float radiusPx = radius * focalPx / d;
            // Spread the light's flux over the disc's area, so larger discs are dimmer.
            float alpha = Math.min(1f, FLUX * lum / (d * d + 1f)
                    / ((float) Math.PI * radiusPx * radiusPx / 3f));
            // Fade in over FADE past NEAR.
            alpha *= Math.min(1f, (d - NEAR) / FADE);
            // Glares dimmer than one 8-bit step are skipped.
            if (alpha < 1f / 255f) {
                continue;
            }
            // Pull the disc one radius toward the camera.
            float pull = Math.max(0f, d - radius) / d;
            x *= pull;
            y *= pull;
            z *= pull;
            // Full alpha at the centre, zero at the rim.
            int a = (int) (alpha * 255f);
            int r = (int) (glares[o + 4] * 255f);
            int g = (int) (glares[o + 5] * 255f);
            int b = (int) (glares[o + 6] * 255f);
            for (int s = 0; s < SEGMENTS; s++) {
                double a0 = Math.PI * 2 * s / SEGMENTS;
                double a1 = Math.PI * 2 * (s + 1) / SEGMENTS;
                float c0 = (float) Math.cos(a0) * radius;
                float s0 = (float) Math.sin(a0) * radius;
                float c1 = (float) Math.cos(a1) * radius;
                float s1 = (float) Math.sin(a1) * radius;
                vertex(buffer, x, y, z, r, g, b, a);
                // Rim vertices lie in the camera's right/up plane, so every disc faces the viewer.
                vertex(buffer, x + rx * c0 + ux * s0, y + ry * c0 + uy * s0, z + rz * c0 + uz * s0, r, g, b, 0);
                vertex(buffer, x + rx * c1 + ux * s1, y + ry * c1 + uy * s1, z + rz * c1 + uz * s1, r, g, b, 0);
            }
            drawn++;
        }
        BufferBuilder.RenderedBuffer mesh = buffer.m_231175_();
        if (drawn == 0) {
            mesh.m_231200_(); // every glare faded out; release the buffer
            return;
        }
        // Draw with the given view matrix as the model-view.
        RenderSystem.getModelViewStack().m_85836_();
        RenderSystem.getModelViewStack().m_85850_().m_252922_().set(modelView);
        lastDrawn = drawn;
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        RenderSystem.enableDepthTest();
        // The depth test lets terrain hide glares; no depth write lets overlapping glares all add.
        RenderSystem.depthMask(false);
        // Culling is off so each triangle draws whichever way it winds.
        RenderSystem.disableCull();
        BufferUploader.m_231202_(mesh);
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.getModelViewStack().m_85849_();
        RenderSystem.applyModelViewMatrix();
    }

    private static void vertex(BufferBuilder buffer, float x, float y, float z, int r, int g, int b, int a) {
        buffer.m_5483_(x, y, z).m_6122_(r, g, b, a).m_5752_();
    }
}
