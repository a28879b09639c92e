// Screen-space lenses over a copy of the scene; the including pass adds the #version line.
in vec2 _gr_uv;
out vec4 _gr_color;

uniform sampler2D _gr_scene;
uniform sampler2D _gr_depth;
uniform mat4 _gr_clipToRelative;
uniform mat4 _gr_relativeToClip;
uniform int _gr_count;
uniform float _gr_time;
uniform vec4 _gr_lens[16];
uniform vec2 _gr_shape[16];

void main() {
    vec4 scene = _gr_clipToRelative * vec4(_gr_uv * 2.0 - 1.0, texture(_gr_depth, _gr_uv).r * 2.0 - 1.0, 1.0);
    float sceneDistance = length(scene.xyz / scene.w);
    vec2 aspect = vec2(float(textureSize(_gr_scene, 0).x) / float(textureSize(_gr_scene, 0).y), 1.0);
    // Clip-space y per camera-relative unit, times w.
    float scale = length(vec3(_gr_relativeToClip[0][1], _gr_relativeToClip[1][1], _gr_relativeToClip[2][1]));
    vec2 uv = _gr_uv;
    for (int i = 0; i < _gr_count; i++) {
        vec4 lens = _gr_lens[i];
        vec4 clip = _gr_relativeToClip * vec4(lens.xyz, 1.0);
        // Behind the camera, or the scene here lies in front of the lens.
        if (clip.w <= 0.0 || sceneDistance < length(lens.xyz)) {
            continue;
        }
        vec2 center = clip.xy / clip.w * 0.5 + 0.5;
        vec2 d = (uv - center) * aspect;
        float t = length(d) * 2.0 * clip.w / (lens.w * scale);
        if (t < 1.0) {
            float f = (1.0 - t) * (1.0 - t);
            float a = (_gr_shape[i].y + 0.1 * _gr_shape[i].x * sin(_gr_time * 2.0)) * f;
            uv = center + mat2(cos(a), sin(a), -sin(a), cos(a)) * d * (1.0 - _gr_shape[i].x * f) / aspect;
        }
    }
    _gr_color = texture(_gr_scene, uv);
}
