/*
 * Replaces the living renderer's setupAnim call so each frame's pose is rebuilt in a fixed order.
 * The skeletal frame is cleared, humanoid parts are reset to rest, and the model's own setupAnim
 * runs. Then, for a humanoid model of a living entity, skill poses are applied and the frame is
 * synced to the layers. While the first-person body is being drawn, the head and hat are hidden.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.CombatFirstPersonBody;
import com.elneren.megacore.client.CombatSkeletalAnimation;
import com.elneren.megacore.client.SkillAnimationPoses;

import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(LivingEntityRenderer.class)
public abstract class OwnedSkillPoseMixin {
    @Redirect(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;setupAnim(Lnet/minecraft/world/entity/Entity;FFFFF)V"))
    private void megacore$ownedPose(EntityModel model, Entity entity, float swing, float amount, float age, float yaw, float pitch) {
        // Clearing first stops a frame left by an entity drawn earlier with the same model from
        // carrying over.
        CombatSkeletalAnimation.clearFrame(model);
        if (model instanceof HumanoidModel<?> humanoid) {
            // Start setupAnim from the rest pose of every humanoid part.
            for (ModelPart part : List.of(humanoid.head, humanoid.hat, humanoid.body,
                    humanoid.rightArm, humanoid.leftArm, humanoid.rightLeg, humanoid.leftLeg)) part.resetPose();
        }
        // This must run after the reset and before SkillAnimationPoses.apply, so the skill poses
        // override vanilla angles and not the other way round.
        model.setupAnim(entity, swing, amount, age, yaw, pitch);
        if (!(model instanceof HumanoidModel humanoid) || !(entity instanceof LivingEntity living)) return;
        SkillAnimationPoses.apply(humanoid, living, age);
        // Carry the applied frame over to the renderer layers of this model.
        CombatSkeletalAnimation.syncLayers(humanoid);
        if (CombatFirstPersonBody.drawing()) { humanoid.head.visible = false; humanoid.hat.visible = false; }
    }
}
