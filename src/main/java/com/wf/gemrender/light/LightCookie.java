package com.wf.gemrender.light;

import net.minecraft.resources.ResourceLocation;

/**
 * A light cookie: a texture and the layer of it to use.
 */
public record LightCookie(ResourceLocation texture, int layer) {}
