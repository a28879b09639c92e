/*
 * Exposes LevelRenderer's int field f_109477_ to other code through a generated Mixin accessor
 * getter.
 */
package com.wf.gemrender.mixin;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelRenderer.class)
public interface LevelRendererAccessor {
	@Accessor("f_109477_")
	int gemrender$getTicks();
}
