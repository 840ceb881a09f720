/*
 * Sets the arm, leg and body rotations of a humanoid model each frame from the entity's combat
 * state and skill-cast state. apply runs a chain of steps: a skeletal animation can take over and
 * end it, then combat action poses, then a falling pose, then a melee animation that can also end
 * it, and finally a blend toward a pose chosen by the cast skill. Each later step overwrites the
 * rotations an earlier one set. smooth and mix give the eased weights and linear blends the poses
 * use.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.CombatStatePayload;
import com.elneren.megacore.network.SkillCastVisualPayload;
import com.elneren.megacore.skills.ArchersCampaignService;
import com.elneren.megacore.skills.ClassSkillIds;
import com.elneren.megacore.skills.SkillAnimationPolicy;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/** Client-side body poses for combat actions, falling and skill casts. */
public final class SkillAnimationPoses {
    private SkillAnimationPoses() {}

    public static void apply(HumanoidModel<?> model, LivingEntity entity, float animationTime) {
        if (CombatSkeletalAnimation.prepare(model, entity, animationTime)) return;
        applyCombat(model, entity, animationTime);
        // The fall pose needs more than 3 blocks of fall distance, no ground contact, no gliding,
        // no water, and the setting to be enabled.
        if (entity.fallDistance > 3.0F && !entity.onGround() && !entity.isFallFlying() && !entity.isInWater()
                && CombatClientSettings.get().fallAnimation) {
            model.rightArm.xRot = -0.7F; model.leftArm.xRot = -0.7F;
            model.rightArm.zRot = 0.5F; model.leftArm.zRot = -0.5F;
            model.rightLeg.xRot = 0.4F; model.leftLeg.xRot = -0.2F;
        }
        if (ClientMeleeAnimation.apply(model, entity, animationTime)) return;
        SkillCastVisualPayload cast = ClientSkillCastState.get(entity);
        if (cast == null || SkillAnimationPolicy.passiveActivation(cast.skill())) return;

        // animationTime is tickCount plus the partial tick, so this recovers the fraction of the
        // tick.
        float partial = animationTime - entity.tickCount;
        float progress = ClientSkillCastState.progress(entity, cast, partial);
        boolean release = cast.phase() == 1;
        // During windup the weight reaches full strength in the first fifth of progress (0.1 gives
        // smooth(0.5) = 0.5). During release (phase 1) it fades from 1 to 0 over the whole
        // progress.
        float blend = release ? 1.0F - smooth(progress) : smooth(Math.min(1.0F, progress * 5.0F));
        ModelPart main = entity.getMainArm() == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        ModelPart off = entity.getMainArm() == HumanoidArm.RIGHT ? model.leftArm : model.rightArm;
        // side mirrors horizontal angles for left-handed entities.
        float side = entity.getMainArm() == HumanoidArm.RIGHT ? 1.0F : -1.0F;

        if (cast.skill().equals(ClassSkillIds.STEEL_WHIRLWIND)) {
            // Turns -π/10 radians per tick, so a full turn every 20 ticks, counted from the cast
            // start. This pose is set directly, without the blend weight.
            float spin = (entity.level().getGameTime() - cast.startedAt() + partial) * -0.31415927F;
            // The head is not a child of the body, so it keeps facing the same way as it is.
            model.body.yRot = spin;
            main.xRot = -0.7F; main.yRot = spin + side * 0.55F; main.zRot = side * -0.35F;
            off.xRot = -0.45F; off.yRot = spin - side * 0.45F; off.zRot = side * 0.25F;
        } else if (cast.skill().getPath().equals("spirit_wolves") || cast.skill().getPath().equals("archer_roots")) {
            main.xRot = mix(main.xRot, -1.10F, blend); main.zRot = mix(main.zRot, side * -0.35F, blend);
            off.xRot = mix(off.xRot, -0.40F, blend); off.zRot = mix(off.zRot, side * 0.30F, blend);
        } else if (cast.skill().getNamespace().equals("archers") || cast.skill().getPath().startsWith("archer_")
                || cast.skill().getPath().equals("hunters_mark")) {
            boolean above = cast.skill().equals(ArchersCampaignService.RAIN_OF_ARROWS)
                    || cast.skill().getPath().equals("archer_rain");
            // Rain of arrows aims the arms well above the head at a fixed angle; other archer
            // skills follow the head pitch.
            float aim = above ? -2.35F : -1.45F + model.head.xRot;
            main.xRot = mix(main.xRot, aim, blend);
            main.yRot = mix(main.yRot, model.head.yRot - side * 0.12F, blend);
            main.zRot = mix(main.zRot, side * -0.08F, blend);
            off.xRot = mix(off.xRot, aim + 0.05F, blend);
            // While drawing, the off arm swings out from 0.35 to 0.55 as progress rises; on
            // release it jumps to 0.85.
            off.yRot = mix(off.yRot, model.head.yRot + side * (release ? 0.85F : 0.35F + progress * 0.20F), blend);
            off.zRot = mix(off.zRot, side * 0.10F, blend);
        } else {
            // Windup holds the arms raised at -2.4. Release swings them down along a sine: -0.25
            // at the start and end, -1.75 at progress 0.5.
            float aim = release ? -0.25F - (float) Math.sin(progress * Math.PI) * 1.5F : -2.4F;
            main.xRot = mix(main.xRot, aim, blend); off.xRot = mix(off.xRot, aim + 0.2F, blend);
            main.yRot = mix(main.yRot, side * -0.25F, blend); off.yRot = mix(off.yRot, side * 0.4F, blend);
        }
        // Keep the hat layer aligned with the head.
        model.hat.copyFrom(model.head);
    }

    private static void applyCombat(HumanoidModel<?> model, LivingEntity entity, float animationTime) {
        if (CombatAnimationResources.apply(model, entity, animationTime)) return;
        CombatStatePayload combat = ClientCombatState.get(entity);
        if (combat == null || combat.action().equals("IDLE")) return;
        // Ticks since the action began, including the partial tick.
        float elapsed = entity.level().getGameTime() - combat.startedAt() + animationTime - entity.tickCount;
        // Actions other than GUARD stop posing 2 ticks after their duration. GUARD holds until the
        // state changes.
        if (!combat.action().equals("GUARD") && elapsed > combat.duration() + 2) return;
        // A duration of at least 1 avoids dividing by zero; elapsed 5 of duration 10 gives 0.5.
        float progress = Math.clamp(elapsed / Math.max(1, combat.duration()), 0F, 1F);
        ModelPart main = entity.getMainArm() == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        ModelPart off = entity.getMainArm() == HumanoidArm.RIGHT ? model.leftArm : model.rightArm;
        // Off-hand actions swap the arms, so main always means the swinging arm.
        if (combat.offhand()) { ModelPart swap = main; main = off; off = swap; }
        // Alternates the swing direction each combo step (even +1, odd -1), mirrored for
        // left-handed entities.
        float sideReach = (entity.getMainArm() == HumanoidArm.RIGHT ? 1 : -1)
                * (combat.combo() % 2 == 0 ? 1 : -1);

        switch (combat.action()) {
            case "ATTACK" -> {
                // contact is floored at 0.05 to avoid dividing by a near-zero value. Before
                // contact the swing winds back toward -0.85; after it, the swing moves 2.4 forward
                // over the next 0.25 of progress, ending at 1.55. With contact 0.4, progress 0.2
                // gives -0.425.
                float contact = Math.max(0.05F, combat.contact());
                float swing = progress < contact ? -0.85F * smooth(progress / contact)
                        : -0.85F + 2.4F * smooth(Math.min(1F, (progress - contact) / 0.25F));
                main.xRot = -1.1F + swing * 0.35F; main.yRot = sideReach * swing;
                main.zRot = sideReach * -0.22F; model.body.yRot = sideReach * swing * 0.2F;
                // Spear or sprint attacks become a forward thrust; air or greatsword attacks
                // become a high overhead swing. Both overwrite the basic swing above.
                if (combat.family().equals("spear") || combat.motion().equals("sprint")) {
                    main.xRot = -1.35F - 0.5F * (float) Math.sin(progress * Math.PI);
                    main.yRot = sideReach * 0.1F;
                    model.body.xRot = 0.12F * (float) Math.sin(progress * Math.PI);
                } else if (combat.motion().equals("air") || combat.family().equals("greatsword")) {
                    main.xRot = -2.7F + swing * 1.2F; main.yRot = sideReach * 0.12F;
                    model.body.xRot = 0.18F * swing;
                }
                // Two-handed attacks other than fist make the off arm follow the main arm.
                if (combat.motion().equals("two_hand") && !combat.family().equals("fist")) {
                    off.xRot = main.xRot + 0.15F; off.yRot = main.yRot + sideReach * 0.4F;
                    off.zRot = -main.zRot;
                }
            }
            case "GUARD" -> {
                main.xRot = -1.65F; main.yRot = -0.45F; main.zRot = -0.35F;
                off.xRot = -1.4F; off.yRot = 0.45F; off.zRot = 0.35F;
            }
            case "DODGE" -> {
                if (combat.motion().equals("step")) {
                    model.body.xRot = 0.2F; main.xRot = -0.7F; off.xRot = -0.7F;
                    // Step dodges scissor the legs, and the legs return to neutral as progress
                    // reaches 1.
                    model.rightLeg.xRot = -0.9F * (1F - progress); model.leftLeg.xRot = 0.9F * (1F - progress);
                } else { main.xRot = -1.8F; off.xRot = -1.8F; model.rightLeg.xRot = -1.1F; model.leftLeg.xRot = -1.1F; }
            }
            case "CHARGE" -> {
                model.body.xRot = 0.35F; main.xRot = -2.4F; main.yRot = -0.3F;
                off.xRot = -2.3F; off.yRot = 0.3F; model.rightLeg.xRot = -0.4F; model.leftLeg.xRot = -0.4F;
            }
            // The backward lean of a stagger shrinks linearly to 0 over the action.
            case "STAGGER" -> { model.body.xRot = -0.3F * (1F - progress); main.xRot = -0.5F; off.xRot = -0.5F; }
            default -> {}
        }
    }

    /**
     * Smoothstep: 0 gives 0, 0.5 gives 0.5 and 1 gives 1, easing in and out for inputs in 0..1.
     */
    private static float smooth(float value) { return value * value * (3 - 2 * value); }
    /**
     * Linear interpolation; amount 0 returns from, and 1 returns to.
     */
    private static float mix(float from, float to, float amount) { return from + (to - from) * amount; }
}
