/*
 * Wears down a player's cloak whenever chest equipment takes damage on the server. After vanilla
 * damages equipment, the hook checks that the damage is positive and the chest slot was among
 * those hit. If so, it shows the cloak as the chest item for a moment and runs the NeoForge
 * armor-hurt hook for the chest slot.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.inventory.CloakEquipment;

import java.util.Arrays;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.CommonHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class CloakDurabilityMixin {
    @Inject(method = "doHurtEquipment", at = @At("TAIL"))
    private void megacore$damageCloak(DamageSource source, float damage,
                                      EquipmentSlot[] slots, CallbackInfo ci) {
        if ((Object) this instanceof Player player && player.level() instanceof ServerLevel
                && !(damage <= 0.0F) && Arrays.stream(slots).anyMatch(slot -> slot == EquipmentSlot.CHEST)) {
            ItemStack cloak = CloakEquipment.get(player);
            if (!cloak.isEmpty()) {
                // The scope shows the cloak as the chest item only until it closes, around the one
                // hurt call.
                try (CloakEquipment.Scope ignored = CloakEquipment.view(player, cloak, false)) {
                    CommonHooks.onArmorHurt(source, new EquipmentSlot[]{ EquipmentSlot.CHEST },
                            Math.max(1, (int) (damage / 4.0F)), player);
                }
            }
        }
    }
}
