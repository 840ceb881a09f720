/*
 * Redirects the inventoryTick call inside a Curios tick lambda. A stack is ticked inside a view
 * scope that shows it as the chest item when two things hold: it is a cloak, and it is the same
 * instance CloakEquipment returns for the player. Every other stack ticks as before.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.inventory.CloakEquipment;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import top.theillusivec4.curios.common.event.CuriosEventHandler;

/**
 * Ticks the player's equipped cloak in Curios while it is viewed as the chest item.
 */
@Mixin(value = CuriosEventHandler.class, remap = false)
public abstract class CloakNativeTickMixin {
    @Redirect(method = "lambda$tick$25",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/ItemStack;inventoryTick(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/Entity;IZ)V"),
            require = 1)
    private static void megacore$tick(ItemStack stack, Level level, Entity entity, int slot, boolean held) {
        if (entity instanceof Player player && CloakEquipment.accepts(stack)
                && CloakEquipment.get(player) == stack) {
            // try-with-resources closes the scope even if inventoryTick throws.
            try (CloakEquipment.Scope ignored = CloakEquipment.view(player, stack, false)) {
                stack.inventoryTick(level, entity, slot, held);
            }
        } else {
            stack.inventoryTick(level, entity, slot, held);
        }
    }
}
