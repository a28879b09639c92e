// Stand-in for Minecraft 1.20.1's ShaderInstance: the position-colour core shader, with its matrices from RenderSystem.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL33C;

public class ShaderInstance {
    private final int program;

    ShaderInstance(String vertex, String fragment) {
        program = GL33C.glCreateProgram();
        for (String source : new String[] {vertex, fragment}) {
            int shader = GL33C.glCreateShader(source == vertex ? GL33C.GL_VERTEX_SHADER : GL33C.GL_FRAGMENT_SHADER);
            GL33C.glShaderSource(shader, source);
            GL33C.glCompileShader(shader);
            GL33C.glAttachShader(program, shader);
        }
        GL33C.glBindAttribLocation(program, 0, "Position");
        GL33C.glBindAttribLocation(program, 1, "Color");
        GL33C.glLinkProgram(program);
        if (GL33C.glGetProgrami(program, GL33C.GL_LINK_STATUS) == 0) {
            throw new IllegalStateException(GL33C.glGetProgramInfoLog(program));
        }
    }

    public void apply() {
        GL33C.glUseProgram(program);
        // Uploads RenderSystem's current matrices itself on every apply, unlike Minecraft, where
        // the caller sets the matrix uniforms before apply.
        GL33C.glUniformMatrix4fv(GL33C.glGetUniformLocation(program, "ModelViewMat"), false, RenderSystem.getModelViewMatrix().get(new float[16]));
        GL33C.glUniformMatrix4fv(GL33C.glGetUniformLocation(program, "ProjMat"), false, RenderSystem.getProjectionMatrix().get(new float[16]));
    }
}
