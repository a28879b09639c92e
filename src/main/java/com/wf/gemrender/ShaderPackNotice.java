/*
 * Shows a shader warning once while a shader pack is active, reaching the Iris API by reflection
 * so the mod loads without Iris. The static block resolves two method handles once, and tick,
 * called each client tick, polls them through packInUse. The shared shown flag limits the lighting
 * toast and the optional Colorwheel notices to one showing per stretch of shader use.
 */
package com.wf.gemrender;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;

public final class ShaderPackNotice {

	/**
	 * Null when the Iris API is absent; IN_USE is looked up after GET_INSTANCE, so a non-null
	 * IN_USE means both are set.
	 */
	private static final MethodHandle GET_INSTANCE;
	private static final MethodHandle IN_USE;
	private static final SystemToast.SystemToastIds LIGHTING = SystemToast.SystemToastIds.UNSECURE_SERVER_WARNING;
	private static final SystemToast.SystemToastIds COLORWHEEL = SystemToast.SystemToastIds.PERIODIC_NOTIFICATION;

	/**
	 * Set by tick once the notices have gone out, and cleared whenever the shader check fails.
	 */
	private static boolean shown;

	static {
		MethodHandle getInstance = null;
		MethodHandle inUse = null;
		// A missing class leaves both locals null, and a failed second lookup leaves only inUse
		// null.
		try {
			Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
			getInstance = MethodHandles.publicLookup().findStatic(
					api, "getInstance", MethodType.methodType(api));
			inUse = MethodHandles.publicLookup().findVirtual(
					api, "isShaderPackInUse", MethodType.methodType(boolean.class));
		} catch (ReflectiveOperationException | LinkageError ignored) {
		}
		GET_INSTANCE = getInstance;
		IN_USE = inUse;
	}

	private ShaderPackNotice() {
	}

	public static void tick(Minecraft minecraft, boolean compatInstalled) {
		// Without Iris there is nothing to poll, so the flag is left as it is.
		if (IN_USE == null) {
			return;
		}
		//Out of a world or with shaders off the notice is re-armed, so it shows again next time
		if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || !packInUse()) {
			shown = false;
			return;
		}
		if (shown) {
			return;
		}
		// Set before the toasts, so they fire once even while the pack stays on for many ticks.
		shown = true;
		toast(minecraft, LIGHTING, "GemRender: advanced lighting disabled",
				"Dynamic lights are off while shaders are on.");
		if (!compatInstalled) {
			showColorwheel(minecraft);
		}
	}

	public static boolean packInUse() {
		try {
			// Calls isShaderPackInUse on the getInstance result; any throw, such as a null handle
			// when called without Iris, yields false.
			return (boolean) IN_USE.invoke(GET_INSTANCE.invoke());
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static void toast(Minecraft minecraft, SystemToast.SystemToastIds id, String title, String body) {
		SystemToast.m_94869_(minecraft.m_91300_(), id, Component.m_237113_(title), Component.m_237113_(body));
	}

	private static void showColorwheel(Minecraft minecraft) {
		toast(minecraft, COLORWHEEL, "GemRender: install Colorwheel",
				"Shader packs turn instancing off without it: low performance.");

		Component chat = Component.m_237113_("[GemRender] ").m_130940_(ChatFormatting.GOLD)
				.m_7220_(Component.m_237113_("A shader pack is active but Colorwheel is not installed. Under a shader pack Flywheel turns instancing off, so every model is drawn on the CPU and performance will be low. Install Colorwheel (modrinth.com/mod/colorwheel) to keep it on.")
						.m_130940_(ChatFormatting.YELLOW));
		minecraft.f_91065_.m_93076_().m_93785_(chat);
		GemRender.LOGGER.warn("Shader pack in use without Colorwheel: Flywheel instancing is off, models draw on the CPU");
	}
}
