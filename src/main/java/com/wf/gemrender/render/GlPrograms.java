/*
 * Compiles GLSL vertex and fragment sources, links them into one program, and reads shader text
 * from classpath resources under assets/. A compile or link failure is thrown as an
 * IllegalStateException carrying the program name and the driver's info log, so callers get either
 * a usable program id or an exception.
 */
package com.wf.gemrender.render;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.lwjgl.opengl.GL20C;

/** Builds the passes' GL programs from sources read out of the game's resources. */
public final class GlPrograms {
    private GlPrograms() {
    }

    /** Compiles and links a program, or throws with the info log that names what failed. */
    public static int link(String name, String vertex, String fragment) {
        int program = GL20C.glCreateProgram();
        int vs = compile(name, GL20C.GL_VERTEX_SHADER, vertex);
        int fs = compile(name, GL20C.GL_FRAGMENT_SHADER, fragment);
        GL20C.glAttachShader(program, vs);
        GL20C.glAttachShader(program, fs);
        GL20C.glLinkProgram(program);
        // The shaders can be deleted once linked: GL only flags attached shaders and frees them
        // with the program, and the linked program keeps their code.
        GL20C.glDeleteShader(vs);
        GL20C.glDeleteShader(fs);
        if (GL20C.glGetProgrami(program, GL20C.GL_LINK_STATUS) == 0) {
            String log = GL20C.glGetProgramInfoLog(program);
            // The failed program is deleted before throwing, so the caller never receives an id to
            // clean up.
            GL20C.glDeleteProgram(program);
            throw new IllegalStateException("Program " + name + " failed to link: " + log);
        }
        return program;
    }

    private static int compile(String name, int type, String source) {
        int shader = GL20C.glCreateShader(type);
        GL20C.glShaderSource(shader, source);
        GL20C.glCompileShader(shader);
        if (GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == 0) {
            String log = GL20C.glGetShaderInfoLog(shader);
            GL20C.glDeleteShader(shader);
            throw new IllegalStateException("Program " + name + ": "
                    + (type == GL20C.GL_VERTEX_SHADER ? "vertex" : "fragment") + " shader failed to compile: " + log);
        }
        return shader;
    }

    /** The text of {@code assets/<namespace>/<path>}. */
    public static String resource(String namespace, String path) throws IOException {
        String name = "assets/" + namespace + "/" + path;
        // getResourceAsStream yields null rather than throwing for a missing path, hence the
        // explicit FileNotFoundException; the stream closes either way.
        try (InputStream in = GlPrograms.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new FileNotFoundException(name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
