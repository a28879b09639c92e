// Pass 0 (blended DST_COLOR * src) outputs the multiplier toward the tint; pass 1 (additive) the flash, halo and noise.
uniform mat4 _gr_inverse;
uniform vec2 _gr_size;
uniform vec3 _gr_source;
uniform vec3 _gr_tint;
uniform vec3 _gr_amount; // grade, flash, sensor
uniform vec2 _gr_halo; // angular radius, strength
uniform float _gr_time;
uniform int _gr_add;

out vec4 _gr_color;

void main() {
    vec2 cell = floor(gl_FragCoord.xy / 2.0) + floor(_gr_time * 30.0);
    float sensor = _gr_amount.z * fract(sin(dot(cell, vec2(12.9898, 78.233))) * 43758.5453);
    if (_gr_add == 0) {
        _gr_color = vec4(mix(vec3(1.0), _gr_tint, _gr_amount.x) * (1.0 - 0.5 * sensor), 1.0);
        return;
    }
    vec4 far = _gr_inverse * vec4(gl_FragCoord.xy / _gr_size * 2.0 - 1.0, 1.0, 1.0);
    float cosine = dot(normalize(far.xyz / far.w), normalize(_gr_source + vec3(0.0, 1e-4, 0.0)));
    float angle = acos(clamp(cosine, -1.0, 1.0)) / max(_gr_halo.x, 1e-3);
    _gr_color = vec4(vec3(_gr_amount.y) + _gr_tint * _gr_halo.y * exp(-angle * angle) + 0.3 * sensor, 1.0);
}
