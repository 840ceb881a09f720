/*
 * Adds whole-body rotations to living entities after the renderer's own rotation setup, driven by
 * client-side skill-cast and combat state. A steel whirlwind cast comes first and spins the body
 * about the vertical axis. Otherwise nothing is added when skeletal animation is available for the
 * entity. Combat state becomes a progress value from 0 to 1 across its duration, and the family,
 * action and motion strings pick at most one pose: a wither attack motion, a heavy-creature lean,
 * a knockdown tilt or a dodge flip.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.ClientCombatState;
import com.elneren.megacore.client.ClientSkillCastState;
import com.elneren.megacore.client.CombatSkeletalAnimation;
import com.elneren.megacore.network.CombatStatePayload;
import com.elneren.megacore.network.SkillCastVisualPayload;
import com.elneren.megacore.skills.ClassSkillIds;
import com.elneren.megacore.skills.SkillAnimationPolicy;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Set;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class OwnedCombatBodyPoseMixin {
    /**
     * Runs at TAIL, so these rotations stack on top of the body yaw and rotations vanilla has
     * already pushed onto the pose.
     */
    @Inject(method = "setupRotations", at = @At("TAIL"))
    private void megacore$roll(LivingEntity entity, PoseStack pose, float age, float yaw, float partial, float scale, CallbackInfo ci) {
        SkillCastVisualPayload cast = ClientSkillCastState.get(entity);
        if (cast != null && cast.skill().equals(ClassSkillIds.STEEL_WHIRLWIND)) {
            pose.mulPose(Axis.YP.rotationDegrees(SkillAnimationPolicy.spinDegrees(
                    cast.skill(), entity.level().getGameTime() - cast.startedAt() + partial)));
            return;
        }
        // Skeletal animation poses the body itself, and returning here keeps the same motion from
        // being applied twice.
        if (CombatSkeletalAnimation.available(entity)) return;
        CombatStatePayload state = ClientCombatState.get(entity);
        if (state == null) return;
        float elapsed = entity.level().getGameTime() - state.startedAt() + partial;
        if (elapsed < 0f || elapsed > state.duration()) return;
        // Math.max(1, ...) keeps a zero duration from dividing by zero; elapsed 5 of duration 20
        // gives progress 0.25.
        float progress = Math.clamp(elapsed / Math.max(1, state.duration()), 0f, 1f);
        if (state.family().equals("wither") && state.action().equals("ATTACK")) {
            if (state.motion().equals("swirl")) pose.mulPose(Axis.YP.rotationDegrees(progress * 720f));
            else if (state.motion().equals("backflip")) pose.mulPose(Axis.XP.rotationDegrees(-progress * 360f));
            else if (state.motion().equals("charge")) pose.mulPose(Axis.XP.rotationDegrees(45f * (float) Math.sin(progress * Math.PI)));
            else if (state.motion().equals("neutralized")) pose.mulPose(Axis.ZP.rotationDegrees(20f));
            return;
        }
        if (state.action().equals("ATTACK")
                && Set.of("golem", "ravager", "hoglin", "spider").contains(state.family())) {
            // The lean rises to full at contact, then fades over the next 0.30 of progress. With
            // contact 0.4, progress 0.2 gives 0.5, progress 0.55 gives 0.5, and from 0.7 on it
            // gives 0.
            float contact = Math.max(0.05f, state.contact());
            float anticipation = progress < contact ? progress / contact
                    : Math.max(0f, 1f - (progress - contact) / 0.30f);
            pose.mulPose(Axis.XP.rotationDegrees((state.motion().equals("air") ? -18 : 12) * anticipation));
            return;
        }
        if (state.action().equals("STAGGER") && state.motion().equals("knockdown")) {
            // Ramps in over the first sixth and out over the last sixth. Progress 0.1 gives -51
            // degrees, and 0.5 gives the full -85.
            pose.mulPose(Axis.XP.rotationDegrees(-85f * Math.min(1f, Math.min(progress * 6f, (1f - progress) * 6f))));
            return;
        }
        if (!state.action().equals("DODGE") || state.motion().equals("step")) return;
        // Translating up, rotating, then translating back pivots the flip about 45% of the
        // bounding-box height instead of the feet.
        pose.translate(0D, entity.getBbHeight() * 0.45D, 0D);
        pose.mulPose(Axis.XP.rotationDegrees(progress * 360f));
        pose.translate(0D, -entity.getBbHeight() * 0.45D, 0D);
    }
}
