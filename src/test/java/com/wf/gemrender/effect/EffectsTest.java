package com.wf.gemrender.effect;

import static org.junit.jupiter.api.Assertions.*;

import com.wf.gemrender.GemRender;
import com.wf.gemrender.volume.*;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import host.Host;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL30C;

class EffectsTest {
    ClientLevel level;
    VisualizationManager flw;

    @BeforeEach
    void enter() {
        Host.start(GemRender.class);
        level = Host.enterLevel();
        flw = VisualizationManager.get(level);
        Host.frame();
    }

    @Test
    void spawnDrawsItsPartsAndExpires() {
        long born = level.gameTime;
        assertTrue(Effects.spawn(level, "NUCLEAR", 10.5, 70, 30.5, 1F, 6F, 1));
        Host.frame();
        List<VolumeInstance> parts = flw.instancers.instancer(GemRenderVolumeTypes.VOLUME, VolumeModels.effect()).instances;
        EffectFamily.Part[] want = EffectFamily.NUCLEAR.frame(level.gameTime - born + Minecraft.m_91087_().partialTick, 1F, 6F, 1).parts();
        GL30C.glBindTexture(GL30C.GL_TEXTURE_2D, Volumetrics.getInstance().upload());
        float[] t = new float[24 * GL30C.glGetTexLevelParameteri(GL30C.GL_TEXTURE_2D, 0, GL30C.GL_TEXTURE_HEIGHT)];
        GL30C.glGetTexImage(GL30C.GL_TEXTURE_2D, 0, GL30C.GL_RGBA, GL30C.GL_FLOAT, t);
        assertEquals(3, parts.size());
        for (int i = 0; i < 3; i++) {
            EffectFamily.Part p = want[i];
            VolumeInstance v = parts.get(i);
            int r = v.volume * 24;
            assertArrayEquals(new float[] {p.shape().ordinal(), p.x(), p.y(), p.z(), p.fade(), p.billow(), p.heat(),
                    p.emission(), 0x71 / 255F, 1F, 0x61 / 255F}, java.util.Arrays.copyOfRange(t, r, r + 11), 1e-4F);
            assertArrayEquals(new float[] {10.5F, 6 + p.offsetY(), 30.5F}, new float[] {v.x, v.y, v.z}, 1e-4F);
        }
        Host.frames(20);
        assertEquals(0, Effects.activeCount());
        assertTrue(flw.visuals.isEmpty() && parts.isEmpty());
    }

    @Test
    void submitUpdatesReplacesAndDropsItsEffect() {
        Object key = new Object();
        Effects.submit(key, level, "EMP", 0, 64, 9, 1F, 1F, 20F, 0);
        Host.frame();
        Object visual = flw.visuals.values().iterator().next();
        Effects.submit(key, level, "EMP", 0, 64, 9, 2F, 1F, 20F, 0);
        Host.frame();
        assertSame(visual, flw.visuals.values().iterator().next());
        Effects.submit(key, level, "BEAM", 0, 64, 9, 3F, 1F, 20F, 0);
        Host.frames(2);
        assertEquals(1, Effects.activeCount());
        assertNotSame(visual, flw.visuals.values().iterator().next());
        Host.frame();
        assertEquals(0, Effects.activeCount());
        assertTrue(flw.visuals.isEmpty());
    }

    @Test
    void refusesBadInputsAndClearsOnANewLevel() {
        assertThrows(IllegalArgumentException.class, () -> Effects.spawn(level, "SPARKLE", 0, 64, 0, 1F, 9F, 0));
        assertThrows(IllegalArgumentException.class, () -> Effects.submit(null, level, "EMP", 0, 64, 0, 0F, 1F, 9F, 0));
        assertThrows(IllegalArgumentException.class, () -> Effects.spawn(level, "EMP", Double.NaN, 64, 0, 1F, 9F, 0));
        assertFalse(Effects.spawn(new ClientLevel(), "EMP", 0, 64, 0, 1F, 9F, 0));
        Effects.spawn(level, "EMP", 0, 64, 0, 1F, 90F, 0);
        Host.enterLevel();
        Host.frame();
        assertEquals(0, Effects.activeCount());
    }

    @Test
    void sceneIsGradedAndFlashed() {
        int[] plain = Host.pixels();
        SceneEffects.submit(0.5, 64, 9, 0xFF0000, 0.5F, 0F);
        SceneEffects.submit(0.5, 64, 9, 0x0000FF, 0.2F, 0F);
        Host.frame();
        int graded = Host.pixels()[0];
        assertTrue((graded >> 16 & 255) == (plain[0] >> 16 & 255) && (graded & 255) < (plain[0] & 255) - 10);
        SceneEffects.submit(0.5, 64, 9, 0xFFFFFF, 0F, 0.5F);
        Host.frame();
        assertTrue((Host.pixels()[0] >> 16 & 255) > (plain[0] >> 16 & 255) + 100);
        SceneEffects.clear();
        SceneEffects.interference(1F);
        Host.frame();
        assertFalse(java.util.Arrays.equals(plain, Host.pixels()));
        Host.frame();
        assertArrayEquals(plain, Host.pixels());
    }

    @Test
    void familyFrames() {
        assertThrows(IllegalArgumentException.class, () -> EffectFamily.TRAIL.frame(-1F, 1F, 9F, 0));
        assertThrows(IllegalArgumentException.class, () -> EffectFamily.TRAIL.frame(Float.NaN, 1F, 9F, 0));
        assertThrows(IllegalArgumentException.class, () -> EffectFamily.TRAIL.frame(1F, 0F, 9F, 0));
        assertEquals(1F, EffectFamily.TRAIL.frame(5F, 1F, 10F, 0).parts()[0].fade());
        assertEquals(0F, EffectFamily.TRAIL.frame(10F, 1F, 10F, 0).parts()[0].fade());
        // FLEIJA's ball is full size at 42% of its life, gone by 50% while its shell lives on
        assertEquals(100F / 0.77F, EffectFamily.FLEIJA.frame(42F, 1F, 100F, 0).parts()[0].x(), 1e-3F);
        EffectFamily.Frame burst = EffectFamily.FLEIJA.frame(55F, 1F, 100F, 0);
        assertEquals(0F, burst.parts()[0].fade());
        assertTrue(burst.parts()[1].fade() > 0F && burst.flash() > 0.5F);
        assertEquals(0F, EffectFamily.FLEIJA.frame(55F, 1F, 100F, Effects.NO_FLASH).flash());
    }
}
