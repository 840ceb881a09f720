/*
 * Attaches UniversalBackTrophyRenderer as the Curios renderer for an item looked up by id, and
 * fails at once if the id names no registered item.
 */
package com.elneren.megacore.client;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

public final class ActiveTrophyClientRegistry {
    private ActiveTrophyClientRegistry() {
    }

    public static void register(ResourceLocation itemId) {
        Item item = BuiltInRegistries.ITEM.get(itemId);
        // The item registry falls back to air for an unknown id, so getting air back means the id
        // was not registered.
        if (item == Items.AIR) {
            throw new IllegalStateException("Cannot register active trophy renderer for missing item " + itemId);
        }
        CuriosRendererRegistry.register(item, UniversalBackTrophyRenderer::new);
    }
}
