/*
 * Binds each offshore island's biome id to a biome registry holder once, through resolve, and
 * fails at once if a biome is not registered. require later returns the bound holder. publishTo
 * puts the holders into the chunk generator's biome source so the new biomes can be generated.
 */
package com.elneren.megastart.shelter;

import com.elneren.megastart.api.OffshoreIsland;
import com.elneren.megastart.mixin.BiomeSourceAccessor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

/** Resolves authored offshore biome ids against the biome registry. */
final class OffshoreIslandBiomes {
    /**
     * With no holders, publishTo does nothing.
     */
    static final OffshoreIslandBiomes EMPTY = new OffshoreIslandBiomes(Map.of());

    private final Map<ResourceLocation, Holder<Biome>> holders;

    private OffshoreIslandBiomes(Map<ResourceLocation, Holder<Biome>> holders) {
        // The copy keeps insertion order and cannot be changed. Islands that share a biome share
        // one entry.
        this.holders = Collections.unmodifiableMap(new LinkedHashMap<>(holders));
    }

    static OffshoreIslandBiomes resolve(List<OffshoreIsland> islands, HolderGetter<Biome> registry) {
        LinkedHashMap<ResourceLocation, Holder<Biome>> resolved = new LinkedHashMap<>();
        for (OffshoreIsland island : islands) {
            ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, island.biome());
            Holder.Reference<Biome> holder = registry.get(key).orElseThrow(() -> new IllegalStateException("Missing registered biome "
                    + key.location() + " for offshore island " + island.id()
                    + "; island terrain was not published"));
            resolved.put(key.location(), holder);
        }
        return new OffshoreIslandBiomes(resolved);
    }

    Holder<Biome> require(OffshoreIsland island) {
        // Only biomes of islands passed to resolve are bound, and any other island throws.
        Holder<Biome> holder = holders.get(island.biome());
        if (holder == null) {
            throw new IllegalStateException("Unbound offshore island biome " + island.biome());
        }
        return holder;
    }

    /**
     * Adds the island biomes to the generator's possible biomes, then rebuilds
     * and validates its per-step feature lists.
     */
    void publishTo(NoiseBasedChunkGenerator generator) {
        if (holders.isEmpty()) {
            return;
        }
        BiomeSource source = generator.getBiomeSource();
        // The existing biomes keep their order, the island biomes are added after them, and biomes
        // already present are not added twice.
        LinkedHashSet<Holder<Biome>> generated = new LinkedHashSet<>(source.possibleBiomes());
        generated.addAll(holders.values());
        // The set is built once, so the supplier installed next returns the same set every time;
        // features are refreshed afterwards so they include the added biomes.
        Set<Holder<Biome>> snapshot = Collections.unmodifiableSet(generated);
        ((BiomeSourceAccessor) source).megastart$setPossibleBiomes(() -> snapshot);
        generator.refreshFeaturesPerStep();
        generator.validate();
    }
}
