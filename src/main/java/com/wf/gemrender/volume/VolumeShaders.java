/*
 * Rewrites Flywheel's common fragment shader so linearDepth comes from gemrender_effectViewDepth
 * when GEMRENDER_VOLUME_EFFECT is defined; other shader ids pass through unchanged.
 */
package com.wf.gemrender.volume;

import com.wf.gemrender.Ids;

import net.minecraft.resources.ResourceLocation;

/** Patches Flywheel's common fragment shader so volume effects can supply their own view depth. */
public final class VolumeShaders {
    private static final ResourceLocation COMMON = Ids.of("flywheel", "internal/common.frag");
    private static final String DEPTH = "float linearDepth = linear_depth();";

    private VolumeShaders() {
    }

    public static String patch(ResourceLocation id, String source) {
        if (!COMMON.equals(id)) {
            return source;
        }
        int first = source.indexOf(DEPTH);
        // Equal first and last indexes mean exactly one match; zero or several matches throw.
        if (first < 0 || first != source.lastIndexOf(DEPTH)) {
            throw new IllegalStateException("GemRender volumes: expected one Flywheel linear depth calculation");
        }
        // The #else branch restores the original line, so shaders without the define compute depth
        // unchanged.
        return source.replace(DEPTH, """
            #ifdef GEMRENDER_VOLUME_EFFECT
                float linearDepth = gemrender_effectViewDepth;
            #else
                float linearDepth = linear_depth();
            #endif
            """);
    }
}
