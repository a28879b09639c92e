/*
 * Turns an effect's age, scale, lifetime and variant into a Frame of one to three shaped density
 * Parts, plus a scene grade, flash strength and grade tint. frame() validates its input and
 * derives shared time curves (progress, end fade, flash, warmth, linear radius). A switch on the
 * constant then builds that family's Parts through part(), which clamps extents, fade and heat.
 * Variant bits pick tints from the low byte, and bit 0x100 zeroes the flash. Nothing is stored
 * between calls, so the same inputs can be recomputed every frame.
 */
package com.wf.gemrender.effect;

import com.wf.gemrender.volume.VolumeShape;
import com.wf.gemrender.volume.VolumeStyle;

/** Tailored density fields for each effect family. */
public enum EffectFamily {
    NUCLEAR, STEAM, FLEIJA, SOLINIUM, RAINBOW, EMP, ANTIMATTER, GROUND_WAVE, IMPACT, TRAIL, BEAM, FALLOUT;

    /**
     * x, y and z are the volume's extents; offsetY raises its centre above the effect position;
     * heat, emission and tint drive its self-lighting.
     */
    public record Part(VolumeShape shape, VolumeStyle style, float x, float y, float z,
                       float offsetY, float fade, float heat, float emission, int tint, float billow) {}

    /**
     * Effects reads parts by index, using part 0 and, for NUCLEAR and STEAM, part 1 as the glow
     * source, so that order must hold.
     */
    public record Frame(Part[] parts, float grade, float flash, int tint) {}

    /**
     * Shared style instances: the visual compares styles by reference and only reassigns a
     * volume's style when the reference changes.
     */
    private static final VolumeStyle SMOKE = VolumeStyle.builder()
            .density(0.22F).tint(0x514A43).ambient(0.16F).steps(96, 4).build();
    private static final VolumeStyle STEAM_STYLE = VolumeStyle.builder()
            .density(0.09F).tint(0xC9CDCC).steps(48, 3).build();
    private static final VolumeStyle ENERGY = VolumeStyle.builder()
            .density(1.8F).tint(0x030C24).ambient(0.3F).steps(64, 0).build();
    private static final VolumeStyle DUST = VolumeStyle.builder()
            .density(0.09F).tint(0x64574A).steps(64, 2).build();
    private static final VolumeStyle FALLOUT_STYLE = VolumeStyle.builder()
            .density(0.025F).tint(0x555347).ambient(0.20F).sunStrength(1.0F).steps(48, 4).build();

    /**
     * Throws on non-finite or negative age or non-positive scale or lifetime. Ages past lifetime
     * are allowed and hold the end state.
     */
    public Frame frame(float age, float scale, float lifetime, int variant) {
        if (!Float.isFinite(age) || !Float.isFinite(scale) || !Float.isFinite(lifetime)
                || age < 0F || scale <= 0F || lifetime <= 0F)
            throw new IllegalArgumentException("Effect needs finite nonnegative age and positive scale/lifetime");
        float p = Math.min(age / lifetime, 1F);
        // Stays 1 until the last 20% of lifetime, then eases to 0; p=0.7 gives 1.5, clamped to 1,
        // while p=0.9 gives 0.5, and smooth(0.5) is 0.5.
        float fade = smooth((1F - p) / 0.2F);
        // Ramps linearly over the first age unit, then decays with time constant 4*scale (at least
        // 0.5); at scale 1 and age 1 that is exp(-0.25), about 0.78.
        float flash = (float) Math.exp(-age / Math.max(4F * scale, 0.5F)) * Math.min(age, 1F);
        int nuclearTint = (variant & 0xFF) == 1 ? 0x71FF61 : (variant & 0xFF) == 2 ? 0xD7BFFF : 0xFFFFFF;
        // Slow heat decay with time constant 480*scale, also multiplied by the end fade.
        float warm = (float) Math.exp(-age / Math.max(480F * scale, 1F)) * fade;
        float radius = Math.max(0.1F, age * 2F * scale);
        Frame frame = switch (this) {
            case FALLOUT -> new Frame(new Part[] {
                part(VolumeShape.FALLOUT, FALLOUT_STYLE, scale, 85F, scale, 65F, fade, 0F, 0F, 0xFFFFFF, 0.05F)
            }, 0.12F * fade, 0F, 0x989875);
            case NUCLEAR, STEAM -> {
                // 0 until age 25*scale, then eases to 1 over 135*scale, cross-fading the ball into
                // the mushroom; at scale 1 and age 92.5 it is smooth(0.5), which is 0.5.
                float stem = smooth((age - 25F * scale) / Math.max(135F * scale, 1F));
                // Approaches 14*min(4*scale,1) + 16*scale with time constant 4*scale; at scale 1
                // it tends to 30.
                float ballSize = Math.max(0.1F, (14F * Math.min(scale * 4F, 1F) + 16F * scale)
                        * (1F - (float) Math.exp(-age / Math.max(4F * scale, 0.2F))));
                float stemSize = (9F + age * 0.13F) * scale;
                float capHeight = (4F + age * 0.12F) * scale;
                boolean steam = this == STEAM;
                VolumeStyle style = steam ? STEAM_STYLE : SMOKE;
                // Warmth is cut as progress moves from 0.55 to 0.8.
                float thermal = warm * (1F - smooth((p - 0.55F) / 0.25F));
                float heat = steam ? 0F : Math.min(thermal, 1F);
                yield new Frame(new Part[] {
                    part(VolumeShape.ELLIPSOID, style, ballSize, ballSize, ballSize,
                            ballSize * 0.22F * (1F - stem) + capHeight * stem, fade * (1F - stem),
                            heat, 1.6F, nuclearTint, 0.14F),
                    part(VolumeShape.MUSHROOM, style, stemSize, capHeight, stemSize,
                            capHeight * 0.75F, fade * stem, heat, 1.6F, nuclearTint, 0.14F),
                    part(VolumeShape.GROUND_WAVE, DUST, stemSize * 2F + age * 0.3F * scale,
                            6F * scale, stemSize * 2F + age * 0.3F * scale, 1F,
                            fade * 0.45F, heat * 0.3F, 0.3F,
                            nuclearTint, 0.12F)
                }, steam ? 0F : Math.min(thermal * 0.85F, 0.75F), steam ? 0F : flash * 2F,
                        steam ? 0xD4D8D8 : (variant & 0xFF) == 0 ? 0xFF4C16 : nuclearTint);
            }
            case FLEIJA, SOLINIUM, RAINBOW, EMP, ANTIMATTER -> {
                int tint = this == SOLINIUM ? 0x51FFD6 : this == EMP ? 0x619DFF
                        : this == ANTIMATTER ? 0xDFBDFF : 0xFFFFFF;
                // Age measured in units of 42% of lifetime, capped at 4; expansion eases out
                // cubically to 1 at burst 1, and collapse eases from 1 to 0 between burst 1 and
                // 1.2.
                float burst = Math.min(age / Math.max(lifetime * 0.42F, 0.1F), 4F);
                float expansion = 1F - (float) Math.pow(Math.max(1F - burst, 0F), 3F);
                float collapse = 1F - smooth((burst - 1F) / 0.2F);
                // FLEIJA grows to lifetime*scale and then collapses; ANTIMATTER approaches
                // scale+0.1 with time constant 3; the others use the linear radius.
                float ballRadius = this == FLEIJA ? lifetime * scale * expansion * collapse
                        : this == ANTIMATTER ? scale * (1F - (float) Math.exp(-age / 3F)) + 0.1F
                        : radius;
                float shockRadius = this == FLEIJA ? (lifetime * 0.25F + age * 3.2F) * scale
                        : radius * 1.4F;
                float shockFade = this == FLEIJA
                        ? (float) Math.pow(Math.max(1F - p, 0F), 1.5F) * 0.7F
                        : fade * 0.65F;
                float ballFade = this == FLEIJA ? fade * collapse : fade;
                // For FLEIJA it rises between burst 1.15 and 1.2 to a peak of 2, then falls by a
                // factor of e^10 per burst unit.
                float burstFlash = this == FLEIJA
                        ? smooth((burst - 1.15F) / 0.05F) * (float) Math.exp(-Math.max(burst - 1.2F, 0F) * 10F) * 2F
                        : flash;
                VolumeShape shape = this == RAINBOW ? VolumeShape.SPECTRAL
                        : this == EMP ? VolumeShape.ELECTRIC : VolumeShape.ENERGY;
                // Extents are divided by 0.77 and 0.73; Entry.update multiplies part 0 by 0.77 to
                // recover the fireball radius. The FLEIJA grade ramps up until burst 1/3, holds
                // until 1.2, then decays.
                yield new Frame(new Part[] {
                    part(shape, ENERGY, ballRadius / 0.77F, ballRadius / 0.77F, ballRadius / 0.77F,
                            0F, ballFade * (this != EMP && this != SOLINIUM ? 1F : 0.35F),
                            0.8F, 0.8F, tint, 0F),
                    part(VolumeShape.SHELL, ENERGY, shockRadius / 0.73F, shockRadius / 0.73F,
                            shockRadius / 0.73F, 0F, shockFade, 0.8F, 0.7F, tint, 0F)
                }, fade * (this == FLEIJA ? 0.75F
                        * (burst < 1.2F ? Math.min(burst * 3F, 1F) : (float) Math.exp(-(burst - 1.2F) * 3F)) : 0.45F),
                        burstFlash, this == FLEIJA ? 0x296FE6 : tint);
            }
            case GROUND_WAVE -> new Frame(new Part[] {
                part(VolumeShape.GROUND_WAVE, DUST, (2F + age * 1.5F) * scale, (2F + age * 0.06F) * scale,
                        (2F + age * 1.5F) * scale, 1F, fade, 0.65F * fade, 0.5F,
                        (variant & 0xFF) == 1 ? 0xFF1638 : nuclearTint, 0.12F)
            }, 0.12F * fade, flash * 0.25F, nuclearTint);
            case IMPACT -> new Frame(new Part[] {
                part(VolumeShape.ELLIPSOID, SMOKE, 150F * scale, 35F * scale, 150F * scale,
                        10F * scale, fade, warm, 0.6F, nuclearTint, 0.14F),
                part(VolumeShape.GROUND_WAVE, DUST, (age + 10F) * scale, (14F + age * 0.1F) * scale,
                        (age + 10F) * scale, 2F, fade, warm * 0.8F, 0.8F, nuclearTint, 0.14F)
            }, fade * 0.4F, flash, 0xFFAA61);
            case TRAIL -> new Frame(new Part[] {
                part(VolumeShape.TRAIL, SMOKE, 10F * scale, 40F * scale, 10F * scale,
                        32F * scale, fade, 0.85F, 0.7F, nuclearTint, 0.12F)
            }, 0.12F * fade, 0F, 0xFFB36C);
            // Heat oscillates between 0.4 and 0.9 as sin(age*0.4) swings.
            case BEAM -> new Frame(new Part[] {
                part(VolumeShape.BEAM, ENERGY, 2F * scale, 160F * scale, 2F * scale,
                        132.8F * scale, fade, 0.65F + 0.25F * (float) Math.sin(age * 0.4F), 2F,
                        0xFF577C, 0F)
            }, 0.2F * fade, 0F, 0xFF577C);
        };
        // Bit 0x100, which is Effects.NO_FLASH, keeps parts, grade and tint but drops the flash.
        return (variant & 0x100) == 0 ? frame
                : new Frame(frame.parts(), frame.grade(), 0F, frame.tint());
    }

    /**
     * Rejects non-finite extents or offset, for example when a huge scale overflows a float.
     * Extents are floored at 0.01, fade at 0, and heat is kept in [0,1]; emission, tint and billow
     * pass through unchanged.
     */
    private static Part part(VolumeShape shape, VolumeStyle style, float x, float y, float z,
                             float offsetY, float fade, float heat, float emission, int tint, float billow) {
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z) || !Float.isFinite(offsetY))
            throw new IllegalArgumentException("Effect bounds overflowed");
        return new Part(shape, style, Math.max(x, 0.01F), Math.max(y, 0.01F), Math.max(z, 0.01F),
                offsetY, Math.max(fade, 0F), Math.min(Math.max(heat, 0F), 1F), emission, tint, billow);
    }

    /**
     * Smoothstep 3x²−2x³ on the clamped input; 0.25 gives 0.15625, and any input at or above 1
     * gives 1.
     */
    private static float smooth(float value) {
        float clamped = Math.max(0F, Math.min(value, 1F));
        return clamped * clamped * (3F - 2F * clamped);
    }
}
