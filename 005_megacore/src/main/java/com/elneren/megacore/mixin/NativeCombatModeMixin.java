/*
 * Cancels PlayerPatch.toEpicFightMode at its head when the main hand holds a bow or crossbow or a
 * Spell Engine cast process exists. On the server it also cancels when NativeCombatPresentation
 * owns the player's pose. In every other case the mode switch proceeds as native.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.skills.NativeCombatPresentation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.spell_engine.internals.casting.SpellCaster;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/** Refuses Epic Fight mode while holding a bow or crossbow, casting a spell, or while a pose is owned. */
@Mixin(value = PlayerPatch.class, remap = false)
public abstract class NativeCombatModeMixin {

	@Inject(method = "toEpicFightMode", at = @At("HEAD"), cancellable = true)
	private void megacore$singlePoseOwner(boolean synchronize, CallbackInfo callback) {
		final var player = (Player) ((PlayerPatch<?>) (Object) this).getOriginal();
		// A patch with no player yet falls through to the native switch.
		if (player == null) return;
		final Item mainHand = player.getMainHandItem().getItem();
		// The ownsPose test runs only for a ServerPlayer, so on the client only the item and
		// cast-process tests apply; the cast to SpellCaster.Player requires the player to
		// implement that interface.
		if (mainHand instanceof BowItem || mainHand instanceof CrossbowItem
				|| ((SpellCaster.Player) player).getSpellCastProcess() != null
				|| player instanceof ServerPlayer serverPlayer
				&& NativeCombatPresentation.ownsPose(serverPlayer)) {
			callback.cancel();
		}
	}
}
