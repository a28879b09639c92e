package com.wf.gemrender.volume;

/** How a volume's medium looks: its density, colour, ambient and sun light, and its march steps. */
public record VolumeStyle(float density, int tint, float ambient, float sunStrength, int steps, int shadowSteps) {

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Defaults: density 1, white tint, ambient 0.25, sun 0.6, 64 steps and 2 shadow steps.
     */
    public static final class Builder {
        private float density = 1F;
        private int tint = 0xFFFFFF;
        private float ambient = 0.25F;
        private float sunStrength = 0.6F;
        private int steps = 64;
        private int shadowSteps = 2;

        public Builder density(float density) {
            this.density = density;
            return this;
        }

        /**
         * Takes 0xRRGGBB; Volume.style reads only the low 24 bits.
         */
        public Builder tint(int rgb) {
            tint = rgb;
            return this;
        }

        public Builder ambient(float ambient) {
            this.ambient = ambient;
            return this;
        }

        public Builder sunStrength(float sunStrength) {
            this.sunStrength = sunStrength;
            return this;
        }

        /** March steps through the volume and toward the sun for its shadow. */
        public Builder steps(int primary, int shadow) {
            // Both counts are stored as floats in the volume table.
            steps = primary;
            shadowSteps = shadow;
            return this;
        }

        public VolumeStyle build() {
            return new VolumeStyle(density, tint, ambient, sunStrength, steps, shadowSteps);
        }
    }
}
