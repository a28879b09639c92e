/*
 * Renders a skinned glTF rig through GemRenderItemRenderer on the test host and compares screen
 * pixels before and after each draw. The model, its animation0 clip and a renderer registered
 * under test:thing are loaded once for all tests. Fake stands in for both the item appearance and
 * the direct-render guest, recording the passes and batches it receives and counting releases.
 * Tests that install a guest through DirectRenderer.guest set it back to null at the end, so later
 * tests draw without it.
 */
package com.wf.gemrender.direct;

import static net.minecraft.world.item.ItemDisplayContext.FIXED;
import static net.minecraft.world.item.ItemDisplayContext.GUI;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.wf.gemrender.GemRender;
import com.wf.gemrender.Ids;
import com.wf.gemrender.gltf.GemRenderGltfModel;
import com.wf.gemrender.gltf.GltfAnimation;
import com.wf.gemrender.gltf.blend.AnimationBlend;

import host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DirectTest {
	static GemRenderGltfModel model;
	static GltfAnimation clip;
	static GemRenderItemRenderer clipped;

	@BeforeAll
	static void load() throws Exception {
		Host.start(GemRender.class);
		//The quad on the bone
		model = GemRenderGltfModel.read(DirectTest.class.getResourceAsStream("/gltf/rig.gltf"), u -> null,
				rig -> rig.weigh(rig.node("body"), (x, y, z, js, ws) -> {
					// Every vertex of body is bound wholly to the single joint bone. The return
					// value is how many joint slots were filled, here one.
					js[0] = rig.node("bone");
					ws[0] = 1;
					return 1;
				}));
		clip = model.skeleton().animations().get("animation0");
		// register hands back the renderer, so drawsInEachPass can check that get finds the same
		// one by id.
		clipped = GemRenderItemRenderer.register(Ids.of("test", "thing"), GemRenderItemRenderer.of(model, clip));
	}

	static int[] frame() {
		// Draws one host frame and reads back its pixels.
		Host.frame();
		return Host.pixels();
	}

	//Pixels with the item 3 blocks ahead, the level's a frame later
	static int[] draw(GemRenderItemRenderer renderer, ItemDisplayContext context) {
		Host.frame();
		var pose = new PoseStack();
		pose.m_85850_().m_252922_().rotateX(0.349f).rotateY(3.1416f).translate(-0.5f, -1, 2.5f);
		renderer.m_108829_(null, context, pose, null, 0xF000F0, 0xA0000);
		// GUI and hand contexts read the pixels straight away, without another frame.
		return context == FIXED ? frame() : Host.pixels();
	}

	/**
	 * blend always adds the clip at seconds with weight and reports true. flush records each pass
	 * and its batches in call order, and release counts calls.
	 */
	static class Fake implements ItemAppearance, DirectGuest {
		GemRenderGltfModel shown = model;
		float seconds, weight = 1;
		int tint = -1, released;
		boolean active = true, shadow;
		List<DirectPass> passes = new ArrayList<>();
		List<Batch> batches = new ArrayList<>();

		public GemRenderGltfModel model(ItemStack s, ItemDisplayContext c) { return shown; }
		public int tint(ItemStack s, ItemDisplayContext c) { return tint; }
		public boolean active() { return active; }
		public boolean shadowPass() { return shadow; }
		public void release() { released++; }

		public boolean blend(ItemStack s, ItemDisplayContext c, float p, AnimationBlend out) {
			out.add(clip, seconds, weight);
			return true;
		}

		public void flush(DirectPass pass, List<? extends Batch> given) {
			passes.add(pass);
			batches.addAll(given);
		}
	}

	@Test
	void drawsInEachPass() {
		assertEquals(clipped, GemRenderItemRenderer.get(Ids.of("test", "thing")));
		int[] blank = frame();
		for (var context : List.of(GUI, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, FIXED)) {
			// Each context must change the picture relative to an empty frame.
			assertFalse(Arrays.equals(blank, draw(clipped, context)));
		}
	}

	//The game's GUI: ortho 1000..3000, everything moved back 2000 through the model-view, the item at a slot's z
	@Test
	void guiDrawsThroughTheModelView() {
		int[] blank = frame();
		RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, Host.WIDTH, Host.HEIGHT, 0, 1000, 3000));
		RenderSystem.getModelViewStack().m_85836_();
		RenderSystem.getModelViewStack().m_85850_().m_252922_().translation(0, 0, -2000);
		RenderSystem.applyModelViewMatrix();
		var pose = new PoseStack();
		// The ortho projection has y growing downward, so y is scaled by -16 to keep the model
		// upright.
		pose.m_85850_().m_252922_().translate(160, 120, 150).scale(16, -16, 16);
		clipped.m_108829_(null, GUI, pose, null, 0xF000F0, 0xA0000);
		RenderSystem.getModelViewStack().m_85849_();
		RenderSystem.applyModelViewMatrix();
		assertFalse(Arrays.equals(blank, Host.pixels()));
	}

	@Test
	void posesAndTints() {
		int[] early = draw(clipped, FIXED);
		// After 15 more frames the clip has moved on, so the FIXED picture differs from the early
		// one.
		Host.frames(15);
		assertFalse(Arrays.equals(early, draw(clipped, FIXED)));
		var look = new Fake();
		var blended = new GemRenderItemRenderer(look);
		int[] quarter = draw(blended, GUI);
		look.seconds = 0.75f;
		// Moving the blend time from 0 to 0.75 seconds changes the pose. Setting an opaque red
		// tint then changes the colour.
		int[] later = draw(blended, GUI);
		assertFalse(Arrays.equals(quarter, later));
		look.tint = 0xFFFF0000;
		assertFalse(Arrays.equals(later, draw(blended, GUI)));
		// animates is true while the blend adds the clip with weight 1 and false once the weight
		// is 0.
		assertEquals(true, blended.animates(null, GUI));
		look.weight = 0;
		assertEquals(false, blended.animates(null, GUI));
		assertEquals(model, blended.identity(null, GUI));
		look.shown = null;
		// With model returning null, two renderers over the same look still report equal
		// identities.
		assertEquals(blended.identity(null, GUI), new GemRenderItemRenderer(look).identity(null, GUI));
	}

	@Test
	void guestTakesBatches() {
		var guest = new Fake();
		DirectRenderer.guest(guest);
		int[] blank = frame();
		// With a guest installed, the draw leaves the screen unchanged and hands its geometry over
		// as batches, each giving material, texture and instance count.
		assertArrayEquals(blank, draw(clipped, GUI));
		var quad = guest.batches.get(0);
		assertEquals("CUTOUT test:textures/thing.png 1", quad.material() + " " + quad.texture() + " " + quad.instances());
		quad.draw();
		assertFalse(Arrays.equals(blank, Host.pixels()));
		//The untextured part over it draws the shipped white placeholder, not the missing texture
		assertEquals(Ids.of("gemrender", "textures/blank.png"), guest.batches.get(1).texture());
		guest.batches.get(1).draw();
		// Looks for a grey pixel, one whose red is above 50 and equals its green.
		assertTrue(Arrays.stream(Host.pixels()).anyMatch(c -> (c >> 16 & 255) > 50 && (c >> 16 & 255) == (c >> 8 & 255)));
		guest.shadow = true;
		draw(clipped, GUI);
		DirectRenderer.flush(DirectPass.SHADOW);
		// The GUI pass comes from the draw and the SHADOW pass from the explicit flush, in that
		// order.
		assertEquals(List.of(DirectPass.GUI, DirectPass.SHADOW), guest.passes);
		DirectRenderer.guest(null);
	}

	@Test
	void reloadRebuilds() {
		var guest = new Fake();
		guest.active = false;
		DirectRenderer.guest(guest);
		var item = new GemRenderItemRenderer(guest);
		int[] drawn = draw(item, FIXED);
		int program = DirectRenderer.program;
		// A reload that fails with an error keeps the linked program and does not release the
		// guest.
		Host.reload(new Error());
		assertEquals(List.of(program, 0), List.of(DirectRenderer.program, guest.released));
		// A successful reload clears the program and the MESHES cache and releases the guest once.
		// The next draw rebuilds them and gives identical pixels.
		Host.reload(null);
		assertEquals(List.of(0, 0, 1), List.of(DirectRenderer.program, DirectRenderer.MESHES.size(), guest.released));
		assertArrayEquals(drawn, draw(item, FIXED));
		DirectRenderer.guest(null);
	}
}
