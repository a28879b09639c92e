/*
 * Drives the shared particle buffer through the host's frames, checking thinning, drawing, the
 * particle clock and expiry. Both styles are registered once in static fields for every test; each
 * test starts after one host frame with zeroed counters and ends with the buffer emptied.
 */
package com.wf.gemrender.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wf.gemrender.GemRender;

import host.Host;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ParticleBufferTest {
	private static final ParticleBuffer BUFFER = ParticleBuffer.getInstance();
	private static final int RED = BUFFER.register(new ParticleStyle(0.3F, 0.0F, 0.5F, 0xFFFF0000));
	private static final int DUST = BUFFER.register(new ParticleStyle(0.02F, 0.0F, 5.0F, 0xFFFFFFFF));

	private Minecraft mc;

	@BeforeEach
	void start() {
		mc = Host.start(GemRender.class);
		Host.frame();
		ParticleThinning.kept = ParticleThinning.dropped = 0;
	}

	@AfterEach
	void clear() {
		BUFFER.clearAll();
	}

	// 4 blocks along the view, 20 degrees down: the centre of the screen
	private static void spawnAhead(int style) {
		// With the eye at (0.5, 64, 0.5) from Host.start, this is about (0.5, 62.63, 4.26).
		BUFFER.spawn(style, 0.5, 64.0 - 4.0 * Math.sin(Math.toRadians(20)), 0.5 + 4.0 * Math.cos(Math.toRadians(20)), 1.0F);
	}

	@Test
	void nearAreKeptAndDrawnFarSmallAreMostlyDropped() {
		for (int i = 0; i < 5; i++) {
			spawnAhead(RED);
		}
		assertEquals(5, ParticleThinning.kept);
		for (int i = 0; i < 1000; i++) {
			BUFFER.spawn(DUST, 0.5, 64.0, 300.0, 1.0F);
		}
		assertEquals(1005, ParticleThinning.kept + ParticleThinning.dropped);
		assertTrue(ParticleThinning.dropped > 900, "dropped " + ParticleThinning.dropped);
		assertEquals(ParticleThinning.kept, BUFFER.live());

		Host.frame();
		// Row 120, column 160 of the 320 by 240 top-first array: the screen centre.
		int centre = Host.pixels()[120 * Host.WIDTH + 160];
		assertTrue((centre >> 16 & 255) > 200 && (centre >> 8 & 255) < 60, Integer.toHexString(centre));
	}

	@Test
	void unknownStyleSpawnsNothingAndOthersStillDraw() {
		BUFFER.spawn(99, 0.5, 64.0, 4.0, 1.0F);
		spawnAhead(RED);
		Host.frame();
		assertEquals(1, BUFFER.live());
	}

	@Test
	void clockFollowsTicksAndARewindClears() {
		Host.frames(12);
		// Seconds are the level renderer's ticks plus the partial tick, over 20; 4 ticks and a
		// partial of 1/3 give about 0.217.
		assertEquals((mc.f_91060_.f_109477_ + mc.partialTick) / 20.0F, ParticleClock.seconds(), 1e-5F);
		spawnAhead(RED);
		// Back by less than the rewind: kept
		mc.f_91060_.f_109477_--;
		Host.frame();
		assertEquals(1, BUFFER.live());
		// A new level starts its ticks again: cleared
		Host.enterLevel();
		Host.frame();
		assertEquals(0, BUFFER.live());
	}

	@Test
	void expiresAfterItsLifetime() {
		spawnAhead(RED);
		// 28 frames at a third of a tick are about 9.3 ticks and 31 about 10.3, so the lifetime
		// ends in that window.
		Host.frames(28);
		assertEquals(1, BUFFER.live());
		Host.frames(3);
		assertEquals(0, BUFFER.live());
	}
}
