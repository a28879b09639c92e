/*
 * Checks that VolumeShaders.patch puts the depth line of Flywheel's common fragment shader behind
 * a GEMRENDER guard, hands other shaders' source back as the same string, and throws when the line
 * appears zero or two times.
 */
package com.wf.gemrender.volume;

import static org.junit.jupiter.api.Assertions.*;

import com.wf.gemrender.Ids;

import org.junit.jupiter.api.Test;

class VolumeShadersTest {

    @Test
    void patchesTheOneDepthLine() {
        var common = Ids.of("flywheel", "internal/common.frag");
        String line = "float linearDepth = linear_depth();";
        assertTrue(VolumeShaders.patch(common, line).startsWith("#ifdef GEMRENDER"));
        assertSame(line, VolumeShaders.patch(Ids.of("a", "b"), line));
        assertThrows(IllegalStateException.class, () -> VolumeShaders.patch(common, ""));
        assertThrows(IllegalStateException.class, () -> VolumeShaders.patch(common, line + line));
    }
}
