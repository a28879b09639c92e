package com.wf.gemrender.vendor.jgltf;

import java.io.IOException;

/** Lets buffers with an external uri be read through a resolver while a glTF is read. */
public final class GltfResourceHook {
    /**
     * Per thread, so readings on other threads keep their own resolver.
     */
    private static final ThreadLocal<Resolver> ACTIVE = new ThreadLocal<>();

    private GltfResourceHook() {}

    /** The bytes of the buffer a glTF names by uri. */
    public interface Resolver {
        byte[] read(String uri) throws IOException;
    }

    public interface Reading<T> {
        T read() throws IOException;
    }

    /** Runs {@code reading} with {@code resolver} active on this thread. */
    public static <T> T resolving(Resolver resolver, Reading<T> reading) throws IOException {
        // The outer resolver is put back in finally, so nested or failing readings restore it.
        Resolver previous = ACTIVE.get();
        ACTIVE.set(resolver);
        try {
            return reading.read();
        } finally {
            ACTIVE.set(previous);
        }
    }

    /**
     * null outside resolving on this thread.
     */
    public static Resolver active() {
        return ACTIVE.get();
    }
}
