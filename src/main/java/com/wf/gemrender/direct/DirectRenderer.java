/*
 * Turns each submitted model into one Draw per primitive, sharing one palette posed from a clip
 * time or a blend. The draws are queued per pass. Flushing removes the matching draws and hands
 * them to an active guest, or draws each one with the linked skinning program. GUI and hand draws
 * are flushed as soon as they are queued. The program and the uploaded meshes are made lazily on
 * the first draw that needs them and live in static state, which DirectReload deletes so that they
 * are built again.
 */
package com.wf.gemrender.direct;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.wf.gemrender.Ids;
import com.wf.gemrender.gltf.GemRenderGltfModel;
import com.wf.gemrender.gltf.GemRenderGltfModel.Primitive;
import com.wf.gemrender.gltf.GltfAnimation;
import com.wf.gemrender.gltf.blend.AnimationBlend;
import com.wf.gemrender.render.GlPrograms;
import com.wf.gemrender.render.PassState;
import com.wf.gemrender.texture.VariantUv;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL33C;

//Poses submitted models through their palettes and draws them per pass with the skinning shader, or hands the batches to a guest
public final class DirectRenderer {
	private static final ResourceLocation BLANK = Ids.of("gemrender", "textures/blank.png");
	/**
	 * Draws wait here per pass until a flush removes them; a pass nobody flushes keeps growing.
	 */
	private static final Map<DirectPass, List<Draw>> QUEUED = new EnumMap<>(DirectPass.class);
	//Per primitive: vertex array, index count, vertex buffer, index buffer
	static final Map<Primitive, int[]> MESHES = new IdentityHashMap<>();
	/**
	 * 0 means not linked yet; the first Draw.draw links it.
	 */
	static int program;
	/**
	 * While set and active, it receives flushed batches instead of the GL drawing below.
	 */
	@Nullable
	static DirectGuest guest;

	private DirectRenderer() {
	}

	public static void guest(@Nullable DirectGuest guest) {
		DirectRenderer.guest = guest;
	}

	public static void submit(GemRenderGltfModel model, @Nullable GltfAnimation clip, float seconds, Matrix4f matrix,
			int light, int overlay, int tint, DirectPass pass, VariantUv variant, TextureSlots slots) {
		queue(model, model.skeleton().pose(clip, seconds), matrix, light, overlay, tint, pass, variant, slots);
	}

	public static void submit(GemRenderGltfModel model, AnimationBlend blend, Matrix4f matrix, int light, int overlay,
			int tint, DirectPass pass, VariantUv variant, TextureSlots slots) {
		queue(model, model.skeleton().pose(blend), matrix, light, overlay, tint, pass, variant, slots);
	}

	private static void queue(GemRenderGltfModel model, float[] palette, Matrix4f matrix, int light, int overlay,
			int tint, DirectPass pass, VariantUv variant, TextureSlots slots) {
		// A guest in its shadow pass sends every submission to SHADOW, whatever pass the caller
		// asked for.
		if (guest != null && guest.active() && guest.shadowPass()) {
			pass = DirectPass.SHADOW;
		}
		for (Primitive p : model.primitives()) {
			// The texture is the primitive's own, or BLANK when it names none, then replaced by
			// any override in the slots. The matrix is copied, so later changes by the caller do
			// not move queued draws. All primitives of one submission share the same palette
			// array.
			QUEUED.computeIfAbsent(pass, k -> new ArrayList<>()).add(new Draw(p, slots.texture(p.texture() == null
					? BLANK : p.texture()), palette, new Matrix4f(matrix), light, overlay, tint, variant));
		}
		//GUI and hand items have no level stage: they are drawn at once
		if (pass == DirectPass.GUI || pass == DirectPass.HAND) {
			flush(pass);
		}
	}

	public static void flushOpaque(DirectPass pass) {
		flush(pass, true);
	}

	public static void flush(DirectPass pass) {
		flush(pass, false);
	}

	/**
	 * In opaque mode, translucent draws stay queued for a later full flush, while the others go
	 * out in queue order. removeIf uses batches.add, which always returns true, to both collect
	 * and remove. A pass with nothing queued reads an empty default list and returns early.
	 */
	private static void flush(DirectPass pass, boolean opaque) {
		List<Draw> batches = new ArrayList<>();
		QUEUED.getOrDefault(pass, new ArrayList<>()).removeIf(d -> (!opaque || d.material() != DirectMaterial.TRANSLUCENT) && batches.add(d));
		if (batches.isEmpty()) {
			return;
		}
		if (guest != null && guest.active()) {
			guest.flush(pass, batches);
		} else {
			batches.forEach(Draw::draw);
		}
	}

	/**
	 * Interleaves 16 floats per vertex at a 64-byte stride: position at 0, normal at 3, uv at 6,
	 * joints at 8 and weights at 12, each at attribute location a. For example, vertex 2's uv
	 * starts at float 2 * 16 + 6 = 38. Each source array must hold count times its size, or
	 * arraycopy throws.
	 */
	private static int[] upload(Primitive p) {
		float[][] parts = {p.positions(), p.normals(), p.uvs(), p.joints(), p.weights()};
		int[] sizes = {3, 3, 2, 4, 4};
		int count = p.positions().length / 3;
		float[] vertices = new float[count * 16];
		int vao = GL33C.glGenVertexArrays(), vbo = GL33C.glGenBuffers(), ebo = GL33C.glGenBuffers();
		GlStateManager._glBindVertexArray(vao);
		GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
		// at adds up the sizes to give offsets 0, 3, 6, 8 and 12; the pointer is set while vbo is
		// bound, so it refers to that buffer.
		for (int a = 0, at = 0; a < 5; at += sizes[a++]) {
			for (int v = 0; v < count; v++) {
				System.arraycopy(parts[a], v * sizes[a], vertices, v * 16 + at, sizes[a]);
			}
			GL33C.glEnableVertexAttribArray(a);
			GL33C.glVertexAttribPointer(a, sizes[a], GL33C.GL_FLOAT, false, 64, at * 4L);
		}
		GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, vertices, GL33C.GL_STATIC_DRAW);
		GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, ebo);
		GL33C.glBufferData(GL33C.GL_ELEMENT_ARRAY_BUFFER, p.indices(), GL33C.GL_STATIC_DRAW);
		// Stored in the layout MESHES documents, which DirectReload reads when it deletes.
		return new int[] {vao, p.indices().length, vbo, ebo};
	}

	private static int uniform(String name) {
		return GL33C.glGetUniformLocation(program, name);
	}

	private record Draw(Primitive primitive, ResourceLocation texture, float[] palette, Matrix4f matrix, int light,
			int overlay, int tint, VariantUv variant) implements DirectGuest.Batch {
		public DirectMaterial material() {
			return primitive.material();
		}

		public int instances() {
			return 1;
		}

		/**
		 * Everything this changes in GL state is bracketed by save and restore, so the caller's
		 * state comes back after each draw.
		 */
		public void draw() {
			PassState state = new PassState();
			state.save();
			if (program == 0) {
				try {
					// Linking needs a live GL context, so it waits for the first draw; a missing
					// shader resource surfaces as UncheckedIOException.
					program = GlPrograms.link("gemrender:direct", GlPrograms.resource("gemrender", "shaders/direct.vert"),
							GlPrograms.resource("gemrender", "shaders/direct.frag"));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
			// Each Primitive, by identity, is uploaded once and reused by later draws.
			int[] mesh = MESHES.computeIfAbsent(primitive, DirectRenderer::upload);
			GlStateManager._glUseProgram(program);
			// Projection and model-view are read when the draw is flushed, not when it was
			// submitted.
			GL33C.glUniformMatrix4fv(uniform("transform"), false, new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix()).mul(matrix).get(new float[16]));
			GL33C.glUniformMatrix4fv(uniform("palette"), false, palette);
			GL33C.glUniform4f(uniform("window"), variant.u0(), variant.v0(), variant.u1(), variant.v1());
			// The ARGB tint becomes RGBA: 0x80FF0000 gives 1, 0, 0 and 128/255 ≈ 0.502.
			GL33C.glUniform4f(uniform("tint"), (tint >> 16 & 255) / 255f, (tint >> 8 & 255) / 255f, (tint & 255) / 255f, (tint >>> 24) / 255f);
			//Block and sky light, and the hurt flash of the overlay
			GL33C.glUniform3f(uniform("light"), (light & 0xFFFF) / 240f, (light >>> 16) / 240f, overlay >>> 16 < 8 ? 1 : 0);
			// Only CUTOUT gets a 0.5 alpha cutoff; the other materials get 0.
			GL33C.glUniform1f(uniform("cutoff"), material() == DirectMaterial.CUTOUT ? 0.5f : 0);
			GlStateManager._activeTexture(GL33C.GL_TEXTURE0);
			GlStateManager._bindTexture(Minecraft.m_91087_().m_91097_().m_118506_(texture).m_117963_());
			boolean translucent = material() == DirectMaterial.TRANSLUCENT;
			if (translucent) {
				GlStateManager._enableBlend();
				GlStateManager._blendFuncSeparate(GL33C.GL_SRC_ALPHA, GL33C.GL_ONE_MINUS_SRC_ALPHA, GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA);
			} else {
				GlStateManager._disableBlend();
			}
			// Translucent draws test depth but do not write it; faces are never culled.
			GlStateManager._depthMask(!translucent);
			GlStateManager._enableDepthTest();
			GlStateManager._depthFunc(GL33C.GL_LEQUAL);
			GlStateManager._disableCull();
			GlStateManager._glBindVertexArray(mesh[0]);
			GL33C.glDrawElements(GL33C.GL_TRIANGLES, mesh[1], GL33C.GL_UNSIGNED_INT, 0L);
			state.restore();
		}
	}
}
