/*
 * Lets CloakEquipment swap what a player reports as worn equipment. getItemBySlot returns
 * CloakEquipment's viewed stack for a slot when one exists. getArmorSlots returns its adjusted
 * list. A null answer keeps vanilla's result in both cases.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.inventory.CloakEquipment;

import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class CloakPlayerArmorViewMixin {
    @Inject(method = "getItemBySlot", at = @At("HEAD"), cancellable = true)
    private void megacore$viewChest(EquipmentSlot slot, CallbackInfoReturnable<ItemStack> cir) {
        // Checked at HEAD, so vanilla's lookup is skipped while a view exists for that slot.
        ItemStack view = CloakEquipment.viewedSlot((Player) (Object) this, slot);
        if (view != null) cir.setReturnValue(view);
    }

    @Inject(method = "getArmorSlots", at = @At("RETURN"), cancellable = true)
    private void megacore$viewArmor(CallbackInfoReturnable<Iterable<ItemStack>> cir) {
        // The vanilla list is passed in, and the view is built from it.
        List<ItemStack> view = CloakEquipment.viewedArmor((Player) (Object) this, cir.getReturnValue());
        if (view != null) cir.setReturnValue(view);
    }
}
