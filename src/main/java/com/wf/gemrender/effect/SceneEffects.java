package com.wf.gemrender.effect;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.wf.gemrender.GemRender;
import com.wf.gemrender.render.GlPrograms;
import com.wf.gemrender.render.GlState;
import com.wf.gemrender.render.PassState;
import com.wf.gemrender.render.Vanilla;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL33C;

/** The per-frame scene grading pass (see {@code scene_effects.frag}). Call sites submit their
    intensity any time during the frame; the pass reads it back when it draws, shifts the whole
    scene toward the tint and adds the white-out flash. Strongest submission in a frame wins. */
public final class SceneEffects {
    /**
     * Only smoothed carries over between frames; strength, flash, sensor and the halo values are
     * collected during a frame and zeroed by draw.
     */
    private static final PassState STATE = new PassState();
    private static float strength, flash, sensor, smoothed, haloRadius, haloStrength;
    private static int tint = 0xFFFFFF;
    private static double x, y, z;
    private static int program, vao;
    private static boolean failed;

    private SceneEffects() {}

    /** Grade and/or flash the scene toward a world-space source, with no halo. */
    public static void submit(double wx, double wy, double wz, int rgb, float grade, float whiteout) {
        submit(wx, wy, wz, rgb, grade, whiteout, 0f, 0f);
    }

    /** Grade and/or flash the scene toward a world-space source. Only the strongest grade submitted
        in a frame is kept, together with its tint, position and halo. The flash is kept as its own
        maximum, independent of the grade. Both intensities are attenuated by the distance from the
        camera as {@code 1 / (1 + d / 500)}, and the grade is capped at 0.8. */
    public static void submit(double wx, double wy, double wz, int rgb, float grade, float whiteout,
                              float haloRadius, float haloStrength) {
        if (!Float.isFinite(haloRadius) || !Float.isFinite(haloStrength) || haloRadius < 0 || haloStrength < 0)
            throw new IllegalArgumentException("Glow parameters must be finite and nonnegative");
        if (!Double.isFinite(wx) || !Double.isFinite(wy) || !Double.isFinite(wz)
                || !Float.isFinite(grade) || !Float.isFinite(whiteout))
            throw new IllegalArgumentException("Scene effect parameters must be finite");
        double dist = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()
                .m_82554_(new Vec3(wx, wy, wz));
        // Attenuation is 1 at the camera and halves by 500 blocks. For example, a grade of 0.6 at
        // d = 500 becomes 0.3.
        float atten = (float) (1.0 / (1.0 + dist / 500.0));

        float gradeVal = Math.max(0f, Math.min(grade * atten, 0.8f));
        // Because of the >= a tie goes to the later call. Once draw has reset strength to 0, even
        // a zero grade takes over tint, position and halo.
        if (gradeVal >= strength) { strength = gradeVal; tint = rgb; x = wx; y = wy; z = wz;
            SceneEffects.haloRadius = haloRadius; SceneEffects.haloStrength = haloStrength; }
        // The flash is only clamped at zero, never capped.
        flash = Math.max(flash, Math.max(0f, whiteout * atten));
    }

    /** Sensor disturbance (0..1) read this frame only — the caller must re-submit every frame the
        disturbance should persist. The strongest value in a frame wins. */
    public static void interference(float strength) {
        // Values outside 0..1 are clamped rather than rejected. Only non-finite input throws.
        if (!Float.isFinite(strength)) throw new IllegalArgumentException("Sensor strength must be finite");
        SceneEffects.sensor = Math.max(SceneEffects.sensor, Math.max(0f, Math.min(strength, 1f)));
    }

    public static void clear() {
        strength = 0f; flash = 0f; sensor = 0f; smoothed = 0f; haloStrength = 0f; haloRadius = 0f;
    }

    public static void draw(Matrix4fc projection, Matrix4fc view, Vec3 camera) {
        // Exponential smoothing toward this frame's strongest grade, 15% of the gap per frame. For
        // example, a jump from 0 to 0.8 shows 0.12 on the first frame.
        smoothed += (strength - smoothed) * 0.15f;
        float strength = smoothed, flash = SceneEffects.flash, sensor = SceneEffects.sensor;
        float radius = haloRadius, halo = haloStrength;
        // Accumulators are cleared before the early return, so skipped or failed frames still
        // start the next frame empty.
        haloStrength = 0f; haloRadius = 0f; SceneEffects.sensor = 0f; SceneEffects.flash = 0f; SceneEffects.strength = 0f;
        if (failed || (strength < 0.001f && flash < 0.001f && sensor < 0.001f)) return;

        // All GL state this pass touches is saved here and put back in finally, including after a
        // failure.
        STATE.saveDeep();
        try {
            if (program == 0) {
                program = GlPrograms.link("scene_effects",
                        "#version 420 core\n" + GlPrograms.resource("gemrender", "shaders/water_split.vert"),
                        "#version 420 core\n" + GlPrograms.resource("gemrender", "shaders/scene_effects.frag"));
                // The vertex array is created without attributes. The three-vertex draw below
                // takes nothing from buffers.
                vao = GL33C.glGenVertexArrays();
            }
            RenderTarget main = Vanilla.mainTarget();
            Vanilla.bindWrite(main);
            GlStateManager._viewport(0, 0, main.f_83915_, main.f_83916_);
            GlStateManager._disableDepthTest();
            GlStateManager._depthMask(false);
            GlStateManager._disableCull();
            GlState.colorMask(true, true, true, true);
            GlState.enableBlend();
            GlStateManager._glUseProgram(program);

            // The inverse of projection × view lets the shader map screen positions back to the
            // space that _gr_source is given in.
            Matrix4f inv = new Matrix4f(projection).mul(view).invert();
            GL33C.glUniformMatrix4fv(GL33C.glGetUniformLocation(program, "_gr_inverse"), false, inv.get(new float[16]));
            GL33C.glUniform2f(GL33C.glGetUniformLocation(program, "_gr_size"), main.f_83915_, main.f_83916_);
            // The source is sent relative to the camera and subtracted in double before the cast,
            // so floats stay small far from the origin.
            GL33C.glUniform3f(GL33C.glGetUniformLocation(program, "_gr_source"),
                    (float) (x - camera.f_82479_), (float) (y - camera.f_82480_), (float) (z - camera.f_82481_));
            GL33C.glUniform3f(GL33C.glGetUniformLocation(program, "_gr_tint"),
                    ((tint >> 16) & 0xff) / 255f, ((tint >> 8) & 0xff) / 255f, (tint & 0xff) / 255f);
            GL33C.glUniform3f(GL33C.glGetUniformLocation(program, "_gr_amount"), strength, flash, sensor);
            float d = (float) camera.m_82554_(new Vec3(x, y, z));
            // Radius over distance approximates the halo's on-screen size. The 0.01 floor avoids
            // dividing by zero when the camera is at the source.
            GL33C.glUniform2f(GL33C.glGetUniformLocation(program, "_gr_halo"), radius / Math.max(d, 0.01f), halo);
            // Time wraps every 3600 s, so the float seconds never grow large enough to lose
            // precision.
            GL33C.glUniform1f(GL33C.glGetUniformLocation(program, "_gr_time"), System.nanoTime() % 3_600_000_000_000L / 1e9f);
            GlStateManager._glBindVertexArray(vao);
            GlState.blendEquation(GL33C.GL_FUNC_ADD);
            // Pass 0 multiplies the scene by the grade, pass 1 adds the flash on top.
            for (int pass = 0; pass < 2; pass++) {
                GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "_gr_add"), pass);
                // Pass 0 makes colour = shader × scene, a multiply. Pass 1 makes colour = shader +
                // scene. In both passes the alpha factors (0, 1) leave destination alpha
                // unchanged.
                GlStateManager._blendFuncSeparate(pass == 0 ? GL33C.GL_DST_COLOR : GL33C.GL_ONE,
                        pass == 0 ? GL33C.GL_ZERO : GL33C.GL_ONE, GL33C.GL_ZERO, GL33C.GL_ONE);
                GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
            }
        } catch (RuntimeException | IOException e) {
            // The flag is never cleared, so any runtime failure in the pass turns it off for the
            // rest of the session.
            failed = true;
            GemRender.LOGGER.error("Scene effects disabled: shader failed to build", e);
        } finally {
            STATE.restore();
        }
    }
}
