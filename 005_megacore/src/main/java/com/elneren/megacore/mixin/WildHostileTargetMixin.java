/*
 * Post-processes NeoForge's change-target hook after the LivingChangeTargetEvent has been fired
 * and returned, so the policy has the final say over any listener. remap is false because
 * CommonHooks is a NeoForge class, not a mapped Minecraft one.
 */
package com.elneren.megacore.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.elneren.megacore.combat.WildHostileCombatPolicy;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(CommonHooks.class)
public abstract class WildHostileTargetMixin {
    // Clears a forbidden new target, and un-cancels the event when cancelling would keep a forbidden current target.
    @ModifyReturnValue(method = "onLivingChangeTarget", at = @At("RETURN"), remap = false)
    private static LivingChangeTargetEvent megacore$target(LivingChangeTargetEvent event, LivingEntity entity, LivingEntity proposed, LivingChangeTargetEvent.ILivingTargetType type) {
        // Judges the target the listeners left in the event, which may differ from the proposed
        // one.
        boolean forbidden = WildHostileCombatPolicy.forbidden(entity, event.getNewAboutToBeSetTarget());
        // Example: a mob already targeting a forbidden entity has its switch to a new target
        // cancelled. Left alone, it keeps the forbidden target. Un-cancelling with a null new
        // target makes the caller proceed with null instead.
        boolean retainsForbidden = event.isCanceled() && entity instanceof Mob mob
                && WildHostileCombatPolicy.forbidden(entity, mob.getTarget());
        if (forbidden || retainsForbidden) {
            event.setNewAboutToBeSetTarget(null);
            if (retainsForbidden) {
                event.setCanceled(false);
            }
        }
        return event;
    }
}
