/*
 * Declares one entity-type tag key, megacore:bleed_immune, for matching entity types against; the
 * private constructor prevents instances.
 */
package com.elneren.megacore.skills;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

public final class BleedingTags {
    public static final TagKey<EntityType<?>> IMMUNE = TagKey.create(
            Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("megacore", "bleed_immune")
    );

    private BleedingTags() {
    }
}
