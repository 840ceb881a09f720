/*
 * Lets CombatSkeletalAnimation take over the player model's hand transform.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.CombatSkeletalAnimation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
public abstract class OwnedSkeletalPlayerHandMixin {
    /**
     * When hand() returns true it has already positioned the pose for the held item, so cancelling
     * at HEAD skips the vanilla translation entirely.
     */
    @Inject(method = "translateToHand", at = @At("HEAD"), cancellable = true)
    private void megacore$hand(HumanoidArm side, PoseStack pose, CallbackInfo ci) {
        if (CombatSkeletalAnimation.hand(this, side, pose)) ci.cancel();
    }
}
