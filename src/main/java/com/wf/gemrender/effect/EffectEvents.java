package com.wf.gemrender.effect;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "gemrender", value = Dist.CLIENT)
public final class EffectEvents {
    private EffectEvents() {}
}
