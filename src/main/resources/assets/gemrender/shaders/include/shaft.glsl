// Shaft helpers; needs the light slots declared first.

// Henyey-Greenstein phase, 1 for isotropic scattering.
float _gs_hg(float c, float g) {
    return (1.0 - g * g) / pow(1.0 + g * g - 2.0 * g * c, 1.5);
}

float _gs_hash(vec3 p) {
    return fract(sin(dot(p, vec3(12.9898, 78.233, 37.719))) * 43758.5453);
}

// Light a spot sends to the camera-relative point p: cone, inverse square, and a fade to zero at its range.
vec3 _gs_spotAt(GrlLight l, vec3 p) {
    vec3 d = p - l.position.xyz;
    float dist = length(d);
    float cone = smoothstep(l.direction.w, l.up.w, dot(d, l.direction.xyz) / max(dist, 1e-4));
    float fade = clamp(1.0 - dist * dist / (l.position.w * l.position.w), 0.0, 1.0);
    return l.color.rgb * cone * fade * fade / (1.0 + dist * dist);
}
