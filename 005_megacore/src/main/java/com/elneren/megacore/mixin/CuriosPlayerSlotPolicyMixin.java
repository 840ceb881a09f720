/*
 * After Curios works out the slot types for an entity type, replaces the player map with what
 * RpgEquipmentSlotPolicy.playerSlots makes of it. Other entity types get the Curios result
 * unchanged.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.inventory.RpgEquipmentSlotPolicy;

import java.util.Map;

import net.minecraft.world.entity.EntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.theillusivec4.curios.api.type.ISlotType;
import top.theillusivec4.curios.common.data.CuriosEntityManager;

@Mixin(value = CuriosEntityManager.class, remap = false)
public abstract class CuriosPlayerSlotPolicyMixin {

	@Inject(method = "getEntitySlots", at = @At("RETURN"), cancellable = true, remap = false)
	private void megacore$playerEquipmentCategories(EntityType<?> type, CallbackInfoReturnable<Map<String, ISlotType>> callback) {
		if (type == EntityType.PLAYER) {
			// Runs at the return, so the policy receives the full map Curios built.
			callback.setReturnValue(RpgEquipmentSlotPolicy.playerSlots(callback.getReturnValue()));
		}
	}

}
