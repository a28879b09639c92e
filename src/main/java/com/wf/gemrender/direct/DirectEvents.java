/*
 * Drives direct rendering from Forge render stages, and reruns DirectReload after a Flywheel
 * client resource reload ends.
 */
package com.wf.gemrender.direct;

import dev.engine_room.flywheel.api.event.EndClientResourceReloadEvent;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "gemrender", value = Dist.CLIENT)
public final class DirectEvents {

	private DirectEvents() {
	}

	@SubscribeEvent
	public static void onRenderStage(RenderLevelStageEvent event) {
		// Opaque level batches are flushed after both the entity and block entity stages, while
		// the full flush of the level pass waits until after weather.
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES
				|| event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
			DirectRenderer.flushOpaque(DirectPass.LEVEL);
		} else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
			DirectRenderer.flush(DirectPass.LEVEL);
		}
	}

	//Reloads only after a resource reload that finished without error
	@SubscribeEvent
	public static void onEndClientResourceReload(EndClientResourceReloadEvent event) {
		if (event.error().isPresent()) {
			return;
		}
		DirectReload.run();
	}
}
