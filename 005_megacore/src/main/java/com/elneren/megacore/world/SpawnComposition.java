/*
 * Rebalances biome spawn entries for land hostiles and frequent elites, and tags biome and mob
 * pairs as local by habitat. balanceLocal() selects which entries are changed. The three-argument
 * balance() caps their weight and group size, then multiplies the weight for local entries.
 */
package com.elneren.megacore.world;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;

public final class SpawnComposition {
    /**
     * The weight caps for common and elite entries, the largest group for common entries, and the
     * factor applied to local weights.
     */
    public static final int COMMON_WEIGHT_CEILING = 20, COMMON_GROUP_LIMIT = 2, FREQUENT_ELITE_WEIGHT = 20, LOCAL_WEIGHT_MULTIPLIER = 5;
    public static final TagKey<Biome> SNOWY_BIOMES = biomeTag("snowy"), ARID_BIOMES = biomeTag("arid");
    public static final TagKey<EntityType<?>> SNOWY_MOBS = entityTag("snowy"), ARID_MOBS = entityTag("arid"), FREQUENT_ELITES = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("megacore", "frequent_natural_elites"));

    private SpawnComposition() {}
    private static TagKey<Biome> biomeTag(String habitat) { return TagKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("megacore", "spawn_habitats/" + habitat)); }
    private static TagKey<EntityType<?>> entityTag(String habitat) { return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("megacore", "spawn_habitats/" + habitat)); }

    /**
     * A null biome is never local; otherwise the biome and the type must both carry the snowy tag,
     * or both carry the arid tag.
     */
    public static boolean local(EntityType<?> type, Holder<Biome> biome) {
        return biome != null && ((biome.is(SNOWY_BIOMES) && type.is(SNOWY_MOBS)) || (biome.is(ARID_BIOMES) && type.is(ARID_MOBS)));
    }

    public static MobSpawnSettings.SpawnerData balance(MobSpawnSettings.SpawnerData entry) {
        return balanceLocal(entry, false);
    }

    public static MobSpawnSettings.SpawnerData balanceLocal(MobSpawnSettings.SpawnerData entry, boolean local) {
        // Entries that are neither on-ground monsters nor tagged frequent elites are returned
        // unchanged.
        if (!NearbySpawnSites.landHostile(entry.type) && !entry.type.is(FREQUENT_ELITES)) return entry;
        return balance(entry, entry.type.is(FREQUENT_ELITES), local);
    }

    static MobSpawnSettings.SpawnerData balance(MobSpawnSettings.SpawnerData entry, boolean elite) {
        return balance(entry, elite, false);
    }

    static MobSpawnSettings.SpawnerData balance(MobSpawnSettings.SpawnerData entry, boolean elite, boolean local) {
        // Zero-weight entries stay as they are, so they remain unspawnable.
        if (entry.getWeight().asInt() == 0) return entry;
        int weight = Math.min(entry.getWeight().asInt(), elite ? FREQUENT_ELITE_WEIGHT : COMMON_WEIGHT_CEILING);
        // The minimum group is always 1. A common entry with weight 100 and max group 4 becomes
        // weight 20 with groups of 1..2, or weight 100 if local. Elites always spawn alone.
        return new MobSpawnSettings.SpawnerData(entry.type, weight * (local ? LOCAL_WEIGHT_MULTIPLIER : 1), 1, elite ? 1 : Math.min(entry.maxCount, COMMON_GROUP_LIMIT));
    }
}
