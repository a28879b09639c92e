package com.wf.gemrender.particle;

/** A registered look: half-size in blocks, growth (1 = twice the size at expiry), lifetime in seconds, ARGB colour. */
public record ParticleStyle(float size, float growth, float lifetime, int color) {
}
