/*
 * A Forge client event subscriber. At AFTER_SKY it collects lights for the camera's m_90583_ value
 * and the partial tick, then calls IrTarget.afterSky. At AFTER_PARTICLES it draws them with the
 * pose and projection matrices. At the end of each render tick it calls IrTarget.end.
 */
package com.wf.gemrender.light;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "gemrender", value = Dist.CLIENT)
public final class LightEvents {
    private LightEvents() {}

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            LightFrame.collect(event.getCamera().m_90583_(), event.getPartialTick());
            IrTarget.afterSky();
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            LightFrame.draw(event.getPoseStack().m_85850_().m_252922_(), event.getProjectionMatrix());
        }
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            IrTarget.end();
        }
    }
}
