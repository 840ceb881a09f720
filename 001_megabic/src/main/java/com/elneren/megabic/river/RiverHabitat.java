/*
 * Decides where river mobs may stand. column finds a continuous water column in a river biome,
 * under an optional snow-and-ice cover, and accepts applies per-role rules to a feet position:
 * fishermen are judged on a bank near such a column, drowned and fish inside one. governs says
 * whether these rules apply at all, and destination turns an x, z and a depth choice into a
 * candidate that accepts has already passed. Every world read goes through Terrain, so the same
 * rules run against a live level via terrain or against any other implementation.
 */
package com.elneren.megabic.river;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The river-habitat rules: which river water and which banks each river mob
 * may spawn in and wander through.
 */
public final class RiverHabitat {
    /**
     * Deepest water, counted in blocks below the top water block, that column searches for a
     * floor; deeper water yields null.
     */
    public static final int MAX_DEPTH = 32;
    /**
     * Radius of the circular area around a fisherman's feet searched for river water; with 4 the
     * area covers 49 columns.
     */
    public static final int BANK_RADIUS = 4;
    /**
     * Shared cap on snow and ice blocks that column steps through from the top, so snow layers
     * reduce how much ice may follow.
     */
    private static final int MAX_SURFACE_COVER = 8;

    public enum Role { DROWNED, FISHERMAN, FISH }

    private RiverHabitat() {
    }

    /**
     * A river water column: the solid floor under the water, the top water
     * block, and the level banks are measured from (the top ice block where
     * the river is frozen).
     */
    public record WaterColumn(int floor, int surface, int bankLevel) {
        /**
         * For open water the bank level is the top water block itself.
         */
        public WaterColumn(int floor, int surface) {
            this(floor, surface, surface);
        }

        /**
         * Counts the water blocks in the column: a floor at 60 with water at 61 to 63 gives 3.
         */
        public int depth() {
            return surface - floor;
        }
    }

    /** Block queries behind the habitat checks. */
    public interface Terrain {
        /**
         * Callers check this before any other query on the same column.
         */
        boolean loaded(int x, int z);

        int surface(int x, int z);

        boolean water(BlockPos pos);

        boolean river(BlockPos pos);

        boolean floor(BlockPos pos);

        boolean bank(BlockPos pos);

        boolean clear(BlockPos pos);

        default boolean ice(BlockPos pos) {
            return false;
        }

        default boolean snow(BlockPos pos) {
            return false;
        }
    }

    /**
     * Adapts a level to Terrain, reading only chunks already at FULL status without loading or
     * generating them.
     */
    public static Terrain terrain(LevelReader level) {
        return new Terrain() {
            public boolean loaded(int x, int z) {
                return level.getChunk(x >> 4, z >> 4, ChunkStatus.FULL, false) != null;
            }

            // ChunkAccess.getHeight gives the Y of the topmost motion-blocking, non-leaf block, so
            // adding one yields the first free Y above it; column subtracts the one again.
            public int surface(int x, int z) {
                return level.getChunk(x >> 4, z >> 4, ChunkStatus.FULL, false)
                        .getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
            }

            public boolean water(BlockPos pos) {
                return level.getFluidState(pos).is(FluidTags.WATER);
            }

            public boolean ice(BlockPos pos) {
                return level.getBlockState(pos).is(BlockTags.ICE);
            }

            public boolean snow(BlockPos pos) {
                return level.getBlockState(pos).is(Blocks.SNOW);
            }

            public boolean river(BlockPos pos) {
                // Biomes are stored on the 4-block noise grid, hence the shifts by 2 instead of 4.
                return level.getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false)
                        .getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2)
                        .is(BiomeTags.IS_RIVER);
            }

            public boolean floor(BlockPos pos) {
                return level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP);
            }

            public boolean bank(BlockPos pos) {
                // Callers pass the block under the feet, so pos is the supporting block.
                BlockState below = level.getBlockState(pos);
                if (below.is(Blocks.SNOW)) {
                    // Snow layers are looked through to the block beneath.
                    return bank(pos.below());
                }
                return floor(pos) && (below.is(BlockTags.DIRT) || below.is(BlockTags.SAND)
                        || below.is(BlockTags.BASE_STONE_OVERWORLD) || below.is(Blocks.GRAVEL)
                        || below.is(Blocks.CLAY));
            }

            public boolean clear(BlockPos pos) {
                // Air and non-colliding plants pass, while any fluid, including water, fails.
                return level.getFluidState(pos).isEmpty()
                        && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
            }
        };
    }

    /** Returns the solid floor under a continuous river water column, or null. */
    @Nullable
    public static WaterColumn column(Terrain terrain, int x, int z) {
        // Unloaded columns give null instead of forcing a chunk load.
        if (!terrain.loaded(x, z)) {
            return null;
        }
        // Starts at the topmost blocking block, which in a river is water, snow or ice.
        int top = terrain.surface(x, z) - 1;
        BlockPos cursor = new BlockPos(x, top, z);
        int cover = 0;
        // Skip snow and then ice on top of the water.
        while (cover < MAX_SURFACE_COVER && terrain.snow(cursor)) {
            cursor = cursor.below();
            cover++;
        }
        // Bank level is the first ice block under any snow; for example snow at 70 and ice at 69
        // and 68 over water give bank level 69 and water top 67.
        boolean iced = terrain.ice(cursor);
        int bankLevel = iced ? cursor.getY() : top;
        while (cover < MAX_SURFACE_COVER && terrain.ice(cursor)) {
            cursor = cursor.below();
            cover++;
        }
        // Snow without ice underneath is not a frozen river.
        if (cover > 0 && !iced) {
            return null;
        }
        // The first non-cover block must be water in a river biome; ice thicker than the cover cap
        // leaves the cursor on ice and fails here.
        if (!terrain.water(cursor) || !terrain.river(cursor)) {
            return null;
        }
        top = cursor.getY();
        // Walks down at most MAX_DEPTH blocks; the first non-water block must be a sturdy floor,
        // e.g. water at 63, 62, 61 over stone at 60 gives floor 60, surface 63, depth 3.
        for (int depth = 1; depth <= MAX_DEPTH; depth++) {
            cursor = cursor.below();
            if (!terrain.water(cursor)) {
                return terrain.floor(cursor) ? new WaterColumn(cursor.getY(), top, bankLevel) : null;
            }
        }
        return null;
    }

    /**
     * Whether the river rules apply at this position: anywhere in a river
     * biome, and for the fisherman also on any accepted bank.
     */
    public static boolean governs(Terrain terrain, Role role, BlockPos feet) {
        // The biome is tested at the feet themselves, while the fisherman alternative also admits
        // accepted banks outside river biomes.
        return terrain.loaded(feet.getX(), feet.getZ())
                && (terrain.river(feet) || role == Role.FISHERMAN && accepts(terrain, role, feet));
    }

    public static boolean accepts(Terrain terrain, Role role, BlockPos feet) {
        int x = feet.getX(), z = feet.getZ();
        if (!terrain.loaded(x, z)) {
            return false;
        }
        if (role == Role.FISHERMAN) {
            // Fisherman feet must be at the first free block of their column, stand on a bank
            // block and have two clear blocks for the body.
            if (terrain.surface(x, z) != feet.getY() || !terrain.bank(feet.below()) || !terrain.clear(feet)
                    || !terrain.clear(feet.above())) {
                return false;
            }
            for (int dx = -BANK_RADIUS; dx <= BANK_RADIUS; dx++) {
                for (int dz = -BANK_RADIUS; dz <= BANK_RADIUS; dz++) {
                    // Only columns inside the circle count; the first whose bank level lies one to
                    // three blocks below the feet accepts, e.g. ice at 62 gives bank level 62, so
                    // feet at 63 to 65 pass.
                    if (dx * dx + dz * dz <= BANK_RADIUS * BANK_RADIUS) {
                        WaterColumn water = column(terrain, x + dx, z + dz);
                        if (water != null && feet.getY() >= water.bankLevel() + 1
                                && feet.getY() <= water.bankLevel() + 3) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        WaterColumn water = column(terrain, x, z);
        // The feet block must itself hold water, so positions in ice or above the water top fail.
        if (water == null || !terrain.water(feet)) {
            return false;
        }
        if (role == Role.DROWNED) {
            // Drowned stand on the floor of water two or three blocks deep.
            return water.depth() >= 2 && water.depth() <= 3 && feet.getY() == water.floor() + 1;
        }
        // Fish need water at least five deep and stay two blocks below the surface.
        return water.depth() >= 5 && feet.getY() > water.floor() && feet.getY() <= water.surface() - 2;
    }

    /**
     * Returns a candidate only if accepts agrees with it, so callers can use a non-null result
     * directly.
     */
    @Nullable
    public static BlockPos destination(Terrain terrain, Role role, int x, int z, int depthChoice) {
        if (!terrain.loaded(x, z)) {
            return null;
        }
        if (role == Role.FISHERMAN) {
            // Fisherman candidates stand on the first free block above the column's top.
            BlockPos pos = new BlockPos(x, terrain.surface(x, z), z);
            return accepts(terrain, role, pos) ? pos : null;
        }
        WaterColumn water = column(terrain, x, z);
        if (water == null) {
            return null;
        }
        // Drowned always start on the block above the floor; fish in water shallower than five
        // also start there and are then rejected by accepts.
        int y = water.floor() + 1;
        if (role == Role.FISH && water.depth() >= 5) {
            // Offset runs from 0 to depth minus 3, putting feet between floor + 1 and surface - 2;
            // floorMod keeps negative choices in range, e.g. floor 50 and surface 56 give depth 6
            // and Y 51 to 54.
            y += Math.floorMod(depthChoice, water.depth() - 2);
        }
        BlockPos pos = new BlockPos(x, y, z);
        return accepts(terrain, role, pos) ? pos : null;
    }
}
