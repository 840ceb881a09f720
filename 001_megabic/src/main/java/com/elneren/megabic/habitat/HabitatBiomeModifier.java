/*
 * Biome modifier, decoded from data with two placed-feature fields, that adds catalog mob spawns
 * to biomes by climate tag during the ADD phase and adds two vegetation features to arid biomes.
 * Each mob's climate string is matched against the biome's snowy, arid and red flags. Arid biomes
 * that are also badlands or in the red desert habitat tag count as red, and other arid ones count
 * as yellow.
 */
package com.elneren.megabic.habitat;

import com.elneren.megacore.world.SpawnComposition;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;

/**
 * Adds the selected habitat mobs to matching snowy and arid biomes, and the
 * plant and tree features to arid ones.
 */
public record HabitatBiomeModifier(Holder<PlacedFeature> plants, Holder<PlacedFeature> trees)
        implements BiomeModifier {

    /**
     * Both fields are required, so data missing "plants" or "trees" fails to decode.
     */
    public static final MapCodec<HabitatBiomeModifier> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            PlacedFeature.CODEC.fieldOf("plants").forGetter(HabitatBiomeModifier::plants),
            PlacedFeature.CODEC.fieldOf("trees").forGetter(HabitatBiomeModifier::trees)).apply(instance,
            HabitatBiomeModifier::new));

    @Override public MapCodec<? extends BiomeModifier> codec() { return CODEC; }

    @Override
    public void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder) {
        // Other phases return at once, so entries are not added again later.
        if (phase != Phase.ADD) return;
        boolean snow = biome.is(SpawnComposition.SNOWY_BIOMES);
        boolean arid = biome.is(SpawnComposition.ARID_BIOMES);
        boolean red = biome.is(BiomeTags.IS_BADLANDS)
                || biome.is(TagKey.create(Registries.BIOME,
                        ResourceLocation.parse("megabic:red_desert_habitats")));
        for (HabitatCatalog.Mob mob : HabitatCatalog.MOBS.values()) {
            // Weight 0 keeps a mob selected in the catalog but gives it no natural spawn entry
            // here.
            if (mob.weight() == 0) continue;
            // Unknown climate strings never match. Example: an arid_red mob goes into a badlands
            // biome only if that biome is also tagged arid.
            boolean matches = switch (mob.climate()) {
                case "snowy" -> snow;
                case "arid" -> arid;
                case "arid_red" -> arid && red;
                case "arid_yellow" -> arid && !red;
                default -> false;
            };
            // Packs range from 1 up to the mob's group value, so weight 10 with group 4 yields
            // packs of one to four. An id with no registered entity type throws here.
            if (matches) builder.getMobSpawnSettings().addSpawn(mob.category(),
                    new MobSpawnSettings.SpawnerData(
                            BuiltInRegistries.ENTITY_TYPE.getOptional(mob.key()).orElseThrow(),
                            mob.weight(), 1, mob.group()));
        }
        // Trees are added before plants, both in the vegetal decoration step.
        if (arid) {
            builder.getGenerationSettings().addFeature(GenerationStep.Decoration.VEGETAL_DECORATION, trees);
            builder.getGenerationSettings().addFeature(GenerationStep.Decoration.VEGETAL_DECORATION, plants);
        }
    }
}
