package com.wf.gemrender.light;

import com.wf.gemrender.render.GlPrograms;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Sources of the light shaders, under {@code assets/gemrender/shaders/}.
 */
public final class LightShadows {
    private LightShadows() {}

    /** The text of a light shader source; fails unchecked when it cannot be read. */
    static String source(String name) {
        try {
            // A missing or unreadable file fails unchecked.
            return GlPrograms.resource("gemrender", "shaders/" + name);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
