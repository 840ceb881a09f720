/*
 * Scatters a few pebble blocks on top of the ground in the chunk containing the origin during
 * overworld generation. Each placed pebble is recorded with SurfacePebbleRenewal so it can regrow
 * later. Random columns are tried until four pebbles are placed or 64 attempts are spent, and the
 * result is true if at least one was placed.
 */
package com.elneren.megacore.travel;

import com.elneren.megacore.world.road.OwnedRoadVegetationPlacementGuard;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Places up to TARGET_PER_CHUNK pebbles on the overworld surface of the origin chunk. */
public final class SurfacePebblesFeature extends Feature<NoneFeatureConfiguration> {
    public static final int TARGET_PER_CHUNK = 4;
    private static final int MAX_ATTEMPTS = 64;

    public SurfacePebblesFeature() { super(NoneFeatureConfiguration.CODEC); }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        // Other dimensions get nothing, and the false result reports that nothing was placed.
        if (!Level.OVERWORLD.equals(level.getLevel().dimension())) return false;
        RandomSource random = context.random();
        // Clearing the low four bits snaps to the chunk corner, so x = -3 becomes -16.
        int minX = context.origin().getX() & ~15;
        int minZ = context.origin().getZ() & ~15;
        int placed = 0;
        Set<Long> occupied = new HashSet<>();
        BlockState pebbles = SurfacePebbles.BLOCK.get().defaultBlockState();
        for (int attempt = 0; attempt < MAX_ATTEMPTS && placed < TARGET_PER_CHUNK; attempt++) {
            int x = minX + random.nextInt(16);
            int z = minZ + random.nextInt(16);
            // A column already tried is skipped but still uses up one of the attempts.
            if (!occupied.add(BlockPos.asLong(x, 0, z))) continue;
            // WORLD_SURFACE_WG gives the first position above the generated surface, so the pebble
            // sits on the ground.
            BlockPos position = new BlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z), z);
            if (level.getBlockState(position).isAir() && level.getFluidState(position).isEmpty()
                    && pebbles.canSurvive(level, position)
                    && !OwnedRoadVegetationPlacementGuard.suppress(level.getLevel(), position)
                    && level.setBlock(position, pebbles, Block.UPDATE_CLIENTS)) {
                // Only positions where the block was actually set are registered as natural.
                SurfacePebbleRenewal.natural(level, position);
                placed++;
            }
        }
        return placed > 0;
    }
}
