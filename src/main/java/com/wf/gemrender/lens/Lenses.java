/*
 * Collects world-space lenses during a frame and draws them together in one full-screen triangle
 * pass. Callers submit lenses until draw runs. Draw converts their positions to camera-relative
 * floats and blits the main colour into a private copy. It then renders into the main colour
 * texture through its own framebuffer, with the copy and the depth texture bound, and restores the
 * saved GL state afterwards. The program, VAO, framebuffers and copy texture are built on the
 * first draw, and a failed shader build stops every later pass. Calling measure arms a one-shot
 * readback that compares the copy with the result.
 */
package com.wf.gemrender.lens;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.wf.gemrender.GemRender;
import com.wf.gemrender.render.GlAudit;
import com.wf.gemrender.render.GlPrograms;
import com.wf.gemrender.render.GlState;
import com.wf.gemrender.render.PassState;
import com.wf.gemrender.render.Vanilla;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryUtil;

/**
 * Screen-space lenses: up to {@link #MAX} lenses submitted per frame are drawn in one full-screen
 * pass into the main colour target, sampling a copy of that colour target and its depth.
 */
public final class Lenses {

    private static final String VERSION = "#version 420 core\n";

    /**
     * Sizes the per-lens arrays: four floats in lens, two in shape and three doubles in world per
     * slot.
     */
    public static final int MAX = 16;

    /**
     * Lenses are on unless the gemrender.lens property equals "false" in any case; while off,
     * every submit only counts as dropped.
     */
    private static final boolean ENABLED = !"false".equalsIgnoreCase(System.getProperty("gemrender.lens"));

    private static final Lenses INSTANCE = new Lenses();

    private final PassState state = new PassState();
    /**
     * Per lens: camera-relative x, y and z written by draw, and the radius written by submit; the
     * whole array is uploaded as vec4 values.
     */
    private final float[] lens = new float[MAX * 4];
    /**
     * Per lens: strength and turn, uploaded whole as vec2 values.
     */
    private final float[] shape = new float[MAX * 2];
    /**
     * Positions are kept as doubles so the camera is subtracted before narrowing to float, which
     * keeps precision far from the world origin.
     */
    private final double[] world = new double[MAX * 3];
    private final float[] matrix = new float[16];
    /**
     * Lenses submitted since the last draw; draw resets it even when nothing is drawn.
     */
    private int count;
    /** Set to read back the next pass and measure how many pixels it changed. */
    private boolean measure;
    /**
     * -1 means no measurement is available yet, or one is still pending.
     */
    private float measured = -1f;
    /**
     * Total rejected submissions, never reset.
     */
    private int dropped;
    private int lastDrawn;
    private long framesDrawn;
    private long lastDrawNanos;

    private boolean created;
    private boolean failed;

    private int program;
    private int vao;
    private int copyFbo;
    private int copyTexture;
    private int copyWidth;
    private int copyHeight;
    /**
     * Framebuffer that borrows the main colour texture as its attachment so the pass can write
     * into it.
     */
    private int drawFbo;

    private int clipLoc;
    private int toClipLoc;
    private int countLoc;
    private int timeLoc;
    private int lensLoc;
    private int shapeLoc;

    private Lenses() {}

    public static Lenses getInstance() {
        return INSTANCE;
    }

    public void submit(double x, double y, double z, float radius, float strength, float turn) {
        // A submission is dropped when lenses are off, when all MAX slots are used, or when the
        // radius is not positive; e.g. the seventeenth call in one frame is dropped.
        if (!ENABLED || count == MAX || radius <= 0f) {
            dropped++;
            return;
        }
        world[count * 3] = x;
        world[count * 3 + 1] = y;
        world[count * 3 + 2] = z;
        lens[count * 4 + 3] = radius;
        shape[count * 2] = strength;
        shape[count * 2 + 1] = turn;
        count++;
    }

    public void draw(Matrix4fc projection, Matrix4fc modelView, Vec3 camera) {
        int n = count;
        // Clearing the count first means submitted lenses never carry into the next frame, even
        // when this pass is skipped or fails.
        count = 0;
        if (n == 0 || failed) {
            return;
        }
        for (int i = 0; i < n; i++) {
            // For example, a world x of 1000.5 with the camera at x 1000.0 gives 0.5.
            lens[i * 4] = (float) (world[i * 3] - camera.f_82479_);
            lens[i * 4 + 1] = (float) (world[i * 3 + 1] - camera.f_82480_);
            lens[i * 4 + 2] = (float) (world[i * 3 + 2] - camera.f_82481_);
        }
        RenderTarget main = Vanilla.mainTarget();
        int color = Vanilla.colorTextureId(main);
        GlAudit.Scope audit = GlAudit.open("lens").changes(5, 6);
        // State is saved before any binding, so the finally block restores it even when
        // ensureCreated returns early.
        state.saveDeep();
        try {
            if (!ensureCreated()) {
                return;
            }
            // The copy texture is resized to match the main target before anything is blitted into
            // it.
            ensureCopy(main.f_83915_, main.f_83916_);
            // Same-size blit, so nearest filtering copies the colour exactly.
            GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, Vanilla.fboOf(main));
            GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, copyFbo);
            GL30C.glBlitFramebuffer(
                    0, 0, main.f_83915_, main.f_83916_, 0, 0, main.f_83915_, main.f_83916_, GL30C.GL_COLOR_BUFFER_BIT, GL30C.GL_NEAREST);

            GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, drawFbo);
            // The shader reads the copy and writes the main colour texture directly, so it never
            // samples the texture it writes.
            GL32C.glFramebufferTexture(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, color, 0);
            GlStateManager._viewport(0, 0, main.f_83915_, main.f_83916_);
            // The full-screen triangle must reach every pixel and must not write depth, because
            // the depth texture is sampled during this pass.
            GlStateManager._disableDepthTest();
            GlStateManager._depthMask(false);
            GlState.colorMask(true, true, true, true);
            GlState.disableBlend();

            GlStateManager._glUseProgram(program);
            // The inverse of the camera-relative-to-clip matrix maps clip space back to camera-relative positions.
            Matrix4f toClip = new Matrix4f(projection).mul(modelView);
            GL30C.glUniformMatrix4fv(toClipLoc, false, toClip.get(matrix));
            // invert() changes toClip in place, so the forward matrix has to be uploaded before
            // this line.
            GL30C.glUniformMatrix4fv(clipLoc, false, toClip.invert().get(matrix));
            GL30C.glUniform1i(countLoc, n);
            // Seconds, wrapped every 3600 so the float keeps its precision.
            GL30C.glUniform1f(timeLoc, (float) ((System.nanoTime() / 1_000_000_000.0) % 3600.0));
            // All MAX slots are uploaded; the count uniform tells the shader how many of them are
            // valid for this frame.
            GL30C.glUniform4fv(lensLoc, lens);
            GL30C.glUniform2fv(shapeLoc, shape);
            lastDrawn = n;
            framesDrawn++;
            lastDrawNanos = System.nanoTime();

            // Texture units 0 and 1 match the _gr_scene and _gr_depth sampler bindings set in
            // ensureCreated.
            GlStateManager._activeTexture(GL30C.GL_TEXTURE0);
            GlStateManager._bindTexture(copyTexture);
            GlStateManager._activeTexture(GL30C.GL_TEXTURE1);
            GlStateManager._bindTexture(Vanilla.depthTextureId(main));
            // The returned value is passed back to restoreSampler once the draw is done.
            int depthSampler = GlState.pointSampler(1);

            GlStateManager._glBindVertexArray(vao);
            // The VAO has no attributes, so the three vertex positions must come from the vertex
            // shader.
            GL30C.glDrawArrays(GL30C.GL_TRIANGLES, 0, 3);

            GlState.restoreSampler(1, depthSampler);
            // The measurement is one-shot: the flag is cleared before the readback, so only this
            // pass is measured.
            if (measure) {
                measure = false;
                measured = changed(main.f_83915_, main.f_83916_);
            }
        } finally {
            state.restore();
            // After the state restore, the main target is bound again for writing so later
            // rendering draws into it.
            Vanilla.bindWrite(main);
            audit.close();
        }
    }

    /** {@link System#nanoTime()} of the last drawn lens pass, or 0 if none was drawn. */
    public long lastDrawNanos() {
        return lastDrawNanos;
    }

    /**
     * Read back the next pass and measure the fraction of pixels it changed.
     */
    public void measure() {
        measure = true;
        measured = -1f;
    }

    public float measured() {
        return measured;
    }

    /** Fraction of pixels whose colour differs by more than 8 in any channel between the copy and the result. */
    private float changed(int width, int height) {
        // Each buffer holds RGBA bytes; at 1920x1080 that is 8,294,400 bytes, freed in the finally
        // block.
        ByteBuffer before = MemoryUtil.memAlloc(width * height * 4);
        ByteBuffer after = MemoryUtil.memAlloc(width * height * 4);
        // Unbind any pixel-pack buffer so the reads land in client memory.
        int pack = GL30C.glGetInteger(GL30C.GL_PIXEL_PACK_BUFFER_BINDING);
        try {
            GL30C.glBindBuffer(GL30C.GL_PIXEL_PACK_BUFFER, 0);
            GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, copyFbo);
            // "before" reads the unchanged copy and "after" reads the main colour texture through
            // drawFbo, which holds the lens result.
            GL30C.glReadPixels(0, 0, width, height, GL30C.GL_RGBA, GL30C.GL_UNSIGNED_BYTE, before);
            GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, drawFbo);
            GL30C.glReadPixels(0, 0, width, height, GL30C.GL_RGBA, GL30C.GL_UNSIGNED_BYTE, after);

            int changed = 0;
            for (int i = 0; i < width * height * 4; i += 4) {
                // A pixel counts once if any colour channel moved by more than 8.
                for (int c = 0; c < 3; c++) {
                    // Only RGB is compared, and the & 0xFF mask turns the signed bytes into
                    // 0..255.
                    if (Math.abs((before.get(i + c) & 0xFF) - (after.get(i + c) & 0xFF)) > 8) {
                        changed++;
                        break;
                    }
                }
            }
            // For example, 20,736 changed pixels out of 2,073,600 gives 0.01, which report shows
            // as 1.00%.
            return (float) changed / (width * height);
        } finally {
            GL30C.glBindBuffer(GL30C.GL_PIXEL_PACK_BUFFER, pack);
            MemoryUtil.memFree(before);
            MemoryUtil.memFree(after);
        }
    }

    public String report() {
        // Milliseconds since the last pass, or -1 when no pass has ever been drawn.
        long ago = lastDrawNanos == 0 ? -1 : (System.nanoTime() - lastDrawNanos) / 1_000_000L;
        return "lenses: " + (!ENABLED ? "off (-Dgemrender.lens=false)" : failed ? "FAILED (shader)" : created ? "ready" : "not built yet")
                + ", pending=" + count
                + ", lastPass=" + lastDrawn + " lens(es) " + (ago < 0 ? "never" : ago + "ms ago")
                + ", passes=" + framesDrawn
                + ", dropped=" + dropped
                + ", copy=" + copyWidth + "x" + copyHeight
                + ", measured=" + (measured < 0
                    ? "-"
                    : String.format(Locale.ROOT, "%.2f%% of pixels changed", measured * 100f));
    }

    private void ensureCopy(int width, int height) {
        // Storage is only reallocated when the size changes; the first call always allocates
        // because both sizes start at 0.
        if (copyWidth == width && copyHeight == height) {
            return;
        }
        GlStateManager._activeTexture(GL30C.GL_TEXTURE0);
        GlStateManager._bindTexture(copyTexture);
        // A null pointer allocates storage without uploading any data; the blit fills it.
        GL30C.glTexImage2D(
                GL30C.GL_TEXTURE_2D, 0, GL30C.GL_RGBA8, width, height, 0, GL30C.GL_RGBA, GL30C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, copyFbo);
        GL32C.glFramebufferTexture(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, copyTexture, 0);
        copyWidth = width;
        copyHeight = height;
    }

    private boolean ensureCreated() {
        if (created) {
            return true;
        }
        if (failed) {
            return false;
        }
        try {
            // Both shader sources get the same version line prepended before linking.
            program = GlPrograms.link(
                    "lens",
                    VERSION + GlPrograms.resource("gemrender", "shaders/water_split.vert"),
                    VERSION + GlPrograms.resource("gemrender", "shaders/lens.frag"));
            GlStateManager._glUseProgram(program);
            // Sampler units are fixed once here; draw relies on them when binding the copy and the
            // depth texture.
            GL30C.glUniform1i(GL30C.glGetUniformLocation(program, "_gr_scene"), 0);
            GL30C.glUniform1i(GL30C.glGetUniformLocation(program, "_gr_depth"), 1);
            clipLoc = GL30C.glGetUniformLocation(program, "_gr_clipToRelative");
            toClipLoc = GL30C.glGetUniformLocation(program, "_gr_relativeToClip");
            countLoc = GL30C.glGetUniformLocation(program, "_gr_count");
            timeLoc = GL30C.glGetUniformLocation(program, "_gr_time");
            lensLoc = GL30C.glGetUniformLocation(program, "_gr_lens");
            shapeLoc = GL30C.glGetUniformLocation(program, "_gr_shape");
            GlStateManager._glUseProgram(0);

            vao = GL30C.glGenVertexArrays();
            copyFbo = GL30C.glGenFramebuffers();
            drawFbo = GL30C.glGenFramebuffers();
            copyTexture = GlStateManager._genTexture();
            GlStateManager._bindTexture(copyTexture);
            // Linear filtering only affects how the shader samples the copy; the blit into it uses
            // nearest filtering.
            GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_MIN_FILTER, GL30C.GL_LINEAR);
            GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_MAG_FILTER, GL30C.GL_LINEAR);
            GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_WRAP_S, GL30C.GL_CLAMP_TO_EDGE);
            GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_WRAP_T, GL30C.GL_CLAMP_TO_EDGE);
            created = true;
            return true;
        } catch (RuntimeException | IOException e) {
            // Setting failed makes ensureCreated return false at once from then on, so the error
            // is logged only once.
            failed = true;
            GemRender.LOGGER.error("Lenses disabled: their shader failed to build.", e);
            return false;
        }
    }
}
