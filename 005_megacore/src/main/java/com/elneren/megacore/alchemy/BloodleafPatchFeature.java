/*
 * A world-generation feature that plants two or three fully grown bloodleaf plants in random
 * columns of the chunk that holds the origin. It tries up to 64 columns, each one at most once,
 * and places at the surface height. A column is skipped if the road guard suppresses it, the spot
 * is not air, the plant could not survive there, or a fluid source is present.
 */
package com.elneren.megacore.alchemy;

import com.elneren.megacore.world.road.OwnedRoadVegetationPlacementGuard;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class BloodleafPatchFeature extends Feature<NoneFeatureConfiguration> {
    private static final int REQUIRED_PLANTS = 2;
    /**
     * Duplicate column draws still use up attempts, so fewer plants than the target can be placed.
     */
    private static final int MAX_ATTEMPTS = 64;

    public BloodleafPatchFeature() { super(NoneFeatureConfiguration.CODEC); }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        // Align to the chunk corner so plants spread across the whole chunk
        int originX = context.origin().getX() & ~15;
        // For example, an x of 37 becomes 32, and -5 becomes -16, because masking rounds down in
        // two's complement.
        int originZ = context.origin().getZ() & ~15;
        // There is a 30% chance of a third plant.
        int target = REQUIRED_PLANTS + (random.nextFloat() < .3F ? 1 : 0);
        int placed = 0;
        // Packing with y = 0 keys the set by column alone.
        Set<Long> usedColumns = new HashSet<>();
        // Age 3 matters because only mature plants pass `canSurvive` off farmland.
        BlockState mature = AlchemyContent.BLOODLEAF.get().defaultBlockState().setValue(BloodleafBlock.AGE, 3);

        for (int attempt = 0; attempt < MAX_ATTEMPTS && placed < target; attempt++) {
            int x = originX + random.nextInt(16);
            int z = originZ + random.nextInt(16);
            long column = BlockPos.asLong(x, 0, z);
            if (!usedColumns.add(column)) continue;
            // The heightmap height is the first position above the surface, where the plant goes.
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            BlockPos position = new BlockPos(x, y, z);
            if (OwnedRoadVegetationPlacementGuard.suppress(level.getLevel(), position)
                || !level.getBlockState(position).isAir()
                || !mature.canSurvive(level, position)
                || level.getFluidState(position).isSource()) continue;
            level.setBlock(position, mature, 2);
            placed++;
        }
        // The result is true if at least one plant was placed.
        return placed > 0;
    }
}
