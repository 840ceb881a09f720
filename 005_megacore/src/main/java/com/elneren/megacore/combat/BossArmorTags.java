package com.elneren.megacore.combat;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

/** Entity type tags that give a boss rank (and its armor floor) without stored data. */
public final class BossArmorTags {
    public static final TagKey<EntityType<?>> BOSSES = tag("bosses");
    public static final TagKey<EntityType<?>> MINI_BOSSES = tag("mini_bosses");

    private BossArmorTags() {}

    private static TagKey<EntityType<?>> tag(String path) {
        return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("megacore", path));
    }
}
