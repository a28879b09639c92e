/*
 * Checks that RenderThread.later runs a task at once on the thread that started the host, but
 * holds one from any other thread until the next host frame, and that FlashbackState reports no
 * export.
 */
package com.wf.gemrender.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.wf.gemrender.GemRender;

import host.Host;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RenderThreadTest {

    @Test
    void runsAtOnceOnTheRenderThreadAndQueuesFromAnother() throws InterruptedException {
        Host.start(GemRender.class);
        AtomicInteger runs = new AtomicInteger();
        RenderThread.later(runs::incrementAndGet);
        assertEquals(1, runs.get());
        Thread other = new Thread(() -> RenderThread.later(runs::incrementAndGet));
        other.start();
        other.join();
        // Joined, yet still not run.
        assertEquals(1, runs.get());
        Host.frame();
        assertEquals(2, runs.get());
    }

    @Test
    void notExportingWithoutFlashback() {
        assertFalse(FlashbackState.exporting());
    }
}
