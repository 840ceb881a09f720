/*
 * Lets CombatAttackHand put another stack in place of a living entity's main-hand weapon. While
 * its override for the entity is non-null, getMainHandItem, getWeaponItem and getItemInHand for
 * the main hand all return that stack. A main-hand break is then reported as an off-hand break.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.combat.CombatAttackHand;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class CombatAttackHandMixin {

	@ModifyVariable(method = "onEquippedItemBroken", at = @At("HEAD"), argsOnly = true)
	private EquipmentSlot megacore$breakSlot(EquipmentSlot slot) {
		// Only a main-hand break during an active override is remapped. Every other slot, or any
		// break with no override, passes through unchanged.
		return slot == EquipmentSlot.MAINHAND && CombatAttackHand.override((LivingEntity) (Object) this) != null ? EquipmentSlot.OFFHAND : slot;
	}

	@Inject(method = {"getMainHandItem", "getWeaponItem"}, at = @At("HEAD"), cancellable = true)
	private void megacore$weapon(CallbackInfoReturnable<ItemStack> callback) {
		ItemStack override = CombatAttackHand.override((LivingEntity) (Object) this);
		if (override != null) {
			callback.setReturnValue(override);
		}
	}

	@Inject(method = "getItemInHand", at = @At("HEAD"), cancellable = true)
	private void megacore$hand(InteractionHand hand, CallbackInfoReturnable<ItemStack> callback) {
		// Off-hand lookups are untouched. The main hand reuses the weapon hook, so every path
		// yields the same override stack.
		if (hand == InteractionHand.MAIN_HAND) {
			megacore$weapon(callback);
		}
	}

}
