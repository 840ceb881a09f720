// Stand-in for Minecraft's ore placements: the vanilla placed features of natural ores and formations that this project names.
package net.minecraft.data.worldgen.placement;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class OrePlacements {
    private static final String[] IDS = {"ore_coal_lower", "ore_coal_upper", "ore_iron_middle", "ore_iron_small",
            "ore_iron_upper", "ore_gold_extra", "ore_gold", "ore_gold_lower", "ore_redstone", "ore_redstone_lower",
            "ore_diamond", "ore_diamond_medium", "ore_diamond_large", "ore_diamond_buried", "ore_lapis",
            "ore_lapis_buried", "ore_emerald", "ore_copper", "ore_copper_large", "ore_gold_deltas", "ore_gold_nether",
            "ore_quartz_deltas", "ore_quartz_nether", "ore_ancient_debris_large", "ore_debris_small", "amethyst_geode"};

    /** The stand-in world generates no ground, so these features place nothing. */
    private static final Feature<OreConfiguration> NOTHING = new Feature<>(com.mojang.serialization.Codec.unit(
            new OreConfiguration(List.of()))) {
        @Override
        public boolean place(FeaturePlaceContext<OreConfiguration> context) {
            return false;
        }
    };

    static {
        Registry<PlacedFeature> registry = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)
                .registryOrThrow(Registries.PLACED_FEATURE);
        for (String id : IDS) {
            // Each id gets a placed feature that places nothing and has no placement modifiers;
            // vanilla builds working ore features in its data bootstrap instead and exposes its
            // ore placements as ResourceKey constants, which this class lacks.
            Registry.register(registry, ResourceLocation.withDefaultNamespace(id), new PlacedFeature(
                    Holder.direct(new ConfiguredFeature<>(NOTHING, new OreConfiguration(List.of()))), List.of()));
        }
    }

    private OrePlacements() {
    }
}
