// Stand-in for Minecraft 1.20.1's VertexFormat: only position-colour is built here.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode {
        TRIANGLES, QUADS
    }
}
