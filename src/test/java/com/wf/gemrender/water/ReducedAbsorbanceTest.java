/*
 * Checks ReducedAbsorbance on a real host frame: prepare with the main target's depth fills a
 * half-size linear-depth texture, enter swaps the framebuffer and lends that texture on the
 * scene-depth unit, leave restores both bindings, and the accumulate and emission textures come
 * out cleared.
 */
package com.wf.gemrender.water;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.opengl.GL30C.*;

import com.wf.gemrender.GemRender;
import com.wf.gemrender.render.Vanilla;
import com.wf.gemrender.volume.SceneDepth;

import host.Host;

import org.junit.jupiter.api.Test;

class ReducedAbsorbanceTest {

	@Test
	void resolvesDepthAndLendsItsTarget() {
		Host.start(GemRender.class);
		Host.frame();
		int scene = Vanilla.depthTextureId(Vanilla.mainTarget());
		var r = new ReducedAbsorbance();
		assertTrue(r.enabled());
		r.prepare(scene, 2);
		glActiveTexture(GL_TEXTURE0 + SceneDepth.TEXTURE_UNIT);
		int[] outside = bindings();
		r.enter();
		assertTrue(outside[0] != bindings()[0] && r.linearTexture() == bindings()[1]);
		glClear(GL_COLOR_BUFFER_BIT);
		r.leave();
		assertArrayEquals(outside, bindings());
		r.prepare(scene, 2);
		float[] depth = read(scene, GL_DEPTH_COMPONENT), linear = read(r.linearTexture(), GL_RED);
		float n = Vanilla.zNear(), f = Vanilla.depthFar();
		for (int i = 0; i < 19200; i++) {
			// Linear texel i = 161 (row 1, column 1) samples depth texel 642, which is row 2,
			// column 2 of the 320-wide target, then maps it from 0..1 to -1..1.
			float d = 2 * depth[i / 160 * 640 + i % 160 * 2] - 1;
			assertEquals(2 * n * f / (f + n - d * (f - n)), linear[i], linear[i] * 1e-3F);
		}
		// 76800 floats are 160 by 120 RGBA texels, all expected to be zero.
		assertArrayEquals(new float[76800], read(r.accumulateTexture(), GL_RGBA));
		assertArrayEquals(new float[76800], read(r.emissionTexture(), GL_RGBA));
	}

	private static int[] bindings() {
		return new int[] {glGetInteger(GL_FRAMEBUFFER_BINDING), glGetInteger(GL_TEXTURE_BINDING_2D)};
	}

	private static float[] read(int texture, int format) {
		float[] into = new float[76800];
		glBindTexture(GL_TEXTURE_2D, texture);
		glGetTexImage(GL_TEXTURE_2D, 0, format, GL_FLOAT, into);
		return into;
	}
}
