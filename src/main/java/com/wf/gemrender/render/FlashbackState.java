/*
 * Reports whether Flashback is exporting by resolving its static isExporting method once, by
 * reflection, at class load. A missing class or method, or any throw during the call, yields
 * false.
 */
package com.wf.gemrender.render;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public final class FlashbackState {
    private static final MethodHandle EXPORTING = handle();

    private FlashbackState() {
    }

    public static boolean exporting() {
        if (EXPORTING == null) {
            return false;
        }
        try {
            // The boolean cast must match the handle's type exactly, or invokeExact throws.
            return (boolean) EXPORTING.invokeExact();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static MethodHandle handle() {
        try {
            return MethodHandles.publicLookup().findStatic(
                    Class.forName("com.moulberry.flashback.Flashback"),
                    "isExporting",
                    MethodType.methodType(boolean.class));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }
}
