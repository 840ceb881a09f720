/*
 * Declares item tag keys in the megacore namespace that the weapon code checks to assign a class
 * and to decide whether a weapon develops. DEVELOPING_WEAPONS points at the enhanceable_weapons
 * tag.
 */
package com.elneren.megacore.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class RpgWeaponTags {
    public static final TagKey<Item> WARRIOR_WEAPONS = itemTag("warrior_weapons");
    public static final TagKey<Item> ROGUE_WEAPONS = itemTag("rogue_weapons");
    public static final TagKey<Item> ARCHER_WEAPONS = itemTag("archer_weapons");
    public static final TagKey<Item> DEVELOPING_WEAPONS = itemTag("enhanceable_weapons");

    private RpgWeaponTags() {}

    private static TagKey<Item> itemTag(String path) {
        return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("megacore", path));
    }
}
