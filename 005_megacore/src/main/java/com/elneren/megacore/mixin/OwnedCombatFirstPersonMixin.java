/*
 * Reshapes first-person arm rendering from client skill-cast and combat state, but only when
 * animated first person is enabled. During a combat attack the swing value is zeroed, so the
 * vanilla swing does not compete with the custom arm motion. After vanilla's arm transform, an
 * active non-passive skill cast pushes and turns the arm by its progress and takes precedence.
 * Otherwise guard, attack and charge actions each add a pose, mirrored for the left arm.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.ClientCombatState;
import com.elneren.megacore.client.ClientSkillCastState;
import com.elneren.megacore.client.CombatClientSettings;
import com.elneren.megacore.network.CombatStatePayload;
import com.elneren.megacore.network.SkillCastVisualPayload;
import com.elneren.megacore.skills.SkillAnimationPolicy;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class OwnedCombatFirstPersonMixin {
    /**
     * ordinal 2 with argsOnly selects the third float parameter of renderArmWithItem, which this
     * method treats as the swing.
     */
    @ModifyVariable(method = "renderArmWithItem", at = @At("HEAD"), ordinal = 2, argsOnly = true)
    private float megacore$ownedSwing(float swing) {
        if (!CombatClientSettings.get().animatedFirstPerson) return swing;
        CombatStatePayload state = ClientCombatState.get(Minecraft.getInstance().player);
        return state != null && state.action().equals("ATTACK") ? 0f : swing;
    }

    @Inject(method = "applyItemArmTransform", at = @At("TAIL"))
    private void megacore$firstPerson(PoseStack pose, HumanoidArm hand, float equip, CallbackInfo ci) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !CombatClientSettings.get().animatedFirstPerson) return;
        // A sign of +1 for the right arm and -1 for the left mirrors every sideways translation
        // and yaw.
        float side = hand == HumanoidArm.RIGHT ? 1f : -1f;
        SkillCastVisualPayload cast = ClientSkillCastState.get(player);
        if (cast != null && !SkillAnimationPolicy.passiveActivation(cast.skill())) {
            float progress = ClientSkillCastState.progress(player, cast, 0F);
            // At full cast progress the arm sits 0.14 forward and turned 30 degrees, and it is
            // pitched -15 degrees.
            pose.translate(side * -0.08D, -0.04D, -0.14D * progress);
            pose.mulPose(Axis.YP.rotationDegrees(side * (10F + 20F * progress)));
            pose.mulPose(Axis.XP.rotationDegrees(-15F * progress));
            return;
        }
        CombatStatePayload combat = ClientCombatState.get(player);
        if (combat == null) return;
        // No partial tick is added here, so progress advances once per game tick.
        float elapsed = player.level().getGameTime() - combat.startedAt();
        // GUARD keeps its pose past its duration, while every other action stops once its duration
        // has elapsed.
        if (!combat.action().equals("GUARD") && elapsed > combat.duration()) return;
        float progress = Math.clamp(elapsed / Math.max(1, combat.duration()), 0f, 1f);
        if (combat.action().equals("GUARD")) {
            pose.translate(side * -0.20D, 0.15D, -0.15D);
            pose.mulPose(Axis.ZP.rotationDegrees(side * 45f));
        } else if (combat.action().equals("ATTACK")) {
            boolean mainArm = hand == player.getMainArm();
            // When offhand is false only the main arm animates, and when it is true only the other
            // arm does. A two_hand motion animates both arms.
            if (mainArm != combat.offhand() || combat.motion().equals("two_hand")) {
                // The windup reaches -50 at contact, then swings 150 degrees over the next 0.25 of
                // progress and holds at 100. With contact 0.4, progress 0.2 gives -25 and 0.525
                // gives 25.
                float contact = Math.max(0.05f, combat.contact());
                float angle = progress < contact
                        ? -50f * progress / contact
                        : -50f + 150f * Math.min(1f, (progress - contact) / 0.25f);
                if (combat.family().equals("spear") || combat.motion().equals("sprint")) {
                    // Spear and sprint attacks thrust the arm forward instead of rotating it,
                    // peaking at 0.65 at half progress.
                    pose.translate(0D, 0D, -0.65D * Math.sin(progress * Math.PI));
                } else if (combat.family().equals("greatsword") || combat.motion().equals("air")) {
                    pose.mulPose(Axis.XP.rotationDegrees(angle));
                } else {
                    // The default swing turns the arm sideways, mirrored by side, and adds 35% of
                    // the angle as pitch.
                    pose.mulPose(Axis.YP.rotationDegrees(side * angle));
                    pose.mulPose(Axis.XP.rotationDegrees(angle * 0.35f));
                }
            }
        } else if (combat.action().equals("CHARGE")) {
            pose.translate(side * -0.15D, 0.20D, 0.15D);
            pose.mulPose(Axis.XP.rotationDegrees(-45f));
        }
    }
}
