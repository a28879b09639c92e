// Each reduced pixel takes the depth at its block's first texel, written linear.
uniform sampler2D _gr_depth;
uniform int _gr_factor;
uniform float _gr_znear;
uniform float _gr_zfar;

layout(location = 0) out float _gr_linear;

void main() {
    float depth = texelFetch(_gr_depth, ivec2(gl_FragCoord.xy) * _gr_factor, 0).r;
    gl_FragDepth = depth;
    _gr_linear = linearize_depth(depth, _gr_znear, _gr_zfar);
}
