/*
 * Draws ParticleBuffer's live particles from a client-side Forge event subscriber, at one stage of
 * each level render.
 */
package com.wf.gemrender.particle;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "gemrender", value = Dist.CLIENT)
public final class ParticleEvents {
	private ParticleEvents() {
	}

	@SubscribeEvent
	public static void onRenderLevelStage(RenderLevelStageEvent event) {
		// Only the stage after vanilla particles draws; every other stage of the same event is
		// ignored.
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
			ParticleBuffer.getInstance().draw(event.getPoseStack().m_85850_().m_252922_(), event.getCamera().m_90583_());
		}
	}
}
