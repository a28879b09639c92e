#version 330 core
uniform sampler2D tex;
uniform vec4 tint;
// Block light, sky light, hurt flash.
uniform vec3 light;
uniform float cutoff;
in vec2 texUv;
in float shade;
out vec4 color;

void main() {
    color = texture(tex, texUv) * tint;
    if (color.a < cutoff) discard;
    color.rgb = mix(color.rgb * shade * (0.2 + 0.8 * max(light.x, light.y)), vec3(1.0, 0.0, 0.0), 0.3 * light.z);
}
