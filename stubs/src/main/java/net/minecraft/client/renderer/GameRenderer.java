// Stand-in for Minecraft 1.20.1's GameRenderer: the main camera, the far plane and the position-colour shader.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private static ShaderInstance positionColor;
    private final Camera camera = new Camera();
    /**
     * A fixed far plane the host may set, unlike Minecraft, which derives it from the render
     * distance.
     */
    public float depthFar = 256.0F;

    public Camera m_109153_() {
        return camera;
    }

    public float m_172790_() {
        return depthFar;
    }

    public static ShaderInstance m_172811_() {
        if (positionColor == null) {
            // Compiles its own GLSL on the first call, on the current GL context, unlike
            // Minecraft, which loads this shader from resources.
            positionColor = new ShaderInstance("""
                    #version 150
                    in vec3 Position;
                    in vec4 Color;
                    uniform mat4 ModelViewMat;
                    uniform mat4 ProjMat;
                    out vec4 vertexColor;
                    void main() {
                        gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
                        vertexColor = Color;
                    }
                    """, """
                    #version 150
                    in vec4 vertexColor;
                    out vec4 fragColor;
                    void main() {
                        fragColor = vertexColor;
                    }
                    """);
        }
        return positionColor;
    }
}
