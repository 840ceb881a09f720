/*
 * Placement filter that keeps a feature position only when every column in a square around it has
 * its surface within two blocks of the position's height and a sand, dirt or terracotta block at
 * the top. It returns either the position unchanged or nothing, and never moves or adds positions.
 */
package com.elneren.megabic.habitat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

/** Allows placement only over flat sand, dirt or terracotta ground within the clearance square. */
public final class HabitatGroundPlacement extends PlacementModifier {
    /**
     * Clearance is limited to 0..16, and out-of-range values fail to decode.
     */
    public static final MapCodec<HabitatGroundPlacement> CODEC = Codec.intRange(0, 16)
            .fieldOf("clearance").xmap(HabitatGroundPlacement::new, value -> value.clearance);

    private final int clearance;

    public HabitatGroundPlacement(int clearance) { this.clearance = clearance; }
    @Override public PlacementModifierType<?> type() { return HabitatContent.GROUND.get(); }

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        WorldGenLevel level = context.getLevel();
        // Checks (2*clearance+1)^2 columns, for example 25 for clearance 2, and stops at the first
        // failing column. Clearance 0 checks only the position's own column.
        for (int x = -clearance; x <= clearance; ++x) {
            for (int z = -clearance; z <= clearance; ++z) {
                int px = pos.getX() + x;
                int pz = pos.getZ() + z;
                int y = context.getHeight(Heightmap.Types.WORLD_SURFACE_WG, px, pz);
                if (Math.abs(y - pos.getY()) > 2) return Stream.empty();
                // The world-surface height is the first free block above the column, so y-1 is its
                // topmost block.
                BlockState floor = level.getBlockState(new BlockPos(px, y - 1, pz));
                if (!floor.is(BlockTags.SAND) && !floor.is(BlockTags.DIRT)
                        && !floor.is(BlockTags.TERRACOTTA)) return Stream.empty();
            }
        }
        return Stream.of(pos);
    }
}
