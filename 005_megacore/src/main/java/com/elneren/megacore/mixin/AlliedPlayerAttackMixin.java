/*
 * Wraps Player.attack in two ways. Attacks the combat policy forbids are dropped before the
 * original runs. Permitted attacks run inside a policy scope that marks this player as the acting
 * attacker.
 */
package com.elneren.megacore.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elneren.megacore.combat.WildHostileCombatPolicy;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Player.class)
public abstract class AlliedPlayerAttackMixin {
	@WrapMethod(method = "attack")
	private void megacore$alliedAttack(Entity target, Operation<Void> original) {
		Entity attacker = (Entity) (Object) this;
		if (WildHostileCombatPolicy.forbidden(attacker, target)) return;
		// The try-with-resources closes the scope whether the original attack returns or throws.
		try (WildHostileCombatPolicy.Scope ignored = WildHostileCombatPolicy.acting(attacker)) {
			original.call(target);
		}
	}
}
