/*
 * Hides held items on the in-hand render layer for any living entity whose numeric ID is marked
 * active in the client trophy state. It does this by cancelling renderArmWithItem at its head,
 * before anything is drawn.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.ClientActiveTrophyState;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandLayer.class)
public abstract class OwnedActiveTrophyHandMixin {
    @Inject(
            method = "renderArmWithItem",
            at = @At("HEAD"),
            cancellable = true
    )
    private void megacore$trophyHands(
            LivingEntity entity,
            ItemStack stack,
            ItemDisplayContext display,
            HumanoidArm arm,
            PoseStack pose,
            MultiBufferSource buffer,
            int light,
            CallbackInfo callback
    ) {
        // The layer calls this once per arm, so an active entity loses the items in both hands;
        // the lookup uses the client-side entity ID.
        if (ClientActiveTrophyState.isActive(entity.getId())) {
            callback.cancel();
        }
    }
}
