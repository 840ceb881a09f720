/*
 * Looks up the placed-feature tag in the region's registry and places each feature in it into the
 * given chunk, using the chunk's world origin as the placement origin. One random source is seeded
 * once per chunk from the world seed and that origin. It is then reseeded before each feature from
 * that decoration seed and the hash of the feature's registry key, so what one feature draws does
 * not shift the numbers another feature gets. Nothing is kept between calls.
 */
package com.elneren.megastart.shelter;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** Places the features of the authored island decoration tag in one chunk. */
public final class AuthoredIslandDecoration {
    public static final TagKey<PlacedFeature> FEATURES = TagKey.create(Registries.PLACED_FEATURE,
            ResourceLocation.parse("megastart:authored_island_decoration"));

    private AuthoredIslandDecoration() {}

    public static void place(WorldGenRegion region, ChunkAccess chunk, ChunkGenerator generator) {
        Registry<PlacedFeature> registry = region.registryAccess().registryOrThrow(Registries.PLACED_FEATURE);
        Optional<HolderSet.Named<PlacedFeature>> features = registry.getTag(FEATURES);
        // When the tag is not present in the registry, the chunk is left undecorated.
        if (features.isEmpty()) {
            return;
        }

        BlockPos origin = chunk.getPos().getWorldPosition();
        // The seed 0 given here is replaced by setDecorationSeed on the next line.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        long decorationSeed = random.setDecorationSeed(region.getSeed(), origin.getX(), origin.getZ());
        for (Holder<PlacedFeature> feature : features.get()) {
            // The hash of the feature's key string fills the slot normally given to a feature
            // index, so a feature's seed does not depend on its position in the tag; 10 is passed
            // as the step argument.
            random.setFeatureSeed(decorationSeed,
                    registry.getKey(feature.value()).toString().hashCode(),
                    10);
            feature.value().placeWithBiomeCheck(region, generator, random, origin);
        }
    }
}
