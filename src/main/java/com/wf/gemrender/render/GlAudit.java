package com.wf.gemrender.render;

import com.wf.gemrender.GemRender;

import java.util.ArrayList;
import java.util.List;

/** Checks that a pass leaves the GL state as it found it, but for what it names. */
public final class GlAudit {
    private GlAudit() {
    }

    public static Scope open(String name) {
        return new Scope(name);
    }

    public static final class Scope implements AutoCloseable {
        private final String name;
        /**
         * Captured deep, so the texture and sampler of every unit are compared as well.
         */
        private final int[] before = new int[PassState.size()];
        private final boolean[] allowed = new boolean[PassState.size()];

        private Scope(String name) {
            this.name = name;
            // The pass runs between open and close.
            PassState.capture(before, true);
        }

        /** Texture units whose texture and sampler the pass may leave changed. */
        public Scope changes(int... units) {
            for (int unit : units) {
                // Each unit has two entries from UNIT_BASE. A unit must be below PassState.UNITS.
                allowed[PassState.UNIT_BASE + unit * 2] = true;
                allowed[PassState.UNIT_BASE + unit * 2 + 1] = true;
            }
            return this;
        }

        /** Logs every other part of the state that differs from when the scope opened. */
        @Override
        public void close() {
            int[] after = new int[before.length];
            PassState.capture(after, true);
            List<String> changed = new ArrayList<>();
            for (int i = 0; i < before.length; i++) {
                // Differences are only logged. Nothing is restored.
                if (before[i] != after[i] && !allowed[i]) {
                    changed.add(PassState.name(i) + " " + before[i] + " -> " + after[i]);
                }
            }
            if (!changed.isEmpty()) {
                GemRender.LOGGER.warn("GL state left changed by {}: {}", name, changed);
            }
        }
    }
}
