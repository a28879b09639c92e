// Stand-in for Minecraft 1.20.1's BufferUploader: uploads a finished buffer and draws it with the current shader.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL33C;

public final class BufferUploader {
    private static int vao;
    private static int vbo;

    private BufferUploader() {
    }

    /** drawWithShader */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        if (vao == 0) {
            vao = GL33C.glGenVertexArrays();
            vbo = GL33C.glGenBuffers();
            GL33C.glBindVertexArray(vao);
            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
            GL33C.glEnableVertexAttribArray(0);
            // The layout is fixed to position, then normalised colour bytes, whatever format the
            // buffer was begun with; Minecraft's takes it from that format.
            GL33C.glVertexAttribPointer(0, 3, GL33C.GL_FLOAT, false, BufferBuilder.STRIDE, 0);
            GL33C.glEnableVertexAttribArray(1);
            GL33C.glVertexAttribPointer(1, 4, GL33C.GL_UNSIGNED_BYTE, true, BufferBuilder.STRIDE, 12);
        }
        int previousArray = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING);
        int previousBuffer = GL33C.glGetInteger(GL33C.GL_ARRAY_BUFFER_BINDING);
        GL33C.glBindVertexArray(vao);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
        GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, buffer.vertices, GL33C.GL_STREAM_DRAW);
        RenderSystem.getShader().apply();
        GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, buffer.vertices.remaining() / BufferBuilder.STRIDE);
        GL33C.glUseProgram(0);
        GL33C.glBindVertexArray(previousArray);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, previousBuffer);
    }
}
