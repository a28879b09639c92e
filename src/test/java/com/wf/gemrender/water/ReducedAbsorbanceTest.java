package com.wf.gemrender.water;

import static org.junit.jupiter.api.Assertions.*;

import com.wf.gemrender.GemRender;
import com.wf.gemrender.render.Vanilla;
import com.wf.gemrender.volume.SceneDepth;

import host.Host;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL30C;

class ReducedAbsorbanceTest {

    @Test
    void resolvesLinearDepthAndLendsItsTarget() {
        Host.start(GemRender.class);
        Host.frame();
        int main = Vanilla.fboOf(Vanilla.mainTarget()), scene = Vanilla.depthTextureId(Vanilla.mainTarget());
        float[] depth = new float[320 * 240], linear = new float[160 * 120], acc = new float[160 * 120 * 4];
        read(scene, GL30C.GL_DEPTH_COMPONENT, depth);
        ReducedAbsorbance absorbance = new ReducedAbsorbance();
        assertTrue(absorbance.enabled());
        absorbance.prepare(scene, 2);
        int before = unitTen();
        absorbance.enter();
        assertNotEquals(main, GL30C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING));
        assertEquals(absorbance.linearTexture(), unitTen());
        GL30C.glDrawBuffers(new int[] {GL30C.GL_COLOR_ATTACHMENT6, GL30C.GL_COLOR_ATTACHMENT7});
        GL30C.glClearColor(1, 1, 1, 1);
        GL30C.glClear(GL30C.GL_COLOR_BUFFER_BIT);
        absorbance.leave();
        assertEquals(main, GL30C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING));
        assertEquals(before, unitTen());
        absorbance.prepare(scene, 2);
        read(absorbance.linearTexture(), GL30C.GL_RED, linear);
        float near = Vanilla.zNear(), far = Vanilla.depthFar();
        for (int i = 0; i < linear.length; i++) {
            int at = i / 160 * 640 + i % 160 * 2;
            float d = 2 * Math.min(Math.min(depth[at], depth[at + 1]), Math.min(depth[at + 320], depth[at + 321])) - 1;
            float want = 2 * near * far / (far + near - d * (far - near));
            assertEquals(want, linear[i], want * 1e-3F);
        }
        for (int texture : new int[] {absorbance.accumulateTexture(), absorbance.emissionTexture()}) {
            read(texture, GL30C.GL_RGBA, acc);
            assertArrayEquals(new float[acc.length], acc);
        }
    }

    private static int unitTen() {
        GL30C.glActiveTexture(GL30C.GL_TEXTURE0 + SceneDepth.TEXTURE_UNIT);
        int bound = GL30C.glGetInteger(GL30C.GL_TEXTURE_BINDING_2D);
        GL30C.glActiveTexture(GL30C.GL_TEXTURE0);
        return bound;
    }

    private static void read(int texture, int format, float[] into) {
        GL30C.glBindTexture(GL30C.GL_TEXTURE_2D, texture);
        GL30C.glGetTexImage(GL30C.GL_TEXTURE_2D, 0, format, GL30C.GL_FLOAT, into);
    }
}
