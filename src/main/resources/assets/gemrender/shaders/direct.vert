#version 330 core
// Skins a vertex by up to four palette entries (at most 64).
layout(location = 0) in vec3 position;
layout(location = 1) in vec3 normal;
layout(location = 2) in vec2 uv;
layout(location = 3) in vec4 joints;
layout(location = 4) in vec4 weights;
uniform mat4 transform;
uniform mat4 palette[64];
uniform vec4 window;
out vec2 texUv;
out float shade;

void main() {
    mat4 skin = weights.x * palette[int(joints.x)] + weights.y * palette[int(joints.y)]
            + weights.z * palette[int(joints.z)] + weights.w * palette[int(joints.w)];
    gl_Position = transform * skin * vec4(position, 1.0);
    vec3 n = mat3(skin) * normal;
    shade = dot(n, n) > 0.0 ? 0.7 + 0.3 * abs(normalize(n).z) : 1.0;
    texUv = mix(window.xy, window.zw, uv);
}
