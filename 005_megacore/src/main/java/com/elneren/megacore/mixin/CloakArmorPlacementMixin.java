/*
 * Stops players from equipping cloak items through the item's canEquip check. For a player, any
 * stack that CloakEquipment.accepts returns false for every slot. Other entities and other items
 * keep the item's own answer.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.inventory.CloakEquipment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.extensions.IItemExtension;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = IItemExtension.class, remap = false)
public interface CloakArmorPlacementMixin {
    @Inject(method = "canEquip", at = @At("HEAD"), cancellable = true)
    private void megacore$cloakOnly(ItemStack stack, EquipmentSlot slot,
                                    LivingEntity entity, CallbackInfoReturnable<Boolean> cir) {
        // Injected at HEAD and cancelled, so the item's own canEquip never runs for these cases.
        if (entity instanceof Player && CloakEquipment.accepts(stack)) cir.setReturnValue(false);
    }
}
