/*
 * Adds the cloak to enchantment lookups on a living entity. After vanilla visits the worn
 * equipment, the cloak's enchantments are visited too. A chest-slot enchantment's level becomes
 * the higher of the equipment level and the cloak's level. Both hooks are skipped while
 * CloakEquipment reports a viewed chest for the entity, when the cloak already stands in as the
 * chest item.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.inventory.CloakEquipment;
import com.elneren.megacore.inventory.CloakEvents;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnchantmentHelper.class)
public abstract class CloakEnchantmentMixin {
    @Inject(method = "runIterationOnEquipment", at = @At("TAIL"))
    private static void megacore$cloakEffects(LivingEntity entity, EnchantmentHelper.EnchantmentInSlotVisitor visitor,
                                              CallbackInfo ci) {
        // Runs after vanilla's pass, so the visitor sees the cloak after all the regular
        // equipment.
        if (CloakEquipment.viewedChest(entity) == null) {
            CloakEvents.enchantments(CloakEquipment.get(entity), entity, visitor);
        }
    }

    @Inject(method = "getEnchantmentLevel", at = @At("RETURN"), cancellable = true)
    private static void megacore$cloakLevel(Holder<Enchantment> enchantment, LivingEntity entity,
                                            CallbackInfoReturnable<Integer> cir) {
        // Only enchantments that apply to the chest slot take the cloak into account.
        if (CloakEquipment.viewedChest(entity) == null &&
                enchantment.value().matchingSlot(EquipmentSlot.CHEST)) {
            // Example: Protection II on the chestplate and III on the cloak report 3; a cloak
            // without Protection leaves 2.
            cir.setReturnValue(Math.max(cir.getReturnValue(),
                    EnchantmentHelper.getItemEnchantmentLevel(enchantment, CloakEquipment.get(entity))));
        }
    }
}
