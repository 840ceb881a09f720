package com.elneren.megacore.mixin;

import com.elneren.megacore.combat.CreativeAggroService;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mob AI checks canBeSeenAsEnemy() before targeting a player. When the player
 * is to be treated as survival for AI, only invulnerability decides the
 * result, instead of adding a condition to each individual mob AI.
 */
@Mixin(Player.class)
public abstract class PlayerCreativeAggroMixin {
    @Inject(method = "canBeSeenAsEnemy", at = @At("HEAD"), cancellable = true)
    private void megacore$allowForcedCreativeTarget(CallbackInfoReturnable<Boolean> callback) {
        // Otherwise the vanilla result stands.
        if (CreativeAggroService.shouldTreatAsSurvivalForAi((Player) (Object) this)) {
            // Invulnerable players still cannot be targeted even when treated as survival.
            callback.setReturnValue(!((Player) (Object) this).isInvulnerable());
        }
    }
}
