/*
 * Holds the fixed list of Cataclysm structures whose generated containers are budgeted, and maps a
 * list of container anchors to the subset to keep. Each of the eight profiles pairs a
 * cataclysm:<path> structure id with the same loot table key and a budget of
 * RETAINED_EXPLORATION_CACHES. Choosing anchors is delegated to SpatialCacheSelection after the
 * positions are converted to Point3.
 */
package com.elneren.megacataclysm.loot;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ActTwoDungeonLootBudget {
    public static final int RETAINED_EXPLORATION_CACHES = 2;

    /**
     * Map.copyOf yields an unmodifiable map whose iteration order is unspecified, so the insertion
     * order in buildProfiles does not carry through to profiles().
     */
    private static final Map<ResourceLocation, Profile> PROFILES = buildProfiles();

    private ActTwoDungeonLootBudget() {
    }

    public static List<Profile> profiles() {
        return List.copyOf(PROFILES.values());
    }

    /**
     * Returns null for a structure id that has no profile.
     */
    public static Profile profile(ResourceLocation structureId) {
        return PROFILES.get(structureId);
    }

    public static Set<BlockPos> selectRetainedAnchors(List<BlockPos> anchors, int budget) {
        // distinct() runs before toMap, which would throw if two equal positions produced the same
        // Point3 key.
        Map<SpatialCacheSelection.Point3, BlockPos> positions = anchors.stream()
                .distinct()
                .collect(Collectors.toMap(
                        position -> new SpatialCacheSelection.Point3(position.getX(), position.getY(), position.getZ()),
                        BlockPos::immutable));
        // The LinkedHashSet keeps the order in which select returned the points.
        return SpatialCacheSelection.select(List.copyOf(positions.keySet()), budget).stream()
                .map(positions::get)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static Map<ResourceLocation, Profile> buildProfiles() {
        LinkedHashMap<ResourceLocation, Profile> result = new LinkedHashMap<>();
        add(result, "soul_black_smith", 1);
        add(result, "ruined_citadel", 2);
        add(result, "burning_arena", 3);
        add(result, "ancient_factory", 4);
        add(result, "sunken_city", 5);
        add(result, "cursed_pyramid", 6);
        add(result, "frosted_prison", 7);
        add(result, "acropolis", 8);
        return Map.copyOf(result);
    }

    private static void add(Map<ResourceLocation, Profile> profiles, String structurePath, int chapter) {
        ResourceLocation structureId = ResourceLocation.fromNamespaceAndPath("cataclysm", structurePath);
        ResourceLocation lootTableId = ResourceLocation.parse("megarewards:chests/bonus_chest_lite");
        profiles.put(structureId, new Profile(
                structureId,
                ResourceKey.create(Registries.LOOT_TABLE, lootTableId),
                RETAINED_EXPLORATION_CACHES));
    }

    public record Profile(
            ResourceLocation structureId,
            ResourceKey<LootTable> fragmentLootTable,
            int retainedCaches) {
        public Profile {
            // A budget of zero is allowed and makes select return an empty set, so every cache of
            // that structure gets removed.
            if (retainedCaches < 0) {
                throw new IllegalArgumentException("Retained cache budget cannot be negative");
            }
        }
    }
}
