/*
 * Thins out particles that would look small on screen. keep() estimates a particle's projected
 * size from its distance to the camera and turns that into a keep probability, and drop() rolls a
 * shared xorshift state against that probability while tallying the public counters.
 */
package com.wf.gemrender.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public final class ParticleThinning {
	/**
	 * Pixel threshold from the gemrender.particleThinPx property, default 3; zero or less turns
	 * thinning off.
	 */
	private static final float PX = Float.parseFloat(System.getProperty("gemrender.particleThinPx", "3"));

	/**
	 * Floor, so even the tiniest particle keeps a 1/64 chance.
	 */
	private static final float MIN_KEEP = 1.0F / 64.0F;

	private static long seed = 0x9E3779B97F4A7C15L;
	public static long kept;
	public static long dropped;

	private ParticleThinning() {
	}

	static float keep(double x, double y, double z, int style, float sizeScale) {
		if (PX <= 0.0F) {
			return 1.0F;
		}

		ParticleStyle s = ParticleBuffer.getInstance().style(style);
		Minecraft mc = Minecraft.m_91087_();
		if (s == null || mc.f_91063_ == null) {
			return 1.0F;
		}

		Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
		double dx = x - eye.f_82479_;
		double dy = y - eye.f_82480_;
		double dz = z - eye.f_82481_;
		double d2 = dx * dx + dy * dy + dz * dz;

		// Projected on-screen size in pixels, squared
		float radius = ParticleMotion.size(s, sizeScale, 0.5F);
		// Focal length in pixels, from half a window dimension over the tangent of half the FOV
		// option.
		double focal = mc.m_91268_().m_85442_() * 0.5 / Math.tan(Math.toRadians(mc.f_91066_.m_231837_().m_231551_()) * 0.5);
		// The squared distance is clamped to 1 so very close particles do not blow up the ratio.
		double px2 = radius * radius * focal * focal / Math.max(d2, 1.0);

		if (px2 >= PX * PX) {
			kept++;
			return 1.0F;
		}

		// For example, with PX 3 and a squared size of 2.25 px², 2.25/9 gives a keep value of
		// 0.25.
		return Math.max(MIN_KEEP, (float) (px2 / (PX * PX)));
	}

	static boolean drop(float keep) {
		// xorshift64 step; top 24 bits give a uniform value in [0, 1)
		seed ^= seed << 13;
		seed ^= seed >>> 7;
		seed ^= seed << 17;
		// A keep value of 1 never drops, because the sample is always below 1.
		boolean drop = (seed >>> 40) * (1.0F / (1 << 24)) >= keep;
		if (drop) {
			dropped++;
		} else {
			kept++;
		}

		return drop;
	}
}
