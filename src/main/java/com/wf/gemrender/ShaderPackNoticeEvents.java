/*
 * Polls the shader notice at the end of every client tick, passing whether a shader compat mod is
 * loaded so the Colorwheel advice is given only without one.
 */
package com.wf.gemrender;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "gemrender", value = Dist.CLIENT)
public final class ShaderPackNoticeEvents {

	private ShaderPackNoticeEvents() {
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Only the END phase, so the check runs once per tick rather than twice.
		if (event.phase == TickEvent.Phase.END) {
			ShaderPackNotice.tick(Minecraft.m_91087_(), compatInstalled());
		}
	}

	//Either mod counts as the shader compat, so the Colorwheel notice is skipped
	private static boolean compatInstalled() {
		return ModList.get().isLoaded("colorwheel") || ModList.get().isLoaded("irisflw");
	}
}
