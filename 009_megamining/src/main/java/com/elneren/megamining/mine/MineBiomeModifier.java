/*
 * A data-driven NeoForge biome modifier, decoded through CODEC from a biome set and a spawner
 * list, that overwrites the spawn lists of the listed biomes.
 */
package com.elneren.megamining.mine;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.MobSpawnSettingsBuilder;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;

/**
 * Replaces all spawners of the matching biomes with the configured spawners, after every other
 * modifier phase.
 */
public record MineBiomeModifier(
        HolderSet<Biome> biomes,
        List<MobSpawnSettings.SpawnerData> spawners
) implements BiomeModifier {
    /**
     * Both "biomes" and "spawners" are required fields.
     */
    public static final MapCodec<MineBiomeModifier> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Biome.LIST_CODEC.fieldOf("biomes").forGetter(MineBiomeModifier::biomes),
            MobSpawnSettings.SpawnerData.CODEC.listOf().fieldOf("spawners").forGetter(MineBiomeModifier::spawners)
    ).apply(instance, MineBiomeModifier::new));

    @Override
    public MapCodec<? extends BiomeModifier> codec() {
        return CODEC;
    }

    @Override
    public void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder) {
        // Acting only in the final phase means spawners added by other modifiers in earlier phases
        // are also wiped.
        if (phase != Phase.AFTER_EVERYTHING || !this.biomes.contains(biome)) {
            return;
        }
        MobSpawnSettingsBuilder settings = builder.getMobSpawnSettings();
        // Drop every existing spawner before adding the configured ones.
        for (var category : MobCategory.values()) {
            settings.getSpawner(category).clear();
        }
        for (var spawner : this.spawners) {
            // Each spawner goes into its entity type's own category. An empty list leaves the
            // biome with no spawners.
            settings.addSpawn(spawner.type.getCategory(), spawner);
        }
    }
}
