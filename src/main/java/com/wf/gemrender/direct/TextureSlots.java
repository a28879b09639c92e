package com.wf.gemrender.direct;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

//Per-slot texture overrides; a slot is the texture a model's primitive names
public record TextureSlots(Map<ResourceLocation, ResourceLocation> overrides) {
	public static final TextureSlots NONE = new TextureSlots(Map.of());

	/**
	 * An unmapped slot returns itself, so NONE keeps every texture the model names.
	 */
	public ResourceLocation texture(ResourceLocation slot) {
		return overrides.getOrDefault(slot, slot);
	}
}
