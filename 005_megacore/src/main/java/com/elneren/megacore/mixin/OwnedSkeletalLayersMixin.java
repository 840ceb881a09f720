package com.elneren.megacore.mixin;

import com.elneren.megacore.client.CombatSkeletalAnimation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Carries the skeletal frame over to models that copy this model's properties,
 * such as armor, and lets the skeletal animation replace the hand/item
 * transform when it handles it.
 */
@Mixin(HumanoidModel.class)
public abstract class OwnedSkeletalLayersMixin {
    /**
     * Runs after vanilla has copied the part poses. The skeletal frame copy is therefore the last
     * write to the target model.
     */
    @Inject(method = "copyPropertiesTo(Lnet/minecraft/client/model/HumanoidModel;)V", at = @At("TAIL"))
    private void megacore$armor(HumanoidModel<?> model, CallbackInfo ci) {
        CombatSkeletalAnimation.copyFrame(this, model);
    }

    /**
     * When hand returns true it has already applied the hand transform, and the vanilla
     * translateToHand is skipped.
     */
    @Inject(method = "translateToHand", at = @At("HEAD"), cancellable = true)
    private void megacore$hand(HumanoidArm side, PoseStack pose, CallbackInfo ci) {
        if (CombatSkeletalAnimation.hand(this, side, pose)) ci.cancel();
    }
}
