/*
 * Gates Epic Fight's SkillContainer so that skills in the dodge, guard, weapon-innate, mover and
 * identity slots report disabled and refuse use. Combo attacks are also refused for a server
 * player who is casting or whose pose NativeCombatPresentation owns. Three HEAD injections share
 * two helper checks: isDisabled consults only the slot list, while canUse, requestCasting and
 * requestHold consult the full blocked check and return false without running the native logic.
 * When neither check matches, the original method runs unchanged.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.skills.ClassSkillInputService;
import com.elneren.megacore.skills.NativeCombatPresentation;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.api.event.types.player.SkillCastEvent;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.skill.SkillSlot;
import yesman.epicfight.skill.SkillSlots;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/** Disables unapproved native skill slots and blocks combo attacks while a cast or pose owns the player. */
@Mixin(value = SkillContainer.class, remap = false)
public abstract class NativeCombatActionsMixin {

	@Shadow public abstract SkillSlot getSlot();

	private boolean megacore$unapprovedSlot() {
		final var slot = this.getSlot();
		return slot == SkillSlots.DODGE || slot == SkillSlots.GUARD
				|| slot == SkillSlots.WEAPON_INNATE || slot == SkillSlots.MOVER
				|| slot == SkillSlots.IDENTITY;
	}

	/**
	 * True for any unapproved slot. For the combo slot, it is true only when the patch's original
	 * is a ServerPlayer that is casting or has an owned pose. A non-server original, such as a
	 * client player, never blocks combos here.
	 */
	private boolean megacore$blocked(PlayerPatch<?> playerPatch) {
		if (this.megacore$unapprovedSlot()) return true;
		return this.getSlot() == SkillSlots.COMBO_ATTACKS
				&& playerPatch.getOriginal() instanceof ServerPlayer player
				&& (ClassSkillInputService.isCasting(player)
				|| NativeCombatPresentation.ownsPose(player));
	}

	/**
	 * Forces true only for the unapproved slots, so combo attacks still count as enabled even
	 * while they are blocked from use.
	 */
	@Inject(method = "isDisabled", at = @At("HEAD"), cancellable = true)
	private void megacore$disabledSlot(CallbackInfoReturnable<Boolean> callback) {
		if (this.megacore$unapprovedSlot()) callback.setReturnValue(true);
	}

	@Inject(method = "canUse", at = @At("HEAD"), cancellable = true)
	private void megacore$approvedActions(PlayerPatch<?> playerPatch, SkillCastEvent event,
			CallbackInfoReturnable<Boolean> callback) {
		if (this.megacore$blocked(playerPatch)) callback.setReturnValue(false);
	}

	/**
	 * One handler serves both server request methods, so both must take the same
	 * (ServerPlayerPatch, CompoundTag) parameters.
	 */
	@Inject(method = { "requestCasting", "requestHold" }, at = @At("HEAD"), cancellable = true)
	private void megacore$approvedServerActions(ServerPlayerPatch playerPatch, CompoundTag args,
			CallbackInfoReturnable<Boolean> callback) {
		if (this.megacore$blocked(playerPatch)) callback.setReturnValue(false);
	}
}
