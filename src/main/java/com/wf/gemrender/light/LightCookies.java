package com.wf.gemrender.light;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Cookie textures by layer: each texture gets the next free layer the first time it is asked for.
 */
public final class LightCookies {
    private static final Map<ResourceLocation, LightCookie> COOKIES = new HashMap<>();

    private LightCookies() {}

    static synchronized LightCookie cookie(ResourceLocation texture) {
        // The layer is the count before adding: the first texture gets 0, the next 1. Asking again
        // returns the same layer.
        return COOKIES.computeIfAbsent(texture, t -> new LightCookie(t, COOKIES.size()));
    }
}
