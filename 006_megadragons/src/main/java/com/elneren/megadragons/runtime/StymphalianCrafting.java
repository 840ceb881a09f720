/*
 * Whitelists a fixed set of Ice and Fire item and recipe ids: each check passes only when the
 * namespace is exactly iceandfire and the path is in the matching set.
 */
package com.elneren.megadragons.runtime;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class StymphalianCrafting {
    public static final Set<String> ITEMS = Set.of(
            "stymphalian_bird_feather",
            "stymphalian_arrow",
            "stymphalian_bird_dagger",
            "stymphalian_feather_bundle",
            "banner_pattern_bird"
    );
    /**
     * Recipe paths differ from item paths: the banner pattern recipe sits under banners/, and the
     * feather item has no recipe entry.
     */
    public static final Set<String> RECIPES = Set.of(
            "stymphalian_arrow",
            "stymphalian_bird_dagger",
            "stymphalian_feather_bundle",
            "banners/banner_pattern_bird"
    );

    public static boolean allowsItem(ResourceLocation id) {
        return id.getNamespace().equals("iceandfire") && ITEMS.contains(id.getPath());
    }

    public static boolean allowsRecipe(ResourceLocation id) {
        return id.getNamespace().equals("iceandfire") && RECIPES.contains(id.getPath());
    }

    private StymphalianCrafting() {
    }
}
