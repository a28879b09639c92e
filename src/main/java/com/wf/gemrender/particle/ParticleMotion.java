package com.wf.gemrender.particle;

public final class ParticleMotion {
	private ParticleMotion() {
	}

	/** Half-size in blocks at life fraction t (0 at spawn, 1 at expiry). */
	static float size(ParticleStyle style, float sizeScale, float t) {
		// For example, size 0.1, scale 2, growth 1 at t 0.5 gives 0.3.
		return style.size() * sizeScale * (1.0F + style.growth() * t);
	}
}
