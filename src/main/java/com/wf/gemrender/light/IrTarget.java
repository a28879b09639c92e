package com.wf.gemrender.light;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.wf.gemrender.render.Vanilla;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.nio.IntBuffer;

import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryStack;

/**
 * A half-float texture added as an extra colour attachment to framebuffers that draw into the main
 * target's colour texture, so programs declaring a {@code _grl_irOut} output write into it.
 */
public final class IrTarget {

    /**
     * Clear value for the IR attachment: all four channels zero.
     */
    private static final float[] ZERO = new float[4];

    /**
     * Maps framebuffer name to the IR attachment slot, or 0 when it was inspected and left alone.
     * It is kept until end().
     */
    private static final Int2IntOpenHashMap INDEX = new Int2IntOpenHashMap();

    private static int texture;
    private static int width;
    private static int height;
    private static boolean pending;
    private static boolean attached;
    private static boolean filled;

    private IrTarget() {}

    public static int texture() {
        return texture;
    }

    /** Whether the target was attached during the last finished frame. */
    public static boolean filled() {
        return filled;
    }

    /**
     * Arms the target for the next {@link #afterSky} when the pass is split and the target is not
     * attached yet.
     */
    static void pass(boolean split) {
        pending = split && !attached;
    }

    /**
     * Attaches the target to the main target's framebuffer, clears it, and sets the draw buffers
     * for the current program.
     */
    public static void afterSky() {
        // Runs at most once per frame: pending is cleared here, and attached stays set until
        // end().
        if (!pending || attached) {
            return;
        }
        pending = false;
        RenderSystem.assertOnRenderThread();
        RenderTarget main = Vanilla.mainTarget();
        // Reallocating on resize keeps the IR texture the same size as colour attachment 0.
        if (texture == 0 || width != main.f_83915_ || height != main.f_83916_) {
            allocate(main.f_83915_, main.f_83916_);
        }
        int bound = GL30C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, Vanilla.fboOf(main));
        attached = true;
        // index() inspects the bound draw framebuffer, so the main framebuffer must be bound
        // first.
        int slot = index(GL30C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING));
        // Enable the new attachment and clear it.
        drawBuffers(slot, slot);
        // The buffer argument is a draw-buffer index, so this clears the IR texture only because
        // the previous call pointed draw buffer slot at it.
        GL30C.glClearBufferfv(GL30C.GL_COLOR, slot, ZERO);
        // Then keep it enabled only if the current program writes the IR output there.
        drawBuffers(slot, irLocation(GL30C.glGetInteger(GL30C.GL_CURRENT_PROGRAM)));
        // The caller's draw framebuffer binding is put back.
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, bound);
    }

    /**
     * Ends the frame: records whether the target was filled and detaches it from every framebuffer
     * it was added to.
     */
    static void end() {
        pending = false;
        // filled reports this frame; attached is reset so the next frame can arm and attach again.
        filled = attached;
        if (!attached) {
            return;
        }
        attached = false;
        int bound = GL30C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        // Only framebuffers that still exist can be detached.
        for (Int2IntMap.Entry entry : INDEX.int2IntEntrySet()) {
            int slot = entry.getIntValue();
            // Slot 0 entries were only inspected and never given the attachment.
            if (slot == 0 || !GL30C.glIsFramebuffer(entry.getIntKey())) {
                continue;
            }
            GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, entry.getIntKey());
            // Draw buffers go back to the attachments below slot before the texture is removed.
            drawBuffers(slot, -1);
            GL30C.glFramebufferTexture2D(
                    GL30C.GL_DRAW_FRAMEBUFFER,
                    GL30C.GL_COLOR_ATTACHMENT0 + slot,
                    GL30C.GL_TEXTURE_2D, 0, 0);
        }
        // Cleared so the next frame inspects each framebuffer again.
        INDEX.clear();
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, bound);
    }

    /**
     * Re-applies the draw buffers of the bound draw framebuffer for a newly used program.
     */
    public static void programChanged(int program) {
        if (!attached) {
            return;
        }
        int slot = index(GL30C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING));
        if (slot != 0) {
            drawBuffers(slot, irLocation(program));
        }
    }

    /** Sets up the draw buffers of a framebuffer bound for drawing. */
    public static void framebufferBound(int target, int framebuffer) {
        if (!attached || target != GL30C.GL_FRAMEBUFFER && target != GL30C.GL_DRAW_FRAMEBUFFER) {
            return;
        }
        int slot = index(framebuffer);
        if (slot != 0) {
            drawBuffers(slot, irLocation(GL30C.glGetInteger(GL30C.GL_CURRENT_PROGRAM)));
        }
    }

    /** Re-applies the draw buffers for the current program. */
    public static void refreshDrawBuffers() {
        programChanged(GL30C.glGetInteger(GL30C.GL_CURRENT_PROGRAM));
    }

    /**
     * The framebuffer must be bound as the draw framebuffer: the queries read GL_DRAW_FRAMEBUFFER,
     * and the argument is only the cache key.
     */
    private static int index(int framebuffer) {
        if (framebuffer == 0) {
            return 0; // the default framebuffer is never touched
        }
        // A default of -1 tells unknown framebuffers apart from a cached 0.
        int known = INDEX.getOrDefault(framebuffer, -1);
        if (known >= 0) {
            return known;
        }
        // 0 means the target is not attached to this framebuffer.
        int index = 0;

        // Only attach where colour attachment 0 is the main target's colour texture, at the first
        // free attachment slot.
        if (GL30C.glGetFramebufferAttachmentParameteri(
                        GL30C.GL_DRAW_FRAMEBUFFER,
                        GL30C.GL_COLOR_ATTACHMENT0,
                        GL30C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE)
                == GL30C.GL_TEXTURE) {
            if (GL30C.glGetFramebufferAttachmentParameteri(
                            GL30C.GL_DRAW_FRAMEBUFFER,
                            GL30C.GL_COLOR_ATTACHMENT0,
                            GL30C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME)
                    == Vanilla.colorTextureId(Vanilla.mainTarget())) {
                index = 1;
                // Scans for the first empty slot. With attachments 0 and 1 in use, the IR texture
                // goes to slot 2.
                while (GL30C.glGetFramebufferAttachmentParameteri(
                                GL30C.GL_DRAW_FRAMEBUFFER,
                                GL30C.GL_COLOR_ATTACHMENT0 + index,
                                GL30C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE)
                        != GL30C.GL_NONE) {
                    ++index;
                }
                GL30C.glFramebufferTexture2D(
                        GL30C.GL_DRAW_FRAMEBUFFER,
                        GL30C.GL_COLOR_ATTACHMENT0 + index,
                        GL30C.GL_TEXTURE_2D,
                        texture,
                        0);
            }
        }
        // A result of 0 is cached too, so each framebuffer is inspected once per frame.
        INDEX.put(framebuffer, index);
        return index;
    }

    /** Sets the draw buffers for the attachment at {@code slot} and the given program. */
    static void drawBuffersFor(int slot, int program) {
        drawBuffers(slot, irLocation(program));
    }

    private static int irLocation(int program) {
        // Also -1 when the program has no _grl_irOut output.
        return program == 0 ? -1 : GL30C.glGetFragDataLocation(program, "_grl_irOut");
    }

    /**
     * Draw buffers below {@code slot} stay on their own attachments, except that a non-zero one at
     * the IR output's location is turned off. The IR attachment at {@code slot} is enabled only when
     * the IR output's location is {@code slot}; -1 means the program has no IR output.
     */
    private static void drawBuffers(int slot, int irLocation) {
        try (MemoryStack memory = MemoryStack.stackPush()) {
            IntBuffer buffers = memory.mallocInt(slot + 1);
            // Location 0 is never switched off. With slot 2 and irLocation 2 the list is [ATT0,
            // ATT1, ATT2]; with irLocation 1 it is [ATT0, NONE].
            for (int i = 0; i < slot; ++i) buffers.put(i, i == irLocation && i != 0 ? GL30C.GL_NONE : GL30C.GL_COLOR_ATTACHMENT0 + i);
            buffers.put(slot, GL30C.GL_COLOR_ATTACHMENT0 + slot);
            // Dropping the last entry leaves the IR attachment unwritten when the program's IR
            // output is elsewhere or absent.
            buffers.limit(irLocation == slot ? slot + 1 : slot);
            GL20C.glDrawBuffers(buffers);
        }
    }

    private static void allocate(int w, int h) {
        if (texture == 0) {
            texture = GL30C.glGenTextures();
        }
        width = w;
        height = h;
        // The previous 2D binding is restored, so callers' texture state is unchanged.
        int bound = GL30C.glGetInteger(GL30C.GL_TEXTURE_BINDING_2D);
        GL30C.glBindTexture(GL30C.GL_TEXTURE_2D, texture);
        // Storage only; contents are undefined until the clear in afterSky.
        GL30C.glTexImage2D(GL30C.GL_TEXTURE_2D, 0, GL30C.GL_RGBA16F, w, h, 0,
                GL30C.GL_RGBA, GL30C.GL_HALF_FLOAT, 0L);
        GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_MIN_FILTER, GL30C.GL_LINEAR);
        GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_MAG_FILTER, GL30C.GL_LINEAR);
        GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_WRAP_S, GL30C.GL_CLAMP_TO_EDGE);
        GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_WRAP_T, GL30C.GL_CLAMP_TO_EDGE);
        GL30C.glBindTexture(GL30C.GL_TEXTURE_2D, bound);
    }
}
