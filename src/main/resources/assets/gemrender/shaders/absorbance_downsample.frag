// Each reduced pixel takes the nearest depth of its factor x factor block, and writes it linear.
uniform sampler2D _gr_depth;
uniform int _gr_factor;
uniform float _gr_znear;
uniform float _gr_zfar;

layout(location = 0) out float _gr_linear;

void main() {
    ivec2 base = ivec2(gl_FragCoord.xy) * _gr_factor;
    ivec2 last = textureSize(_gr_depth, 0) - 1;
    float depth = 1.0;
    for (int y = 0; y < _gr_factor; y++) {
        for (int x = 0; x < _gr_factor; x++) {
            depth = min(depth, texelFetch(_gr_depth, min(base + ivec2(x, y), last), 0).r);
        }
    }
    gl_FragDepth = depth;
    _gr_linear = linearize_depth(depth, _gr_znear, _gr_zfar);
}
