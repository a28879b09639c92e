/*
 * Checks the notice that ShaderPackNotice posts when the Iris API reports a shader pack in use,
 * driving it with host ticks and reading the toast queue and the message list under
 * mc.f_91065_.m_93076_(). Each test starts with the pack off and both lists emptied. The pack flag
 * and the "colorwheel" entry in ModList are shared across tests, so they are put back after each
 * one.
 */
package com.wf.gemrender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ShaderPackNoticeTest {
	private Minecraft mc;

	@BeforeEach
	void start() {
		mc = Host.start(GemRender.class);
		IrisApi.getInstance().shaderPackInUse = false;
		// The first tick runs with the pack off and before the clear, so nothing it posts is
		// counted by the assertions.
		Host.tick();
		mc.toasts.toasts.clear();
		mc.f_91065_.m_93076_().messages.clear();
	}

	@AfterEach
	void packOff() {
		IrisApi.getInstance().shaderPackInUse = false;
		ModList.get().loaded.remove("colorwheel");
	}

	private List<SystemToast.SystemToastIds> toasts() {
		// Reduces the queued toasts to their ids, so order and count compare as one list.
		return mc.toasts.toasts.stream().map(t -> t.id).toList();
	}

	@Test
	void showsOnceAndRearmsWhenLeavingTheLevelOrTurningThePackOff() {
		IrisApi.getInstance().shaderPackInUse = true;
		Host.tick();
		// The first tick with the pack on queues exactly these two toasts, in this order, and one
		// gold message whose first sibling is yellow.
		assertEquals(List.of(SystemToast.SystemToastIds.UNSECURE_SERVER_WARNING,
				SystemToast.SystemToastIds.PERIODIC_NOTIFICATION), toasts());
		MutableComponent chat = (MutableComponent) mc.f_91065_.m_93076_().messages.get(0);
		assertEquals(ChatFormatting.GOLD, chat.style);
		assertEquals(ChatFormatting.YELLOW, ((MutableComponent) chat.siblings.get(0)).style);
		// A second tick with the pack still on must not post again.
		Host.tick();
		assertEquals(1, mc.f_91065_.m_93076_().messages.size());

		// Dropping the level and entering it again rearms the notice, so the next tick posts a
		// second message.
		mc.f_91073_ = null;
		Host.tick();
		Host.enterLevel();
		Host.tick();
		assertEquals(2, mc.f_91065_.m_93076_().messages.size());

		// Turning the pack off for one tick rearms it as well, giving a third message once it is
		// on again.
		IrisApi.getInstance().shaderPackInUse = false;
		Host.tick();
		IrisApi.getInstance().shaderPackInUse = true;
		Host.tick();
		assertEquals(3, mc.f_91065_.m_93076_().messages.size());
	}

	@Test
	void compatModShowsOnlyTheLightingToast() {
		// With "colorwheel" listed as loaded, only the first toast appears and no message is
		// posted.
		ModList.get().loaded.add("colorwheel");
		IrisApi.getInstance().shaderPackInUse = true;
		Host.tick();
		assertEquals(List.of(SystemToast.SystemToastIds.UNSECURE_SERVER_WARNING), toasts());
		assertTrue(mc.f_91065_.m_93076_().messages.isEmpty());
	}

	@Test
	void withoutTheIrisApiNothingHappens() throws Exception {
		// ShaderPackNotice loaded again where the Iris API is not on the class path
		ClassLoader hiding = new ClassLoader(getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Any class under net.irisshaders. fails to load here, as if the Iris API were
				// absent.
				if (name.startsWith("net.irisshaders.")) {
					throw new ClassNotFoundException(name);
				}
				// Other classes come from the parent. ShaderPackNotice is defined again from its
				// own class bytes so that its references to Iris resolve through this loader and
				// fail.
				if (!name.equals(ShaderPackNotice.class.getName())) {
					return super.loadClass(name, resolve);
				}
				try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
					byte[] bytes = in.readAllBytes();
					return defineClass(name, bytes, 0, bytes.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		};
		IrisApi.getInstance().shaderPackInUse = true;
		// The reloaded static tick(Minecraft, boolean) runs with the pack flag on. An exception
		// would surface from invoke and fail the test, so the call has to return normally and
		// queue no toast.
		hiding.loadClass(ShaderPackNotice.class.getName()).getMethod("tick", Minecraft.class, boolean.class)
				.invoke(null, mc, false);
		assertTrue(toasts().isEmpty());
	}
}
