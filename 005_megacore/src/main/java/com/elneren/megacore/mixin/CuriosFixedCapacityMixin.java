/*
 * Locks the slot capacity of Curios stack handlers worn by players. Adding transient or permanent
 * modifiers, recording legacy changes and copying modifiers from an old handler are all cancelled
 * for such wearers. A flag raised while deserializeNBT runs lets any of these calls made during
 * loading go through. Handlers of non-player wearers are never affected.
 */
package com.elneren.megacore.mixin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.common.inventory.CurioStacksHandler;

@Mixin(value = CurioStacksHandler.class, remap = false)
public abstract class CuriosFixedCapacityMixin {

	@Shadow
	@Final
	private ICuriosItemHandler itemHandler;

	/**
	 * True only between the head and the return of deserializeNBT, and it turns off the lock while
	 * set.
	 */
	@Unique
	private boolean megacore$readingSnapshot;

	@Inject(method = "deserializeNBT", at = @At("HEAD"), remap = false)
	private void megacore$readOldCapacity(CompoundTag tag, CallbackInfo callback) {
		this.megacore$readingSnapshot = true;
	}

	@Inject(method = "deserializeNBT", at = @At("RETURN"), remap = false)
	private void megacore$finishSnapshot(CompoundTag tag, CallbackInfo callback) {
		this.megacore$readingSnapshot = false;
	}

	@Unique
	private boolean megacore$fixedPlayer() {
		// The lock needs the flag clear, a non-null item handler and a Player wearer. A missing
		// handler or a mob wearer leaves every call alone.
		return !this.megacore$readingSnapshot && this.itemHandler != null && this.itemHandler.getWearer() instanceof Player;
	}

	/**
	 * One hook covers both modifier kinds, so neither can change a player's slot count.
	 */
	@Inject(method = {"addTransientModifier", "addPermanentModifier"}, at = @At("HEAD"), cancellable = true, remap = false)
	private void megacore$fixedModifiers(AttributeModifier modifier, CallbackInfo callback) {
		if (this.megacore$fixedPlayer()) {
			callback.cancel();
		}
	}

	@Inject(method = "addLegacyChange", at = @At("HEAD"), cancellable = true, remap = false)
	private void megacore$fixedLegacy(int amount, CallbackInfo callback) {
		if (this.megacore$fixedPlayer()) {
			callback.cancel();
		}
	}

	/**
	 * Keeps modifiers from the previous handler from being carried into a player's handler.
	 */
	@Inject(method = "copyModifiers", at = @At("HEAD"), cancellable = true, remap = false)
	private void megacore$discardOldModifiers(ICurioStacksHandler old, CallbackInfo callback) {
		if (this.megacore$fixedPlayer()) {
			callback.cancel();
		}
	}

}
