package com.wf.gemrender.texture;

/** The window of a texture, in UV space, that a model's 0..1 UVs map to. */
public record VariantUv(float u0, float v0, float u1, float v1) {
    /** The whole texture. */
    public static final VariantUv NONE = new VariantUv(0, 0, 1, 1);
}
