/*
 * Skips Epic Fight's held-item layer for any entity that ClientActiveTrophyState reports as
 * active, so its weapons are not drawn while a trophy is cast.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.ClientActiveTrophyState;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.layer.PatchedItemInHandLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * remap = false is set because Epic Fight's class and method names are not looked up in
 * Minecraft's mappings.
 */
@Mixin(value = PatchedItemInHandLayer.class, remap = false)
public abstract class EpicFightActiveTrophyHandMixin {
	@Inject(method = "renderLayer", at = @At("HEAD"), cancellable = true, remap = false)
	private void megacore$hideHeldWeaponsDuringTrophyCast(
		LivingEntityPatch<?> patch,
		LivingEntity entity,
		RenderLayer<?, ? extends EntityModel<?>> layer,
		PoseStack poseStack,
		MultiBufferSource bufferSource,
		int packedLight,
		OpenMatrix4f[] poseMatrices,
		float bob,
		float yRot,
		float xRot,
		float partialTicks,
		CallbackInfo callback
	) {
		// Cancelling at HEAD drops the entire layer for that frame, hiding both hands' items, and
		// rendering resumes once the state is no longer active.
		if (ClientActiveTrophyState.isActive(entity.getId())) callback.cancel();
	}
}
