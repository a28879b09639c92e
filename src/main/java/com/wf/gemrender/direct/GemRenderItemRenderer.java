package com.wf.gemrender.direct;

import com.mojang.blaze3d.vertex.PoseStack;
import com.wf.gemrender.gltf.GemRenderGltfModel;
import com.wf.gemrender.gltf.GltfAnimation;
import com.wf.gemrender.gltf.blend.AnimationBlend;
import com.wf.gemrender.render.Vanilla;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Draws a gemrender model for an item in any {@link ItemDisplayContext}. The model, clip and other
 * per-stack state come from an {@link ItemAppearance}.
 */
public class GemRenderItemRenderer extends BlockEntityWithoutLevelRenderer {

    private static final Map<ResourceLocation, GemRenderItemRenderer> REGISTRY = new HashMap<>();
    private final ItemAppearance appearance;
    /**
     * This one blend is reused by every draw and animates() call. Each use clears it first, so its
     * contents last only until the next call.
     */
    private final AnimationBlend blend = new AnimationBlend();

    public GemRenderItemRenderer(ItemAppearance appearance) {
        // The base constructor takes the client's block-entity render dispatcher and entity model set.
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
        this.appearance = appearance;
    }

    /**
     * A renderer that always draws the same model and clip, timed by the level's game time. The
     * clip may be null for a static model.
     */
    public static GemRenderItemRenderer of(GemRenderGltfModel model, @Nullable GltfAnimation clip) {
        return new GemRenderItemRenderer(new ItemAppearance() {
            public GemRenderGltfModel model(ItemStack stack, ItemDisplayContext context) {
                return model;
            }

            public GltfAnimation clip(ItemStack stack, ItemDisplayContext context) {
                return clip;
            }

            public float seconds(ItemStack stack, ItemDisplayContext context, float partialTick) {
                Minecraft minecraft = Minecraft.m_91087_();
                // With no level loaded, the clip is held at time zero.
                if (minecraft.f_91073_ == null) {
                    return 0f;
                }
                // Game time advances 20 ticks per second. For example, tick 100 at partialTick 0.5
                // gives 100.5 / 20 = 5.025 seconds.
                return (minecraft.f_91073_.m_46467_() + partialTick) / 20f;
            }
        });
    }

    /** Register a renderer under a key. */
    public static GemRenderItemRenderer register(ResourceLocation key, GemRenderItemRenderer renderer) {
        // This replaces any renderer already under the key. The map is a plain HashMap with no
        // locking.
        REGISTRY.put(key, renderer);
        return renderer;
    }

    @Nullable
    public static GemRenderItemRenderer get(ResourceLocation key) {
        return REGISTRY.get(key);
    }

    /** The pass a display context draws in: GUI, first-person hand, or level. */
    private static DirectPass passFor(ItemDisplayContext context) {
        // Only GUI and the two first-person hands get their own passes. Third person, ground,
        // fixed and every other context draw as LEVEL.
        return switch (context) {
            case GUI -> DirectPass.GUI;
            case FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND -> DirectPass.HAND;
            default -> DirectPass.LEVEL;
        };
    }

    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay) {
        draw(stack, context, pose, light, overlay);
    }

    /**
     * Whether the stack's pose changes over time: it has a clip, or its appearance supplies a blend
     * that moves.
     */
    public boolean animates(ItemStack stack, ItemDisplayContext context) {
        // A clip short-circuits the check, so blend() is never called for stacks that have one.
        return appearance.clip(stack, context) != null
                || (appearance.blend(stack, context, Vanilla.partialTick(), blend.clear())
                && blend.moves());
    }

    /**
     * Every stack without a model returns this same object, so their identities compare equal.
     */
    private static final Object NOT_LOADED = new Object();

    /**
     * The model this stack draws, or a shared placeholder while none is available.
     */
    public Object identity(ItemStack stack, ItemDisplayContext context) {
        GemRenderGltfModel model = appearance.model(stack, context);
        return model == null ? NOT_LOADED : model;
    }

    private void draw(ItemStack stack, ItemDisplayContext context, PoseStack pose, int light, int overlay) {
        GemRenderGltfModel model = appearance.model(stack, context);
        if (model == null) {
            return;
        }
        // Moves the origin to the centre of the item's unit block.
        float bodyScale = 0.5f;
        float partialTick = Vanilla.partialTick();

        // Pushed before the try and popped in finally, so the pose stack stays balanced even if
        // the appearance or submit throws.
        pose.m_85836_();
        try {
            pose.m_252880_(bodyScale, bodyScale, bodyScale);
            // This runs after the centring, so appearance rotations and scales pivot on the item's
            // centre.
            appearance.transform(stack, context, pose);
            // A true result takes precedence, and clip() and seconds() are then not consulted.
            if (appearance.blend(stack, context, partialTick, blend.clear())) {
                DirectRenderer.submit(model, blend, pose.m_85850_().m_252922_(), light, overlay,
                        appearance.tint(stack, context), passFor(context), appearance.variant(stack, context),
                        appearance.slots(stack, context));
            } else {
                DirectRenderer.submit(model, appearance.clip(stack, context),
                        appearance.seconds(stack, context, partialTick), pose.m_85850_().m_252922_(),
                        light, overlay, appearance.tint(stack, context), passFor(context),
                        appearance.variant(stack, context), appearance.slots(stack, context));
            }
        } finally {
            pose.m_85849_();
        }
    }
}
