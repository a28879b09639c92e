package com.wf.gemrender.light;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import net.minecraft.resources.ResourceLocation;

/**
 * Registry of light providers, plus the IR view and night-sky hooks the light pass reads.
 */
public final class Lights {
    public static final int MAX = 64;

    /** Registered providers, in registration order. */
    private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();

    /** How the IR view is shown. */
    public enum IrView { OFF, SPLIT, MERGED }

    /**
     * volatile so that a source set on one thread is seen by the reading thread. The defaults
     * report no IR view and a night-sky factor of 0.
     */
    private static volatile Supplier<IrView> irView = () -> IrView.OFF;
    private static volatile ToDoubleFunction<IrView> nightSky = view -> 0.0;

    @FunctionalInterface
    public interface Provider {
        void collect(LightSink sink, float partialTick);
    }

    private Lights() {}

    public static void register(Provider provider) {
        // Registering a provider twice adds it twice, and unregister removes only one copy. The
        // copy-on-write list lets collection iterate while providers change.
        PROVIDERS.add(provider);
    }

    public static void unregister(Provider provider) {
        PROVIDERS.remove(provider);
    }

    /** Whether lights are being shaded; see {@link LightShaders#standDown()}. */
    public static boolean shading() {
        return !LightShaders.standDown();
    }

    /** The light cookie for a texture; see {@link LightCookies}. */
    public static LightCookie cookie(ResourceLocation texture) {
        return LightCookies.cookie(texture);
    }

    /** Sets the source of the current IR view. */
    public static void irView(Supplier<IrView> source) {
        irView = source;
    }

    static IrView irView() {
        // A null source set through irView(Supplier) throws here.
        return irView.get();
    }

    /** Sets the function giving the night-sky factor for an IR view. */
    public static void nightSky(ToDoubleFunction<IrView> source) {
        nightSky = source;
    }

    static float nightSky(IrView view) {
        // The double is narrowed to a float.
        return (float) nightSky.applyAsDouble(view);
    }

    static List<Provider> providers() {
        return PROVIDERS;
    }
}
