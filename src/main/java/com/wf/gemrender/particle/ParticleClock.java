/*
 * Gives particle time in seconds, taken from the level renderer's tick counter plus the partial
 * tick, and clears all buffered particles when that time jumps backwards.
 */
package com.wf.gemrender.particle;

import com.wf.gemrender.mixin.LevelRendererAccessor;
import com.wf.gemrender.render.Vanilla;

import net.minecraft.client.Minecraft;

public final class ParticleClock {
	/**
	 * Backward steps of up to 0.1 s do not trigger a clear.
	 */
	private static final float REWIND = 0.1F;

	private static float last;

	private ParticleClock() {
	}

	public static float seconds() {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91060_ == null) {
			// With no level renderer, last is left untouched.
			return 0.0F;
		}
		int ticks = ((LevelRendererAccessor) minecraft.f_91060_).gemrender$getTicks();
		// At 20 ticks per second, 100 ticks plus 0.5 partial gives 5.025 s.
		float now = (ticks + Vanilla.partialTick()) / 20.0F;
		// Time went backwards (e.g. world change), so stale particles are discarded
		if (now < last - REWIND) {
			ParticleBuffer.getInstance().clearAll();
		}

		last = now;
		return now;
	}
}
