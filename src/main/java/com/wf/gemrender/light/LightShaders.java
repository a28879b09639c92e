package com.wf.gemrender.light;

import com.wf.gemrender.ShaderPackNotice;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL31C;

/**
 * The light slots: a uniform block the light shaders declare, bound at {@link #BINDING}.
 */
public final class LightShaders {
    /**
     * bindProgram and upload must use the same binding point.
     */
    static final int BINDING = 6;

    /** Floats a slot takes: position+range, colour, direction+cosOuter, up+cosInner, spot ir shadow cookie. */
    static final int SLOT = 20;

    /**
     * 0 until the first upload creates the buffer.
     */
    static int buffer;

    private LightShaders() {}

    /** True while a shader pack is in use: the pack lights the scene, so the light pass stands down. */
    public static boolean standDown() {
        return ShaderPackNotice.packInUse();
    }

    /** Binds the light slots to {@code program} when it declares them. */
    public static void bindProgram(int program) {
        // Programs that do not declare the block get GL_INVALID_INDEX and are left as they are.
        int block = GL31C.glGetUniformBlockIndex(program, "_grl_Lights");
        if (block != GL31C.GL_INVALID_INDEX) {
            GL31C.glUniformBlockBinding(program, block, BINDING);
        }
    }

    /** GLSL declaring the light slots; the count follows the {@link Lights#MAX} slots. */
    public static String include() {
        // Under std140 each GrlLight is five vec4s, which is SLOT floats. _grl_count follows the
        // array, where LightFrame writes it.
        return "struct GrlLight { vec4 position; vec4 color; vec4 direction; vec4 up; vec4 flags; };\n"
                + "layout(std140) uniform _grl_Lights { GrlLight _grl_lights[" + Lights.MAX + "]; int _grl_count; };\n";
    }

    /** Uploads the slots and binds them at {@link #BINDING}. */
    static void upload(FloatBuffer slots) {
        if (buffer == 0) {
            buffer = GL31C.glGenBuffers();
        }
        GL31C.glBindBufferBase(GL31C.GL_UNIFORM_BUFFER, BINDING, buffer);
        // The whole buffer is re-specified on every upload. STREAM_DRAW suits data rewritten each
        // frame.
        GL31C.glBufferData(GL31C.GL_UNIFORM_BUFFER, slots, GL31C.GL_STREAM_DRAW);
    }
}
