package com.wf.gemrender.volume;

/** One volume: its row in the {@link Volumetrics} table, set fluently and freed by {@link #close}. */
public final class Volume {
    /**
     * Each Volume claims a table row as soon as it is built and keeps it until close().
     */
    private final int slot = Volumetrics.getInstance().open();
    private VolumeStyle style;

    private Volume(VolumeStyle style) {
        // Writing the style here means a new volume's row starts with its style's values; a null
        // style throws on style.tint().
        style(style);
    }

    public static Volume create(VolumeStyle style) {
        return new Volume(style);
    }

    /** The row the volume's instances draw. */
    public int slot() {
        return slot;
    }

    public VolumeStyle style() {
        return style;
    }

    public Volume style(VolumeStyle style) {
        this.style = style;
        int c = style.tint();
        // Fills row floats 14 to 21: density, ambient, tint red, green and blue, sun, steps,
        // shadow steps. For example, tint 0xFF8000 becomes 1, 0.502, 0.
        return set(14, style.density(), style.ambient(), (c >> 16 & 0xFF) / 255F, (c >> 8 & 0xFF) / 255F,
                (c & 0xFF) / 255F, style.sunStrength(), style.steps(), style.shadowSteps());
    }

    public Volume shape(VolumeShape shape) {
        return set(0, shape.ordinal());
    }

    /** Half sizes along x, y and z in blocks. */
    public Volume extent(float x, float y, float z) {
        return set(1, x, y, z);
    }

    public Volume fade(float fade) {
        return set(4, fade);
    }

    public Volume heat(float heat, float emission) {
        return set(5, heat, emission);
    }

    public Volume emissionTint(int rgb) {
        return set(7, (rgb >> 16 & 0xFF) / 255F, (rgb >> 8 & 0xFF) / 255F, (rgb & 0xFF) / 255F);
    }

    public Volume billow(float billow) {
        return set(10, billow);
    }

    public Volume seed(float seed) {
        return set(11, seed);
    }

    /** The noise's time and how fast it churns. */
    public Volume animate(float time, float speed) {
        return set(12, time, speed);
    }

    /**
     * The row is zeroed and may be handed to the next volume opened, so this Volume must not be
     * used afterwards.
     */
    public void close() {
        Volumetrics.getInstance().close(slot);
    }

    /**
     * index is a float offset inside the row, and index plus values.length must stay within ROW.
     */
    private Volume set(int index, float... values) {
        Volumetrics.getInstance().set(slot, index, values);
        return this;
    }
}
