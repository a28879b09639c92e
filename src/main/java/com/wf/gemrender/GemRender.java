package com.wf.gemrender;

import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The class Forge constructs; the packages join the game through their @Mod.EventBusSubscriber classes. */
@Mod(GemRender.MOD_ID)
public final class GemRender {
	/**
	 * Must match the modid LightEvents subscribes under, "gemrender".
	 */
	public static final String MOD_ID = "gemrender";
	public static final Logger LOGGER = LoggerFactory.getLogger("GemRender");

	/**
	 * Forge constructs this; it only logs.
	 */
	public GemRender() {
		LOGGER.info("GemRender loaded");
	}
}
