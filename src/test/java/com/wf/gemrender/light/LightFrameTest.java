/*
 * Checks the light pipeline over real frames. A Lights.Provider registered per test feeds point
 * and spot lights into a sink, and the tests read back the drawn counts of LightGlare and
 * LightShafts, LightFrame.count, the uniform buffer LightShaders.buffer, and pixels. A static
 * Forge handler, registered once, samples the IR attachment and draw buffer 1 mid-frame whenever
 * probe holds a program. After each test the provider, the shader-pack flag, the IR view and probe
 * are all reset.
 */
package com.wf.gemrender.light;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.opengl.GL33C.*;

import com.mojang.blaze3d.platform.GlStateManager;
import com.wf.gemrender.GemRender;
import com.wf.gemrender.render.GlPrograms;
import com.wf.gemrender.render.Vanilla;

import host.Host;

import java.util.Arrays;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class LightFrameTest {
    private static final Vector3f DOWN = new Vector3f(0, -1, 0), Z = new Vector3f(0, 0, 1);
    private static int probe;
    /**
     * Filled by afterEntities in this order: the IR attachment name, then draw buffer 1 with probe
     * current, after program 0, and after the main framebuffer is bound.
     */
    private static final int[] seen = new int[4];
    private Lights.Provider provider;

    @BeforeAll
    static void start() {
        Host.start(GemRender.class);
        MinecraftForge.EVENT_BUS.register(LightFrameTest.class);
    }

    @AfterEach
    void reset() {
        Lights.unregister(provider);
        IrisApi.getInstance().shaderPackInUse = false;
        Lights.irView(() -> Lights.IrView.OFF);
        probe = 0;
    }

    // Mid-frame: the IR attachment and the draw buffers the woven GlStateManager sets
    @SubscribeEvent
    public static void afterEntities(RenderLevelStageEvent event) {
        // Samples only at AFTER_ENTITIES, and only once a test has linked probe.
        if (probe != 0 && event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            seen[0] = attachment();
            GlStateManager._glUseProgram(probe);
            seen[1] = glGetInteger(GL_DRAW_BUFFER1);
            GlStateManager._glUseProgram(0);
            seen[2] = glGetInteger(GL_DRAW_BUFFER1);
            // probe is made current directly through GL here, so seen[3] shows whether binding the
            // main target's framebuffer alone restores draw buffer 1.
            glUseProgram(probe);
            GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, Vanilla.fboOf(Vanilla.mainTarget()));
            seen[3] = glGetInteger(GL_DRAW_BUFFER1);
            GlStateManager._glUseProgram(0);
        }
    }

    private static int attachment() {
        // Binds the main target for writing and returns the object attached at colour attachment
        // 1, which is 0 when none is attached.
        Vanilla.bindWrite(Vanilla.mainTarget());
        return glGetFramebufferAttachmentParameteri(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT1,
                GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
    }

    @Test
    void farPointsGlareSpotsDrawShaftsIrLightsNeither() {
        Host.frame();
        int[] before = Host.pixels();
        int half = before.length / 2; // lower half: shaft only
        // Far point, near point, far point with the extra true flag, spot, and spot with the extra
        // true flag. Only one glare and one shaft are drawn.
        Lights.register(provider = (sink, t) -> {
            sink.point(0.5, 70, 40.5, 16, 0xFFFFFF, 1, false);
            sink.point(0.5, 64, 5, 16, 0xFFFFFF, 1, false);
            sink.point(4.5, 70, 40.5, 16, 0xFFFFFF, 1, false, true);
            sink.spot(0.5, 66, 8, DOWN, Z, 10, 15, 30, 0xFFFFFF, 4000, null, false);
            sink.spot(0.5, 66, 8, DOWN, Z, 10, 15, 30, 0xFFFFFF, 4000, null, false, true);
        });
        Host.frame();
        assertEquals(1, LightGlare.lastDrawn);
        assertEquals(1, LightShafts.lastDrawn);
        assertFalse(Arrays.equals(before, half, before.length, Host.pixels(), half, before.length));
        // Once the provider is gone, the counts drop to zero and the picture returns exactly to
        // the earlier frame.
        Lights.unregister(provider);
        Host.frame();
        assertEquals(0, LightGlare.lastDrawn + LightShafts.lastDrawn);
        assertArrayEquals(before, Host.pixels());
    }

    @Test
    void lightsPastMaxAreCutAndNothingIsCollectedWhileAShaderPackIsInUse() {
        Lights.register(provider = (sink, t) -> {
            // One spot plus MAX points gives MAX + 1 lights. The count stops at MAX, and with the
            // spot's shaft still drawn, only MAX - 1 points glare.
            sink.spot(0.5, 66, 8, DOWN, Z, 10, 15, 30, 0xFFFFFF, 400, null, false);
            for (int i = 0; i < Lights.MAX; i++) {
                sink.point(i - 40, 70, 60, 16, 0xFFFFFF, 1, false);
            }
        });
        Host.frame();
        assertTrue(Lights.shading());
        assertArrayEquals(new int[] {Lights.MAX, Lights.MAX - 1, 1},
                new int[] {LightFrame.count, LightGlare.lastDrawn, LightShafts.lastDrawn});
        // With a shader pack in use, shading() turns false and the next frame collects nothing.
        IrisApi.getInstance().shaderPackInUse = true;
        Host.frame();
        assertFalse(Lights.shading());
        assertEquals(0, LightFrame.count + LightGlare.lastDrawn + LightShafts.lastDrawn);
    }

    @Test
    void cookieLayerPerTextureReachesTheSpotsSlot() {
        LightCookie a = Lights.cookie(new ResourceLocation("test:a"));
        LightCookie b = Lights.cookie(new ResourceLocation("test:b"));
        // The same id returns the same cookie, and each texture gets its own layer.
        assertEquals(a, Lights.cookie(new ResourceLocation("test:a")));
        assertNotEquals(a.layer(), b.layer());
        Lights.register(provider = (sink, t) -> sink.spot(0.5, 66, 8, DOWN, Z, 10, 15, 30, 0xFFFFFF, 1, b, false));
        Host.frame();
        float[] layer = new float[1];
        glBindBuffer(GL_UNIFORM_BUFFER, LightShaders.buffer);
        // The float just before offset LightShaders.SLOT in the buffer must hold the spot's cookie
        // layer.
        glGetBufferSubData(GL_UNIFORM_BUFFER, (LightShaders.SLOT - 1) * 4L, layer);
        assertEquals(b.layer(), layer[0]);
    }

    @Test
    void spotUpIsMadePerpendicularToItsDirection() {
        // Direction (1,0,1) and up (0,1,1): removing up's projection, 0.5·(1,0,1), leaves (-0.5,
        // 1, 0.5), of length √1.5. Normalised, this is what floats 12 to 14 must hold.
        Lights.register(provider = (sink, t) -> sink.spot(0.5, 66, 8, new Vector3f(1, 0, 1), new Vector3f(0, 1, 1),
                10, 15, 30, 0xFFFFFF, 1, null, false));
        Host.frame();
        float[] up = new float[3];
        glBindBuffer(GL_UNIFORM_BUFFER, LightShaders.buffer);
        glGetBufferSubData(GL_UNIFORM_BUFFER, 12 * 4L, up);
        float s = (float) Math.sqrt(1.5);
        assertArrayEquals(new float[] {-0.5f / s, 1 / s, 0.5f / s}, up, 1e-5f);
    }

    @Test
    void splitViewAttachesTheIrTargetForTheFrame() {
        // probe writes only to output location 1, so it exercises draw buffer 1.
        probe = GlPrograms.link("ir", "#version 330 core\nvoid main() { gl_Position = vec4(0.0); }",
                "#version 330 core\nlayout(location = 1) out vec4 _grl_irOut;\nvoid main() { _grl_irOut = vec4(1.0); }");
        // With the IR view off, the frame neither fills nor attaches the IR target.
        Host.frame();
        assertFalse(IrTarget.filled());
        assertEquals(0, seen[0]);
        Lights.irView(() -> Lights.IrView.SPLIT);
        Host.frame();
        // With SPLIT, the IR texture is attached mid-frame, and draw buffer 1 is attachment 1
        // while probe is current and none under program 0. After the frame the attachment is gone
        // again.
        assertArrayEquals(new int[] {IrTarget.texture(), GL_COLOR_ATTACHMENT1, GL_NONE,
                GL_COLOR_ATTACHMENT1}, seen);
        assertTrue(IrTarget.filled());
        assertEquals(0, attachment());
        glDeleteProgram(probe);
    }
}
