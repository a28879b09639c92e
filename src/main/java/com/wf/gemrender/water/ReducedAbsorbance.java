/*
 * Resolves a full-resolution depth texture into a reduced linear-depth target and supplies two
 * cleared colour targets of the same reduced size for later passes to draw into. enabled() must
 * succeed first, since it builds the shader program and the empty vertex array. prepare() sizes
 * the targets from the current viewport, draws the resolve and clears the accumulators. enter()
 * and leave() then bracket drawing into the reduced framebuffer. The viewport saved by prepare()
 * is the one leave() restores, so prepare() has to run before that pair.
 */
package com.wf.gemrender.water;

import com.mojang.blaze3d.platform.GlStateManager;
import com.wf.gemrender.GemRender;
import com.wf.gemrender.render.GlPrograms;
import com.wf.gemrender.render.GlState;
import com.wf.gemrender.render.PassState;
import com.wf.gemrender.render.TextureUnits;
import com.wf.gemrender.render.Vanilla;
import com.wf.gemrender.volume.SceneDepth;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;

/**
 * Resolves the scene depth once at reduced resolution into an owned linear-depth texture, and provides cleared
 * accumulation and emission targets of the same size for the volume passes to draw into.
 */
final class ReducedAbsorbance {

	private static final String VERSION = "#version 420 core\n";
	// The resolve writes only the linear-depth target; the two accumulators are cleared afterwards.
	private static final int[] DRAW_LINEAR = {GL30C.GL_COLOR_ATTACHMENT0};
	/**
	 * Clear calls address these by their draw-buffer position, so index 0 is attachment 6
	 * (accumulate) and index 1 is attachment 7 (emission).
	 */
	private static final int[] DRAW_ACCUMULATORS = {GL30C.GL_COLOR_ATTACHMENT6, GL30C.GL_COLOR_ATTACHMENT7};
	private static final float[] ZERO = {0f, 0f, 0f, 0f};

	private final PassState state = new PassState();
	/**
	 * Outer viewport captured by prepare and reused by leave to restore the caller's viewport.
	 */
	private final int[] viewport = new int[4];

	private int program;
	private int vao;
	private int depthLoc;
	private int factorLoc;
	private int znearLoc;
	private int zfarLoc;
	private boolean created;
	/**
	 * Latches a build failure so enabled() keeps returning false without retrying the link.
	 */
	private boolean failed;

	// Owned framebuffer and its reduced-size textures.
	private int fbo;
	private int depth;
	private int linear;
	private int accumulate;
	private int emission;
	/**
	 * Starting at -1 guarantees the first ensureSize call allocates, because no viewport-derived
	 * size matches it.
	 */
	private int width = -1;
	private int height = -1;
	/**
	 * Saved by enter and restored by leave; a second enter before leave would overwrite these
	 * saved bindings.
	 */
	private int outerFramebuffer;
	private int borrowedSceneDepth;

	boolean enabled() {
		return ensureCreated();
	}

	int accumulateTexture() {
		return accumulate;
	}

	int emissionTexture() {
		return emission;
	}

	/** The reduced linear-depth texture written by the last {@link #prepare} call. */
	int linearTexture() {
		return linear;
	}

	/**
	 * Resolve the given depth texture into the reduced linear-depth target and clear the accumulators, restoring
	 * the previous GL state afterwards.
	 */
	void prepare(int depthTexture, int factor) {
		GL30C.glGetIntegerv(GL30C.GL_VIEWPORT, viewport);
		// Ceiling division keeps the edge texels, so a width of 1919 with factor 2 gives (1919 +
		// 1) / 2 = 960 rather than 959. A factor of zero throws ArithmeticException here.
		ensureSize((viewport[2] + factor - 1) / factor, (viewport[3] + factor - 1) / factor);
		state.save();
		// The active unit is switched to unit 0 below, so the caller's unit is kept and
		// reactivated in the outer finally.
		int previousUnit = GlState.activeTexture();
		try {
			GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, fbo);
			GlStateManager._viewport(0, 0, width, height);
			// The fragment replaces every channel, so nothing is blended.
			GlState.disableBlend();
			// ALWAYS: every reduced pixel takes the resolved depth.
			GlStateManager._enableDepthTest();
			// GL only writes depth while the depth test is enabled, so the test is switched on and
			// made to always pass.
			GlStateManager._depthFunc(GL30C.GL_ALWAYS);
			GlStateManager._depthMask(true);
			GlState.colorMask(true, true, true, true);
			GL30C.glDrawBuffers(DRAW_LINEAR);
			GlStateManager._glUseProgram(program);
			// Sampler uniform points at unit 0, which is made active and given the source depth
			// texture further down.
			GL30C.glUniform1i(depthLoc, 0);
			GL30C.glUniform1i(factorLoc, factor);
			GL30C.glUniform1f(znearLoc, Vanilla.zNear());
			GL30C.glUniform1f(zfarLoc, Vanilla.depthFar());
			GlStateManager._activeTexture(GL30C.GL_TEXTURE0);
			int borrowed = GL30C.glGetInteger(GL30C.GL_TEXTURE_BINDING_2D);
			// The value returned here is what restoreSampler needs to put unit 0's previous
			// sampler back.
			int borrowedSampler = GlState.pointSampler(0);
			try {
				GlStateManager._bindTexture(depthTexture);
				int previousArray = GL30C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
				GlStateManager._glBindVertexArray(vao);
				// Three vertices with no attribute buffers bound to the VAO, so the vertex shader
				// gets only the vertex index.
				GL30C.glDrawArrays(GL30C.GL_TRIANGLES, 0, 3);
				GlStateManager._glBindVertexArray(previousArray);
			} finally {
				GlStateManager._bindTexture(borrowed);
				GlState.restoreSampler(0, borrowedSampler);
			}
			// The accumulators are cleared only after the resolve, with draw buffers switched so
			// that clear indices 0 and 1 reach attachments 6 and 7.
			GL30C.glDrawBuffers(DRAW_ACCUMULATORS);
			GL30C.glClearBufferfv(GL30C.GL_COLOR, 0, ZERO);
			GL30C.glClearBufferfv(GL30C.GL_COLOR, 1, ZERO);
		} finally {
			GlStateManager._activeTexture(previousUnit);
			GlStateManager._viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
			state.restore();
		}
	}

	/**
	 * Bind the reduced framebuffer and viewport, and put the reduced linear-depth texture on the scene-depth unit
	 * in place of whatever was bound there.
	 */
	void enter() {
		outerFramebuffer = GL30C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING);
		GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, fbo);
		GlStateManager._viewport(0, 0, width, height);
		// Shaders that sample the scene-depth unit read the reduced linear depth until leave()
		// puts the borrowed texture back.
		int previousUnit = TextureUnits.activate(SceneDepth.TEXTURE_UNIT);
		borrowedSceneDepth = GL30C.glGetInteger(GL30C.GL_TEXTURE_BINDING_2D);
		GL30C.glBindTexture(GL30C.GL_TEXTURE_2D, linear);
		TextureUnits.restore(previousUnit);
	}

	/** Undo {@link #enter}: restore the scene-depth binding, the outer framebuffer and the viewport. */
	void leave() {
		int previousUnit = TextureUnits.activate(SceneDepth.TEXTURE_UNIT);
		GL30C.glBindTexture(GL30C.GL_TEXTURE_2D, borrowedSceneDepth);
		TextureUnits.restore(previousUnit);
		GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, outerFramebuffer);
		GlStateManager._viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
	}

	private boolean ensureCreated() {
		if (created) {
			return true;
		}
		if (failed) {
			return false;
		}
		try {
			// The fragment stage is the shared depth helpers followed by the downsample source,
			// both after one version directive.
			program = GlPrograms.link("absorbance_downsample",
					VERSION + GlPrograms.resource("gemrender", "shaders/water_split.vert"),
					VERSION + GlPrograms.resource("flywheel", "flywheel/internal/depth.glsl")
							+ GlPrograms.resource("gemrender", "shaders/absorbance_downsample.frag"));
			depthLoc = GL30C.glGetUniformLocation(program, "_gr_depth");
			factorLoc = GL30C.glGetUniformLocation(program, "_gr_factor");
			znearLoc = GL30C.glGetUniformLocation(program, "_gr_znear");
			zfarLoc = GL30C.glGetUniformLocation(program, "_gr_zfar");
			vao = GL30C.glGenVertexArrays();
			created = true;
			return true;
		} catch (RuntimeException | IOException e) {
			failed = true;
			GemRender.LOGGER.error("Reduced absorbance disabled: its downsample shader failed to build." +
					" Smoke and gas draw at full resolution.", e);
			return false;
		}
	}

	private void ensureSize(int newWidth, int newHeight) {
		if (width == newWidth && height == newHeight) {
			return;
		}
		// Width and height are stored before allocation because texture() reads them for the
		// storage size.
		width = newWidth;
		height = newHeight;
		// A nonzero fbo means an earlier allocation exists, so all four textures and the
		// framebuffer are deleted before being replaced.
		if (fbo != 0) {
			GL30C.glDeleteTextures(depth);
			GL30C.glDeleteTextures(linear);
			GL30C.glDeleteTextures(accumulate);
			GL30C.glDeleteTextures(emission);
			GL30C.glDeleteFramebuffers(fbo);
		}

		int previousTexture = GL30C.glGetInteger(GL30C.GL_TEXTURE_BINDING_2D);
		try {
			depth = texture(GL30C.GL_DEPTH_COMPONENT32F, GL30C.GL_DEPTH_COMPONENT);
			linear = texture(GL30C.GL_R32F, GL30C.GL_RED);
			accumulate = texture(GL30C.GL_RGBA16F, GL30C.GL_RGBA);
			emission = texture(GL30C.GL_RGBA16F, GL30C.GL_RGBA);
		} finally {
			GlStateManager._bindTexture(previousTexture);
		}

		// The caller's framebuffer binding is kept because attaching requires binding the new fbo.
		int previousFramebuffer = GL30C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING);
		fbo = GL30C.glGenFramebuffers();
		GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, fbo);
		GL32C.glFramebufferTexture(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, depth, 0);
		GL32C.glFramebufferTexture(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, linear, 0);
		GL32C.glFramebufferTexture(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT6, accumulate, 0);
		GL32C.glFramebufferTexture(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT7, emission, 0);
		GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, previousFramebuffer);
	}

	private int texture(int internal, int format) {
		int id = GL30C.glGenTextures();
		GlStateManager._bindTexture(id);
		// A null buffer allocates storage without uploading data, so contents stay undefined until
		// prepare draws or clears them.
		GL30C.glTexImage2D(GL30C.GL_TEXTURE_2D, 0, internal, width, height, 0, format, GL30C.GL_FLOAT, (ByteBuffer) null);
		// Nearest filtering and edge clamping keep each reduced texel from mixing with its
		// neighbours when sampled.
		GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_MIN_FILTER, GL30C.GL_NEAREST);
		GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_MAG_FILTER, GL30C.GL_NEAREST);
		GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_WRAP_S, GL30C.GL_CLAMP_TO_EDGE);
		GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_WRAP_T, GL30C.GL_CLAMP_TO_EDGE);
		return id;
	}
}
