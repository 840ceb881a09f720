/*
 * Holds two tag keys in the megacore namespace, one over items and one over entity types; which
 * entries they match comes from tag data, not from this code.
 */
package com.elneren.megacore.enhancement;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class EnhancementTags {
    public static final TagKey<Item> ENHANCEABLE_WEAPONS = TagKey.create(
            Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("megacore", "enhanceable_weapons")
    );
    public static final TagKey<EntityType<?>> ANCIENT_WHETSTONE_SOURCES = TagKey.create(
            Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("megacore", "ancient_whetstone_sources")
    );

    /**
     * Private so the class only carries constants.
     */
    private EnhancementTags() {
    }
}
