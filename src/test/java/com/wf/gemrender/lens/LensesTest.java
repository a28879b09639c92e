/*
 * Drives the Lenses pass on the test host. Lenses are queued with submit, measure makes the next
 * frame record the fraction of pixels the pass changed, and the counters are parsed out of
 * report(). Whether a position lies in front of or behind the camera or the scene follows from the
 * host world's camera and floor.
 */
package com.wf.gemrender.lens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wf.gemrender.GemRender;

import host.Host;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LensesTest {
    private static final Lenses LENSES = Lenses.getInstance();

    @BeforeAll
    static void start() {
        Host.start(GemRender.class);
    }

    /** One frame with lenses at x 0.5, this y and these z; the fraction of pixels the pass changed. */
    private static float frame(double y, double... zs) {
        for (double z : zs) {
            LENSES.submit(0.5, y, z, 3f, 0.5f, 1.5f);
        }
        // measure has to precede the frame so that measured returns that frame's result.
        LENSES.measure();
        Host.frame();
        return LENSES.measured();
    }

    private static int reported(String name) {
        // Finds name=digits in the report text and fails if it is absent.
        Matcher m = Pattern.compile(name + "=(\\d+)").matcher(LENSES.report());
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    void bendsThePictureBehindLensesInFront() {
        assertTrue(frame(61.5, 8) > 0f);
        assertTrue(frame(61.5, 8, 14, 20) > 0f);
    }

    @Test
    void changesNothingBehindTheCameraOrBehindTheScene() {
        // At z -5 the lens is behind the camera, so nothing changes.
        assertEquals(0f, frame(61.5, -5));
        // Under the floor: the floor lies in front of the lens.
        assertEquals(0f, frame(55, 20));
    }

    @Test
    void reportsPassesAndPendingAndDropsBeyondMaxOrWithoutRadius() {
        int passes = reported("passes");
        int dropped = reported("dropped");
        // A zero and a negative first argument are both dropped. MAX + 1 valid lenses then fill
        // pending to MAX and drop one more, so dropped rises by 3.
        LENSES.submit(0.5, 61.5, 8, 0f, 0.5f, 0f);
        LENSES.submit(0.5, 61.5, 8, -1f, 0.5f, 0f);
        for (int i = 0; i <= Lenses.MAX; i++) {
            LENSES.submit(0.5, 61.5, 8, 1f, 0.5f, 0f);
        }
        assertEquals(Lenses.MAX, reported("pending"));
        assertEquals(dropped + 3, reported("dropped"));
        long before = System.nanoTime();
        // The frame draws all pending lenses in one pass, stamps the draw time and empties the
        // queue.
        Host.frame();
        assertTrue(LENSES.lastDrawNanos() >= before);
        assertTrue(LENSES.report().startsWith("lenses: ready"));
        assertEquals(passes + 1, reported("passes"));
        assertEquals(0, reported("pending"));
    }
}
