/*
 * Collects up to MAX spotlight candidates through clear and add, then draw puts a scissor box
 * around each candidate's cone on screen. It keeps only candidates whose box is non-empty and
 * issues one additive full-screen triangle per survivor, clipped to its box. The program, its
 * fixed uniforms and the VAO are built lazily by ensureProgram on the first draw with a survivor.
 * A build failure sets failed, which makes every later draw return at once. Per-frame uniforms are
 * set on each draw, and GL state is saved and restored around the pass, including the scissor test
 * and box.
 */
package com.wf.gemrender.light;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.wf.gemrender.GemRender;
import com.wf.gemrender.render.GlPrograms;
import com.wf.gemrender.render.GlState;
import com.wf.gemrender.render.PassState;
import com.wf.gemrender.render.Vanilla;
import com.wf.gemrender.volume.SceneDepth;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL33C;

/**
 * Volumetric light shafts: one additive, scissored full-screen pass per spotlight.
 */
public final class LightShafts {
    /**
     * Shafts stay on unless the property equals "false" ignoring case; when off, add keeps
     * nothing, so draw returns early.
     */
    private static final boolean ENABLED = !"false".equalsIgnoreCase(System.getProperty("gemrender.shafts"));
    /** Most spotlights marched per frame. */
    static final int MAX = Integer.getInteger("gemrender.shaftMax", 8);
    private static final int STEPS = Integer.getInteger("gemrender.shaftSteps", 16);
    private static final float DENSITY = Float.parseFloat(System.getProperty("gemrender.shaftDensity", "0.004"));
    private static final float PHASE = Float.parseFloat(System.getProperty("gemrender.shaftPhase", "0.45"));
    private static final float DUST = Float.parseFloat(System.getProperty("gemrender.shaftDust", "0.3"));

    /**
     * Number of rim points box projects; with the apex, 17 points bound each cone.
     */
    private static final int RING = 16;

    /** Floats per candidate: slot, rx,ry,rz, dx,dy,dz, ux,uy,uz, range, cosOuter. */
    private static final int STRIDE = 14;

    /**
     * Flat storage: candidate i occupies indices i*STRIDE onward, and draw compacts survivors to
     * the front in place.
     */
    private static final float[] candidates = new float[MAX * STRIDE];
    /**
     * Number of valid candidates; draw lowers it to the number that survived culling.
     */
    private static int count;

    /** Spotlights marched by the last {@link #draw}. */
    static int lastDrawn;

    /**
     * Scratch objects are reused by every call, so their contents carry nothing between calls.
     */
    private static final PassState STATE = new PassState();
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    private static final Vector4f CLIP = new Vector4f();
    private static final float[] MATRIX3 = new float[9];

    private static int program;
    private static int vao;
    /**
     * Set only when linking throws; draw then returns before any GL work.
     */
    private static boolean failed;
    private static int slotLoc, viewInverseLoc, tanHalfLoc, sizeLoc, dayFadeLoc, densityLoc, timeLoc;

    private LightShafts() {}

    /** Resets the candidate list. */
    static void clear() {
        count = 0;
    }

    /**
     * Offers a spotlight already uploaded to {@code slot}; only non-IR spots with a range, an open cone
     * and some colour are kept, up to {@link #MAX}.
     */
    static void add(int slot, LightFrame.Light light) {
        // A cosOuter of zero or less means a half-angle of 90 degrees or more, which has no finite
        // rim. Once count reaches MAX, later spots are dropped, so the first MAX offered are kept.
        if (!ENABLED
                || !light.spot
                || light.ir
                || count == MAX
                || light.range <= 0.0f
                || light.cosOuter <= 0.0f
                || light.r + light.g + light.b < 0.001f) {
            return;
        }
        // The offset uses count before the increment, so the first candidate starts at 0.
        int o = count++ * STRIDE;
        float[] c = candidates;
        c[o] = slot;
        c[o + 1] = light.rx;
        c[o + 2] = light.ry;
        c[o + 3] = light.rz;
        c[o + 4] = light.dx;
        c[o + 5] = light.dy;
        c[o + 6] = light.dz;
        c[o + 7] = light.ux;
        c[o + 8] = light.uy;
        c[o + 9] = light.uz;
        c[o + 10] = light.range;
        c[o + 11] = light.cosOuter;
    }

    /**
     * Bounds one candidate's cone on screen, writing its scissor box into {@code out}. Returns whether
     * the box is non-empty.
     */
    private static boolean box(int i, Matrix4fc modelView, Matrix4fc projection, int w, int h, int[] out) {
        float[] c = candidates;
        int o = i * STRIDE;
        float range = c[o + 10];
        float cos = c[o + 11];
        // Starts as the full screen, so every early true return below yields a full-screen box.
        out[0] = 0;
        out[1] = 0;
        out[2] = w;
        out[3] = h;

        // cos below 0.1 is a half-angle above roughly 84 degrees, where the tangent in the rim
        // radius grows without useful bound.
        if (cos < 0.1f) {
            return true; // cone too wide to bound; full screen is the safe answer
        }

        // The radius is range times tan(half-angle): cos 0.8 gives sin 0.6 and tan 0.75, so range
        // 10 gives 7.5, times 1.08 is 8.1.
        float radius = range * (float) Math.sqrt(1.0 - cos * cos) / cos * 1.08f; // rim radius plus 8% slack
        float ax = c[o + 4], ay = c[o + 5], az = c[o + 6]; // beam axis
        float ux = c[o + 7], uy = c[o + 8], uz = c[o + 9]; // ring basis
        // v is the cross product axis x u; with u perpendicular to the axis, u and v span the
        // rim's plane.
        float vx = ay * uz - az * uy, vy = az * ux - ax * uz, vz = ax * uy - ay * ux;

        // projection times modelView, so candidate positions must be in the space modelView maps
        // from.
        VIEW_PROJECTION.set(projection).mul(modelView);
        // Seeded outside the NDC range so the first projected point sets all four bounds.
        float minX = 2.0f, minY = 2.0f, maxX = -2.0f, maxY = -2.0f;

        // k = -1 is the apex at the light position; k = 0..15 are rim points one range along the
        // axis.
        for (int k = -1; k < RING; k++) {
            float px, py, pz;
            if (k < 0) {
                px = c[o + 1];
                py = c[o + 2];
                pz = c[o + 3];
            } else {
                // For example, k = 4 gives phi = pi/2, so cu = 0 and sv = radius.
                double phi = 2.0 * Math.PI * k / RING;
                float cu = (float) Math.cos(phi) * radius;
                float sv = (float) Math.sin(phi) * radius;
                px = c[o + 1] + ax * range + ux * cu + vx * sv;
                py = c[o + 2] + ay * range + uy * cu + vy * sv;
                pz = c[o + 3] + az * range + uz * cu + vz * sv;
            }

            VIEW_PROJECTION.transform(px, py, pz, 1.0f, CLIP);
            if (CLIP.w < 0.05f) {
                return true; // a point is behind or too near the eye; do not try to bound it
            }

            float nx = CLIP.x / CLIP.w;
            float ny = CLIP.y / CLIP.w;
            minX = Math.min(minX, nx);
            maxX = Math.max(maxX, nx);
            minY = Math.min(minY, ny);
            maxY = Math.max(maxY, ny);
        }

        // NDC to pixels with 2 pixels of slack: minX = -0.5 at w = 1920 gives 0.25*1920 = 480,
        // minus 2 is 478, clamped to 0..w.
        int x0 = Math.max(0, (int) Math.floor((minX * 0.5f + 0.5f) * w) - 2);
        int x1 = Math.min(w, (int) Math.ceil((maxX * 0.5f + 0.5f) * w) + 2);
        int y0 = Math.max(0, (int) Math.floor((minY * 0.5f + 0.5f) * h) - 2);
        int y1 = Math.min(h, (int) Math.ceil((maxY * 0.5f + 0.5f) * h) + 2);
        out[0] = x0;
        out[1] = y0;
        out[2] = x1;
        out[3] = y1;
        // A cone wholly left of the screen with maxX = -1.2 at w = 1920 gives x1 = -190 and x0 =
        // 0, so the box is empty and the candidate is culled.
        return x1 > x0 && y1 > y0;
    }

    /**
     * Marches every surviving candidate's shaft additively into the main target.
     */
    public static void draw(Matrix4fc modelView, Matrix4fc projection) {
        // Reset before any early return, so it reads 0 when nothing is drawn.
        lastDrawn = 0;
        Minecraft mc = Minecraft.m_91087_();
        if (count == 0 || failed || mc.f_91073_ == null) {
            return;
        }

        RenderTarget main = Vanilla.mainTarget();
        int w = main.f_83915_;
        int h = main.f_83916_;

        // Four ints per survivor: x0, y0, x1, y1.
        int[] boxes = new int[count * 4];
        int[] one = new int[4];
        int live = 0;
        for (int i = 0; i < count; i++) {
            if (box(i, modelView, projection, w, h, one)) {
                System.arraycopy(one, 0, boxes, live * 4, 4);
                // Survivor i moves to index live, and live <= i, so no candidate not yet tested is
                // overwritten; boxes and candidates stay in step.
                System.arraycopy(candidates, i * STRIDE, candidates, live * STRIDE, STRIDE);
                live++;
            }
        }

        // A second draw without clear re-tests only these survivors.
        count = live;
        // Linking waits until at least one cone is visible.
        if (live == 0 || !ensureProgram()) {
            return;
        }

        float partial = Vanilla.partialTick();
        Vec3 eye = mc.f_91063_.m_109153_().m_90583_();

        // Shafts fade where daylight reaches the camera's block; rain thickens them.
        float rain = mc.f_91073_.m_46722_(partial);
        float skyDarken = mc.f_91073_.m_104805_(partial);
        // sky is (skyDarken - 0.2)/0.8, floored at 0, times the sky light at the eye over 15.
        // skyDarken 1.0 with light 15 gives sky 1 and dayFade 0.1; skyDarken at or below 0.2 gives
        // dayFade 1.
        float sky = Math.max(0.0f, (skyDarken - 0.2f) / 0.8f)
                * mc.f_91073_.m_45517_(LightLayer.SKY, BlockPos.m_274446_(eye))
                / 15.0f;
        float dayFade = 1.0f - 0.9f * sky;
        // rain 1 quadruples the density: the default 0.004 becomes 0.016.
        float density = DENSITY * (1.0f + 3.0f * rain);
        float seconds = (mc.f_91073_.m_46467_() + partial) / 20.0f;

        // Captured before the draws so the program can sample it at the texture unit bound at
        // link.
        SceneDepth.getInstance().capture();

        // Read straight from GL because STATE.restore is followed by a separate restore of the
        // scissor test and box.
        boolean scissor = GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST);
        int[] previousBox = new int[4];
        GL33C.glGetIntegerv(GL33C.GL_SCISSOR_BOX, previousBox);

        STATE.saveDeep();
        try {
            GlStateManager._glUseProgram(program);
            // The transposed view rotation is its inverse.
            new Matrix3f(modelView).transpose().get(MATRIX3);
            GL33C.glUniformMatrix3fv(viewInverseLoc, false, MATRIX3);
            // For a standard perspective matrix, 1/m00 and 1/m11 are the tangents of the
            // horizontal and vertical half field of view.
            GL33C.glUniform2f(tanHalfLoc, 1.0f / projection.m00(), 1.0f / projection.m11());
            GL33C.glUniform2f(sizeLoc, w, h);
            GL33C.glUniform1f(dayFadeLoc, dayFade);
            GL33C.glUniform1f(densityLoc, density);
            GL33C.glUniform1f(timeLoc, seconds);

            GlState.enableBlend();
            GlStateManager._blendFuncSeparate(
                    GL33C.GL_ONE, GL33C.GL_ONE, GL33C.GL_ONE, GL33C.GL_ONE); // additive
            GlState.blendEquation(GL33C.GL_FUNC_ADD);
            // The pass neither tests nor writes depth, so each triangle covers its whole scissor
            // box.
            GlStateManager._disableDepthTest();
            GlStateManager._depthMask(false);
            GlStateManager._disableCull();
            GlStateManager._enableScissorTest();
            GlStateManager._glBindVertexArray(vao);

            for (int i = 0; i < live; i++) {
                GL33C.glUniform1i(slotLoc, (int) candidates[i * STRIDE]);
                // glScissor takes a width and height, so the stored corners are turned into x1 -
                // x0 and y1 - y0.
                GlStateManager._scissorBox(
                        boxes[i * 4], boxes[i * 4 + 1], boxes[i * 4 + 2] - boxes[i * 4], boxes[i * 4 + 3] - boxes[i * 4 + 1]);
                // Three vertices from a VAO that has no attributes set up here.
                GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
                lastDrawn++;
            }
        } finally {
            // Restore the saved state, then the scissor test and box.
            STATE.restore();
            if (scissor) {
                GlStateManager._enableScissorTest();
            } else {
                GlStateManager._disableScissorTest();
            }

            GlStateManager._scissorBox(previousBox[0], previousBox[1], previousBox[2], previousBox[3]);
        }
    }

    /** Links the shaft program once; returns false when it failed to build. */
    private static boolean ensureProgram() {
        // A nonzero program means linking already succeeded; a failed link leaves it 0 and draw
        // stops on failed first.
        if (program != 0) {
            return true;
        }

        try {
            program = GlPrograms.link(
                    "light shafts",
                    "#version 150\n" + LightShadows.source("light_trace.vert"),
                    "#version 150\n" + LightShaders.include()
                            + LightShadows.source("include/shaft.glsl")
                            + LightShadows.source("shaft.frag"));
        } catch (RuntimeException e) {
            failed = true;
            GemRender.LOGGER.error("Light shafts disabled: the shader failed to build.", e);
            return false;
        }

        LightShaders.bindProgram(program);
        // The previously bound program is restored after the fixed uniforms are set, so the
        // caller's program binding is unchanged.
        int previous = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM);
        GL33C.glUseProgram(program);
        // These uniforms are set once and hold for the program's life; only the locations below
        // are updated per draw.
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "_gs_scene"), SceneDepth.TEXTURE_UNIT);
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "_gs_steps"), STEPS);
        GL33C.glUniform1f(GL33C.glGetUniformLocation(program, "_gs_phaseG"), PHASE);
        GL33C.glUniform1f(GL33C.glGetUniformLocation(program, "_gs_dust"), DUST);
        slotLoc = GL33C.glGetUniformLocation(program, "_gs_slot");
        viewInverseLoc = GL33C.glGetUniformLocation(program, "_gs_viewInverse");
        tanHalfLoc = GL33C.glGetUniformLocation(program, "_gs_tanHalf");
        sizeLoc = GL33C.glGetUniformLocation(program, "_gs_size");
        dayFadeLoc = GL33C.glGetUniformLocation(program, "_gs_dayFade");
        densityLoc = GL33C.glGetUniformLocation(program, "_gs_density");
        timeLoc = GL33C.glGetUniformLocation(program, "_gs_time");
        GL33C.glUseProgram(previous);

        // Created only after a successful link, so a failed build leaves vao at 0.
        vao = GL33C.glGenVertexArrays();
        return true;
    }
}
