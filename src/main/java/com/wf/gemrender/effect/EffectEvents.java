package com.wf.gemrender.effect;

import com.wf.gemrender.volume.Volumetrics;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus for the client only.
 */
@Mod.EventBusSubscriber(modid = "gemrender", value = Dist.CLIENT)
public final class EffectEvents {
    private EffectEvents() {}

    // Before Flywheel's frame, whose effect visuals then push their volume rows.
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Only START advances Effects, so its frame counter rises once per rendered frame;
        // tracked-effect expiry counts those frames.
        if (event.phase == TickEvent.Phase.START) Effects.beginFrame(event.renderTickTime);
    }

    // The frame's rows go up before the level's volumes draw; the grade goes on the drawn level.
    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) Volumetrics.getInstance().upload();
        // Separate checks, since this event fires once per stage.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL)
            SceneEffects.draw(event.getProjectionMatrix(), event.getPoseStack().m_85850_().m_252922_(),
                    event.getCamera().m_90583_());
    }
}
