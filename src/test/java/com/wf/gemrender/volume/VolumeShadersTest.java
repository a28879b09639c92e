package com.wf.gemrender.volume;

import static org.junit.jupiter.api.Assertions.*;

import com.wf.gemrender.Ids;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class VolumeShadersTest {

    @Test
    void patchesFlywheelsOneLinearDepthLine() {
        ResourceLocation common = Ids.of("flywheel", "internal/common.frag");
        String source = "a\nfloat linearDepth = linear_depth();\nb";
        String patched = VolumeShaders.patch(common, source);
        assertTrue(patched.startsWith("a\n#ifdef GEMRENDER_VOLUME_EFFECT\n") && patched.endsWith("#endif\n\nb"));
        assertTrue(patched.contains("float linearDepth = gemrender_effectViewDepth;"));
        assertSame(source, VolumeShaders.patch(Ids.of("flywheel", "internal/indirect.frag"), source));
        assertThrows(IllegalStateException.class, () -> VolumeShaders.patch(common, "b"));
        assertThrows(IllegalStateException.class, () -> VolumeShaders.patch(common, source + source));
    }
}
