package com.wf.gemrender.light;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3fc;

/**
 * Receives the lights a {@link Lights.Provider} collects.
 */
public interface LightSink {
    /** A point light that is not infrared. */
    default void point(double x, double y, double z, float range, int rgb, float intensity, boolean shadow) {
        // Forwards with ir = false.
        point(x, y, z, range, rgb, intensity, shadow, false);
    }

    /** A point light; {@code ir} marks an infrared light. */
    void point(double x, double y, double z, float range, int rgb, float intensity, boolean shadow, boolean ir);

    /** A point light with a softness, which is ignored by default. */
    default void point(
            double x,
            double y,
            double z,
            float range,
            int rgb,
            float intensity,
            boolean shadow,
            boolean ir,
            float softness) {
        // softness is dropped here; a sink that needs it overrides this form. Each overload ends
        // in one of the two abstract methods.
        point(x, y, z, range, rgb, intensity, shadow, ir);
    }

    /** A spotlight cast through {@code cookie} that is not infrared. */
    default void spot(
            double x,
            double y,
            double z,
            Vector3fc direction,
            Vector3fc up,
            float range,
            float innerDegrees,
            float outerDegrees,
            int rgb,
            float intensity,
            @Nullable LightCookie cookie,
            boolean shadow) {
        // Forwards with ir = false.
        spot(x, y, z, direction, up, range, innerDegrees, outerDegrees, rgb, intensity, cookie, shadow, false);
    }

    /** A spotlight cast through {@code cookie}; {@code ir} marks an infrared light. */
    void spot(
            double x,
            double y,
            double z,
            Vector3fc direction,
            Vector3fc up,
            float range,
            float innerDegrees,
            float outerDegrees,
            int rgb,
            float intensity,
            @Nullable LightCookie cookie,
            boolean shadow,
            boolean ir);

    /** A spotlight with a softness, which is ignored by default. */
    default void spot(
            double x,
            double y,
            double z,
            Vector3fc direction,
            Vector3fc up,
            float range,
            float innerDegrees,
            float outerDegrees,
            int rgb,
            float intensity,
            @Nullable LightCookie cookie,
            boolean shadow,
            boolean ir,
            float softness) {
        // softness is dropped here; overriding this form is the only way to receive it.
        spot(x, y, z, direction, up, range, innerDegrees, outerDegrees, rgb, intensity, cookie, shadow, ir);
    }
}
