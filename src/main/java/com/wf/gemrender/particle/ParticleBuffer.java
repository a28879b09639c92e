package com.wf.gemrender.particle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Live particles: spawned through thinning, aged on the particle clock, drawn as camera-facing quads. */
public final class ParticleBuffer {
	private static final ParticleBuffer INSTANCE = new ParticleBuffer();

	/**
	 * A style's id is its index here. Styles are never removed, so ids stay valid.
	 */
	private final List<ParticleStyle> styles = new ArrayList<>();
	private final List<Particle> live = new ArrayList<>();

	/**
	 * born is the particle clock time at spawn, so age is now - born.
	 */
	private record Particle(double x, double y, double z, ParticleStyle style, float sizeScale, float born) {
	}

	private ParticleBuffer() {
	}

	public static ParticleBuffer getInstance() {
		return INSTANCE;
	}

	/** Registers a style and returns its id. */
	public int register(ParticleStyle style) {
		styles.add(style);
		// Ids start at 0 and increase by one. Registering the same style twice gives two ids.
		return styles.size() - 1;
	}

	/** The style with this id, or null. */
	public ParticleStyle style(int id) {
		return id >= 0 && id < styles.size() ? styles.get(id) : null;
	}

	/** Spawns a particle, unless thinning drops it for being too small on screen. */
	public void spawn(int style, double x, double y, double z, float sizeScale) {
		ParticleStyle known = style(style);
		if (known == null) {
			return; // an unknown style spawns nothing
		}
		// Only a keep value below 1 can drop the particle.
		float keep = ParticleThinning.keep(x, y, z, style, sizeScale);
		if (keep < 1.0F && ParticleThinning.drop(keep)) {
			return;
		}

		live.add(new Particle(x, y, z, known, sizeScale, ParticleClock.seconds()));
	}

	public int live() {
		return live.size();
	}

	public void clearAll() {
		live.clear();
	}

	/** Drops expired particles and draws the rest, camera-relative to eye, with the frame's view as model-view. */
	void draw(Matrix4f modelView, Vec3 eye) {
		float now = ParticleClock.seconds();
		// Expiry runs before drawing, so t stays below 1 and a zero lifetime never reaches the
		// division below.
		live.removeIf(p -> now - p.born >= p.style.lifetime());
		if (live.isEmpty()) {
			return;
		}

		// Camera right and up axes in world space
		float rx = modelView.m00(), ry = modelView.m10(), rz = modelView.m20();
		float ux = modelView.m01(), uy = modelView.m11(), uz = modelView.m21();
		BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
		buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
		for (Particle p : live) {
			float s = ParticleMotion.size(p.style, p.sizeScale, (now - p.born) / p.style.lifetime());
			double x = p.x - eye.f_82479_, y = p.y - eye.f_82480_, z = p.z - eye.f_82481_;
			int c = p.style.color();
			for (int i = 0; i < 4; i++) {
				// The corners go round the quad along right and up: (-s,-s), (s,-s), (s,s),
				// (-s,s).
				float a = i == 1 || i == 2 ? s : -s;
				float b = i < 2 ? -s : s;
				// The colour is ARGB. The unsigned shift gives alpha as 0 to 255.
				buffer.m_5483_(x + rx * a + ux * b, y + ry * a + uy * b, z + rz * a + uz * b)
						.m_6122_(c >> 16 & 255, c >> 8 & 255, c & 255, c >>> 24).m_5752_();
			}
		}

		// The pose is pushed and replaced by the frame's view, then popped after drawing, so later
		// passes see the model-view as before.
		RenderSystem.getModelViewStack().m_85836_();
		RenderSystem.getModelViewStack().m_85850_().m_252922_().set(modelView);
		RenderSystem.applyModelViewMatrix();
		RenderSystem.setShader(GameRenderer::m_172811_);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.enableDepthTest();
		// Depth is tested but not written, so overlapping quads do not hide each other. Culling is
		// off, so winding does not matter.
		RenderSystem.depthMask(false);
		RenderSystem.disableCull();
		BufferUploader.m_231202_(buffer.m_231175_());
		RenderSystem.enableCull();
		RenderSystem.depthMask(true);
		RenderSystem.disableBlend();
		RenderSystem.getModelViewStack().m_85849_();
		RenderSystem.applyModelViewMatrix();
	}
}
