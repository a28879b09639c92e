package com.wf.gemrender.direct;

import com.mojang.blaze3d.vertex.PoseStack;
import com.wf.gemrender.gltf.GemRenderGltfModel;
import com.wf.gemrender.gltf.GltfAnimation;
import com.wf.gemrender.gltf.blend.AnimationBlend;
import com.wf.gemrender.texture.VariantUv;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The per-stack state a {@link GemRenderItemRenderer} draws with: which model, which clip or blend,
 * how to orient it, and its variant, tint and texture slots.
 */
public interface ItemAppearance {

    /** The model for this stack in this context, or null to draw nothing. */
    @Nullable
    GemRenderGltfModel model(ItemStack stack, ItemDisplayContext context);

    /** The clip to play, with {@link #seconds} the time to evaluate it at; unused when
     * {@link #blend} returns true. */
    @Nullable
    default GltfAnimation clip(ItemStack stack, ItemDisplayContext context) {
        // With no clip and no blend, the model draws unanimated.
        return null;
    }

    /** Seconds into {@link #clip}. */
    default float seconds(ItemStack stack, ItemDisplayContext context, float partialTick) {
        // This is read only when blend returns false.
        return 0f;
    }

    /**
     * Write this frame's clips and weights into {@code out} and return true to draw the blend
     * instead of {@link #clip} at {@link #seconds}.
     */
    default boolean blend(ItemStack stack, ItemDisplayContext context, float partialTick, AnimationBlend out) {
        // False sends drawing down the clip-and-seconds path. Both callers pass a blend that has
        // just been cleared.
        return false;
    }

    /** Adjust the pose in the item's centred space, after the {@code 0.5} centring translation. */
    default void transform(ItemStack stack, ItemDisplayContext context, PoseStack pose) {
    }

    /** The variant UV window for this stack. */
    default VariantUv variant(ItemStack stack, ItemDisplayContext context) {
        return VariantUv.NONE;
    }

    /**
     * Colour multiplier for the model, packed ARGB; {@code -1} by default.
     */
    default int tint(ItemStack stack, ItemDisplayContext context) {
        // -1 sets every bit, giving 0xFFFFFFFF, which is opaque white and leaves colours unchanged
        // as a multiplier.
        return -1;
    }

    /**
     * Extra texture slots for this stack.
     */
    default TextureSlots slots(ItemStack stack, ItemDisplayContext context) {
        return TextureSlots.NONE;
    }
}
