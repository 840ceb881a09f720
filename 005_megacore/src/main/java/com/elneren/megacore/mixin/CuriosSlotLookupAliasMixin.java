/*
 * Passes slot identifiers through RpgEquipmentSlotPolicy.canonical before Curios looks them up, so
 * alias names reach the same handlers. This applies only to player wearers. Other entities keep
 * their identifiers unchanged.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.inventory.RpgEquipmentSlotPolicy;

import java.util.Arrays;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import top.theillusivec4.curios.common.capability.CurioInventoryCapability;

@Mixin(value = CurioInventoryCapability.class, remap = false)
public abstract class CuriosSlotLookupAliasMixin {

	@Shadow
	public abstract LivingEntity getWearer();

	@ModifyVariable(method = "getStacksHandler", at = @At("HEAD"), argsOnly = true, remap = false)
	private String megacore$lookup(String id) {
		return this.getWearer() instanceof Player ? RpgEquipmentSlotPolicy.canonical(id) : id;
	}

	@ModifyVariable(method = "findCurios(Z[Ljava/lang/String;)Ljava/util/List;", at = @At("HEAD"), argsOnly = true, remap = false)
	private String[] megacore$find(String[] ids) {
		// Duplicates are dropped after mapping, so two aliases of one slot make Curios search that
		// slot once.
		return this.getWearer() instanceof Player
			? Arrays.stream(ids).map(RpgEquipmentSlotPolicy::canonical).distinct().toArray(String[]::new)
			: ids;
	}

}
