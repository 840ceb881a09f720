/*
 * Checks a loaded server's registries and throws IllegalStateException if natural resource ores
 * can still generate. enforce collects the ids in the mod's placed-feature removal tag and
 * requires the tag to cover the fixed vanilla lists and any listed mod features that are
 * registered. It then walks every biome's generation steps and flags any feature that is on those
 * lists or whose ore configuration targets an ore-like block. Violations are gathered in sorted
 * sets and reported together; only when there are none does it log counts and return.
 */
package com.elneren.megamining.mine;

import com.elneren.megamining.MegaMining;

import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.neoforge.common.Tags;

/** Verifies that natural ore placements are removed from all biomes. */
public final class NaturalResourcePolicy {
    /** Placed-feature tag listing the natural ore features to be removed. */
    private static final TagKey<PlacedFeature> REMOVED_NATURAL_ORES =
        TagKey.create(Registries.PLACED_FEATURE, id("megamining:natural_resource_ores"));

    /**
     * Each of these must appear in the removal tag, and a biome that still carries one is a
     * violation.
     */
    private static final Set<ResourceLocation> VANILLA_RESOURCE_ORE_FEATURES = Set.of(
        id("minecraft:ore_coal_lower"), id("minecraft:ore_coal_upper"),
        id("minecraft:ore_iron_middle"), id("minecraft:ore_iron_small"), id("minecraft:ore_iron_upper"),
        id("minecraft:ore_gold_extra"), id("minecraft:ore_gold"), id("minecraft:ore_gold_lower"),
        id("minecraft:ore_redstone"), id("minecraft:ore_redstone_lower"),
        id("minecraft:ore_diamond"), id("minecraft:ore_diamond_medium"),
        id("minecraft:ore_diamond_large"), id("minecraft:ore_diamond_buried"),
        id("minecraft:ore_lapis"), id("minecraft:ore_lapis_buried"), id("minecraft:ore_emerald"),
        id("minecraft:ore_copper"), id("minecraft:ore_copper_large"),
        id("minecraft:ore_gold_deltas"), id("minecraft:ore_gold_nether"),
        id("minecraft:ore_quartz_deltas"), id("minecraft:ore_quartz_nether"),
        id("minecraft:ore_ancient_debris_large"), id("minecraft:ore_debris_small")
    );

    /**
     * Required only when registered, so a server without these features still passes.
     */
    private static final Set<ResourceLocation> KNOWN_MODDED_RESOURCE_ORE_FEATURES = Set.of(
        id("born_in_chaos_v1:infected_diamond_ore_feature"),
        id("born_in_chaos_v1:infected_deepslate_diamond_ore_feature"),
        id("iceandfire:silver_ore"), id("iceandfire:sapphire_ore"),
        id("desertsanddunes:sandstone_quartz_ore"),
        id("desertsanddunes:red_sandstone_quartz_ore")
    );

    /**
     * Matched by id alone, because isResourceOre recognises only OreConfiguration features.
     */
    private static final Set<ResourceLocation> VANILLA_RESOURCE_FORMATIONS = Set.of(
        id("minecraft:amethyst_geode")
    );

    private NaturalResourcePolicy() { }

    public static void enforce(MinecraftServer server) {
        // registryOrThrow fails if the registry is absent, and a missing removal tag throws before
        // any check runs.
        Registry<PlacedFeature> placedFeatures =
            server.registryAccess().registryOrThrow(Registries.PLACED_FEATURE);
        // A TreeSet keeps ids sorted and unique, so the messages and the logged count are stable.
        Set<ResourceLocation> taggedForRemoval = new TreeSet<>();
        HolderSet<PlacedFeature> tagTargets = placedFeatures.getTag(REMOVED_NATURAL_ORES).orElseThrow(
            () -> new IllegalStateException("Missing placed-feature tag " + REMOVED_NATURAL_ORES.location()));
        tagTargets.stream().map(NaturalResourcePolicy::featureId).forEach(taggedForRemoval::add);

        Set<String> violations = new TreeSet<>();
        for (ResourceLocation required : VANILLA_RESOURCE_ORE_FEATURES) {
            if (!taggedForRemoval.contains(required)) {
                violations.add("removal tag misses required vanilla feature " + required);
            }
        }
        for (ResourceLocation required : VANILLA_RESOURCE_FORMATIONS) {
            if (!taggedForRemoval.contains(required)) {
                violations.add("removal tag misses required vanilla formation " + required);
            }
        }
        for (ResourceLocation known : KNOWN_MODDED_RESOURCE_ORE_FEATURES) {
            // getOptional keeps an unregistered mod feature from counting as a violation.
            if (placedFeatures.getOptional(known).isPresent() && !taggedForRemoval.contains(known)) {
                violations.add("removal tag misses loaded mod feature " + known);
            }
        }

        Registry<Biome> biomes = server.registryAccess().registryOrThrow(Registries.BIOME);
        // Scans every biome and every generation step; a feature left in several biomes produces
        // one message per biome.
        for (Holder.Reference<Biome> biome : biomes.holders().toList()) {
            for (HolderSet<PlacedFeature> step : biome.value().getGenerationSettings().features()) {
                for (Holder<PlacedFeature> feature : step) {
                    ResourceLocation featureId = featureId(feature);
                    // Flags a feature by id or by content. For example, a placed feature with an
                    // unknown id whose OreConfiguration targets a block path ending in _ore is
                    // still reported.
                    if (isKnownResourceOre(featureId) || isResourceOre(feature.value())) {
                        violations.add(biome.key().location() + " -> " + featureId);
                    }
                }
            }
        }

        // All violations go into one message, which is logged and then thrown.
        if (!violations.isEmpty()) {
            String message = "Natural authored-resource policy violation: " + violations;
            MegaMining.LOGGER.error(message);
            throw new IllegalStateException(message);
        }
        // The first number counts the ids in the tag, including any that no biome uses.
        MegaMining.LOGGER.info(
            "Natural resource registry verified: {} loaded ore placements removed from all {} biomes",
            taggedForRemoval.size(), biomes.size());
    }

    private static boolean isKnownResourceOre(ResourceLocation featureId) {
        return VANILLA_RESOURCE_ORE_FEATURES.contains(featureId)
            || VANILLA_RESOURCE_FORMATIONS.contains(featureId)
            || KNOWN_MODDED_RESOURCE_ORE_FEATURES.contains(featureId);
    }

    private static boolean isResourceOre(PlacedFeature placedFeature) {
        // True if any configured feature that getFeatures yields for this placement targets an ore
        // state.
        return placedFeature.getFeatures().anyMatch(NaturalResourcePolicy::isResourceOre);
    }

    private static boolean isResourceOre(ConfiguredFeature<?, ?> configuredFeature) {
        if (configuredFeature.config() instanceof OreConfiguration ore) {
            // One ore target is enough, even when the other targets are plain blocks.
            return ore.targetStates.stream().anyMatch(target -> isResourceOreState(target.state));
        }
        return false;
    }

    private static boolean isResourceOreState(BlockState state) {
        // The common ores tag is checked first; the path test covers blocks outside it. For
        // example, a path like copper_ore_cluster matches _ore_, while stone matches nothing.
        if (state.is(Tags.Blocks.ORES)) return true;
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return path.endsWith("_ore") || path.contains("_ore_")
            || path.equals("ancient_debris") || path.endsWith("_debris");
    }

    private static ResourceLocation featureId(Holder<PlacedFeature> feature) {
        // A direct holder has no registry key, so it gets a placeholder id, and all such features
        // collapse to that one id in the sorted sets.
        return feature.unwrapKey().map(key -> key.location())
            .orElseGet(() -> id("megamining:inline_unregistered_ore_feature"));
    }

    /**
     * parse throws on a malformed id, so a bad literal in the static sets fails during class
     * initialisation.
     */
    private static ResourceLocation id(String value) { return ResourceLocation.parse(value); }
}
