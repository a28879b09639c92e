package com.wf.gemrender.effect;

import static com.wf.gemrender.effect.EffectFamily.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.opengl.GL30C.*;

import com.wf.gemrender.GemRender;
import com.wf.gemrender.volume.*;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import host.Host;

import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EffectsTest {
    static final Class<IllegalArgumentException> BAD = IllegalArgumentException.class;
    ClientLevel level; VisualizationManager flw;

    @BeforeEach void enter() {
        // partialTick 0 keeps frames repeatable.
        Host.start(GemRender.class).partialTick = 0;
        flw = VisualizationManager.get(level = Host.enterLevel()); Host.frame();
    }

    /**
     * The test instance is the owner, so repeated submits from it reuse one tracked effect.
     */
    void submit(String family) { Effects.submit(this, level, family, 0, 0, 0, 1, 1, 20, 0); Host.frame(); }

    @Test void spawnFillsItsRowsAndExpires() {
        Effects.spawn(level, "NUCLEAR", 0, 70, 0, 1, 6, 1); Host.frame();
        var parts = flw.instancers.instancer(GemRenderVolumeTypes.VOLUME, VolumeModels.effect()).instances;
        glBindTexture(GL_TEXTURE_2D, Volumetrics.getInstance().upload());
        // Each texel row holds 24 floats, 6 RGBA texels, and the texture height gives the row
        // count.
        float[] t = new float[24 * glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_HEIGHT)];
        glGetTexImage(GL_TEXTURE_2D, 0, GL_RGBA, GL_FLOAT, t);
        for (int i = 0; i < 3; i++) {
            var p = NUCLEAR.frame(2F / 3, 1, 6, 1).parts()[i]; var v = parts.get(i); int r = v.volume * 24;
            // Row floats 0 to 9 are shape, extent, fade, heat, emission, and the emission tint
            // 0x71, 0xFF, 0x61 scaled to 0 to 1.
            assertArrayEquals(new float[] {p.shape().ordinal(), p.x(), p.y(), p.z(), p.fade(), p.heat(), p.emission(),
                    0x71 / 255F, 1, 0x61 / 255F}, Arrays.copyOfRange(t, r, r + 10), 1e-4F);
            assertEquals(6 + p.offsetY(), v.y, 1e-4);
        }
        // After 18 frames the effect has expired and its instances are gone.
        Host.frames(18); assertTrue(Effects.activeCount() == 0 && parts.isEmpty());
    }

    @Test void trackedEffectsAndRefusals() {
        submit("EMP"); var emp = flw.visuals.values().toArray();
        // A second submit from the same owner keeps the same visual.
        submit("EMP"); assertArrayEquals(emp, flw.visuals.values().toArray());
        // A different family replaces it.
        submit("BEAM"); Host.frame(); assertNotSame(emp[0], flw.visuals.values().toArray()[0]);
        // A tracked effect that is not resubmitted ends after one frame.
        Host.frame(); assertTrue(Effects.activeCount() == 0 && flw.visuals.isEmpty());
        // An unknown family, a null owner and a NaN position are refused.
        assertThrows(BAD, () -> submit("X"));
        assertThrows(BAD, () -> Effects.submit(null, level, "EMP", 0, 0, 0, 0, 1, 9, 0));
        assertThrows(BAD, () -> Effects.spawn(level, "EMP", 0, 0.0 / 0, 0, 1, 9, 0));
        // Entering a new level drops running effects.
        Effects.spawn(level, "EMP", 0, 0, 0, 1, 9, 0); Host.enterLevel(); Host.frame();
        assertEquals(0, Effects.activeCount());
    }

    @Test void sceneIsGradedAndFlashed() {
        int[] plain = Host.pixels();
        SceneEffects.submit(0, 0, 0, 0xFF0000, 0.8F, 0.3F); SceneEffects.submit(0, 0, 0, 0x0000FF, 0.2F, 0);
        Host.frame(); int sky = Host.pixels()[0], red = (sky >> 16) - (plain[0] >> 16);
        // The stronger red grade dominates: red rises by over 60 and by more than green does.
        assertTrue(red > 60 && red - (sky >> 8 & 255) + (plain[0] >> 8 & 255) > 12);
        // Interference lasts one frame only.
        SceneEffects.clear(); SceneEffects.interference(1); Host.frame();
        assertFalse(Arrays.equals(plain, Host.pixels()));
        Host.frame(); assertArrayEquals(plain, Host.pixels());
    }

    @Test void familyFrames() {
        // A negative time is refused.
        assertThrows(BAD, () -> TRAIL.frame(-1, 1, 9, 0));
        assertEquals(0, TRAIL.frame(9, 1, 9, 0).parts()[0].fade());
        var late = FLEIJA.frame(55, 1, 100, 0);
        assertTrue(late.parts()[0].fade() == 0 && late.parts()[1].fade() > 0 && late.flash() > 0.5);
        // The NO_FLASH flag zeroes the flash.
        assertEquals(0, FLEIJA.frame(55, 1, 100, Effects.NO_FLASH).flash());
    }
}
