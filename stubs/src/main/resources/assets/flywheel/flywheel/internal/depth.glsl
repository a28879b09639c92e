// Stand-in for Flywheel 1.0's internal/depth.glsl: linear depth from a depth-buffer value, near and far.
float linearize_depth(float d, float zNear, float zFar) {
    float z_n = 2.0 * d - 1.0;
    return 2.0 * zNear * zFar / (zFar + zNear - z_n * (zFar - zNear));
}
