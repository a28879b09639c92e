/*
 * Forwards the end of each client level render to the lens pass: at the AFTER_LEVEL stage it
 * passes the projection matrix, the pose stack's current matrix and the camera position to the
 * shared Lenses instance.
 */
package com.wf.gemrender.lens;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "gemrender", value = Dist.CLIENT)
public final class LensEvents {

    private LensEvents() {}

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            Lenses.getInstance().draw(event.getProjectionMatrix(), event.getPoseStack().m_85850_().m_252922_(),
                    event.getCamera().m_90583_());
        }
    }
}
