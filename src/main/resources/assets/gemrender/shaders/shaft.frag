// One spotlight's shaft: marches the view ray through the light's reach, up to the scene.
uniform sampler2D _gs_scene;
uniform int _gs_steps;
uniform float _gs_phaseG;
uniform float _gs_dust;
uniform int _gs_slot;
uniform mat3 _gs_viewInverse;
uniform vec2 _gs_tanHalf;
uniform vec2 _gs_size;
uniform float _gs_dayFade;
uniform float _gs_density;
uniform float _gs_time;

out vec4 _gs_color;

void main() {
    vec2 uv = gl_FragCoord.xy / _gs_size;
    vec3 view = vec3((uv * 2.0 - 1.0) * _gs_tanHalf, -1.0);
    vec3 ray = normalize(_gs_viewInverse * view);
    // Distance to the scene along the ray: near plane 0.05, far plane taken as infinite.
    float scene = 0.05 / max(1.0 - texture(_gs_scene, uv).r, 1e-7) * length(view);
    GrlLight l = _grl_lights[_gs_slot];
    // The stretch of the ray within the light's range.
    float mid = dot(l.position.xyz, ray);
    float h = l.position.w * l.position.w - dot(l.position.xyz, l.position.xyz) + mid * mid;
    float t0 = max(mid - sqrt(max(h, 0.0)), 0.0);
    float t1 = min(mid + sqrt(max(h, 0.0)), scene);
    if (h <= 0.0 || t1 <= t0) {
        discard;
    }
    float dt = (t1 - t0) / float(_gs_steps);
    float t = t0 + dt * _gs_hash(vec3(gl_FragCoord.xy, fract(_gs_time)));
    vec3 sum = vec3(0.0);
    for (int i = 0; i < _gs_steps; i++) {
        vec3 p = ray * t;
        float dust = 1.0 - _gs_dust * _gs_hash(floor(p * 4.0 + vec3(0.0, _gs_time * 0.5, 0.0)));
        sum += _gs_spotAt(l, p) * _gs_hg(dot(normalize(p - l.position.xyz), -ray), _gs_phaseG) * dust;
        t += dt;
    }
    _gs_color = vec4(sum * dt * _gs_density * _gs_dayFade, 0.0);
}
