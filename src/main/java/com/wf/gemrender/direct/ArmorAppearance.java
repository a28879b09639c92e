/*
 * Describes how a worn armor item is drawn: a model chosen per wearer, stack and slot, plus
 * defaults for UV variant, tint and child attachments that implementers may override. The wearer
 * may be null, so every method must work without one.
 */
package com.wf.gemrender.direct;

import com.wf.gemrender.gltf.GemRenderGltfModel;
import com.wf.gemrender.gltf.NodeTable;
import com.wf.gemrender.texture.VariantUv;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public interface ArmorAppearance {
	@Nullable
	GemRenderGltfModel model(@Nullable LivingEntity wearer, ItemStack stack, EquipmentSlot slot);

	default VariantUv variant(@Nullable LivingEntity wearer, ItemStack stack, EquipmentSlot slot) {
		return VariantUv.NONE;
	}

	default int tint(@Nullable LivingEntity wearer, ItemStack stack, EquipmentSlot slot) {
		// 0xFFFFFFFF sets every byte to 255, full white at full alpha whatever the channel order.
		return 0xFFFFFFFF;
	}

	//Reports child models to attach to nodes of the worn model; none by default
	default void attachments(@Nullable LivingEntity wearer, ItemStack stack, EquipmentSlot slot, Attachments out) {
	}

	@FunctionalInterface
	interface Attachments {
		void attach(GemRenderGltfModel child, String node, @Nullable ChildPose localPose);
	}

	@FunctionalInterface
	interface ChildPose {
		void pose(NodeTable nodes, float[] transform);
	}
}
