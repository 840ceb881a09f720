/*
 * Answers whether any Curios slot of the player holds the item named by a registry id; a player
 * without a Curios inventory counts as not equipped.
 */
package com.elneren.megamalum;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

import top.theillusivec4.curios.api.CuriosApi;

final class CourseEquipment {
    private CourseEquipment() {}

    static boolean equipped(ServerPlayer player, String spiritId) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(spiritId));
        return CuriosApi.getCuriosInventory(player)
                .map(inventory -> inventory.findFirstCurio(item).isPresent())
                .orElse(false);
    }
}
