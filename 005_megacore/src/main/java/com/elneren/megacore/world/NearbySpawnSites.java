/*
 * Picks candidate spawn positions in chunk columns near a player and keeps per-level counters on
 * the search. sample() picks a random eligible player and a random column in the chunk. column()
 * then looks for up to four standable heights on the player's layer, searching outward from a
 * centre with heights(). Registered exclusion areas can veto positions, and log() prints and
 * resets the counters.
 */
package com.elneren.megacore.world;

import com.elneren.megacore.MegaCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public final class NearbySpawnSites {
    /**
     * Areas where spawning is refused; they are added in order and never removed.
     */
    private static final List<BiPredicate<ServerLevel, BlockPos>> EXCLUSIONS = new ArrayList<>();
    /**
     * Per-level counters in a weak map, so an unloaded level's entry can be dropped. Index 0
     * counts columns scanned, 1 counts floors found, 2 counts native attempts, and 3 counts
     * spawns.
     */
    private static final Map<ServerLevel, long[]> STATS = new WeakHashMap<>();

    private NearbySpawnSites() {}

    public static void exclude(BiPredicate<ServerLevel, BlockPos> area) {
        EXCLUSIONS.add(Objects.requireNonNull(area));
    }

    /**
     * True only for monster-category types that use the on-ground placement type.
     */
    public static boolean landHostile(EntityType<?> type) {
        return type.getCategory() == MobCategory.MONSTER && SpawnPlacements.getPlacementType(type) == SpawnPlacementTypes.ON_GROUND;
    }

    /**
     * A position is allowed when no registered area matches it, so with no areas registered every
     * position passes.
     */
    public static boolean allowed(ServerLevel level, BlockPos pos) {
        return EXCLUSIONS.stream().noneMatch(area -> area.test(level, pos));
    }

    private static long[] stats(ServerLevel level) {
        return STATS.computeIfAbsent(level, key -> new long[4]);
    }

    public static void attempted(ServerLevel level) {
        stats(level)[2]++;
    }

    public static void spawned(ServerLevel level) {
        stats(level)[3]++;
    }

    /**
     * Removing the entry both reads the counters and resets them; a level with nothing counted
     * logs nothing.
     */
    static void log(ServerLevel level) {
        var counts = STATS.remove(level);
        if (counts != null) MegaCore.LOGGER.info("SPAWN_NEARBY dimension={} columns={} floors={} nativeAttempts={} spawned={}",
                level.dimension().location(), counts[0], counts[1], counts[2], counts[3]);
    }

    /**
     * Searches outward from playerY, clamped into [min, max], checking below before above at each
     * distance and stopping at limit. With centre 10, range 8..12, limit 4 and every height valid,
     * the result is 10, 9, 11, 8.
     */
    static List<Integer> heights(int playerY, int min, int max, int limit, IntPredicate valid) {
        var result = new ArrayList<Integer>(); int center = Math.clamp(playerY, min, max);
        for (int distance = 0; distance <= Math.max(center - min, max - center) && result.size() < limit; distance++) {
            int below = center - distance, above = center + distance; if (below >= min && valid.test(below)) result.add(below);
            if (result.size() < limit && distance > 0 && above <= max && valid.test(above)) result.add(above);
        }
        return result;
    }

    public static List<BlockPos> sample(ServerLevel level, LevelChunk chunk, List<ServerPlayer> players) {
        // Dead players and spectators cannot anchor a spawn; with none left there are no
        // positions.
        var eligible = players.stream().filter(p -> p.isAlive() && !p.isSpectator()).toList(); if (eligible.isEmpty()) return List.of();
        var player = eligible.get(level.random.nextInt(eligible.size())); int x = chunk.getPos().getMinBlockX() + level.random.nextInt(16), z = chunk.getPos().getMinBlockZ() + level.random.nextInt(16);
        // Gives up when the player's own column is not loaded.
        var surfaceY = surfaceY(level, player.blockPosition()); if (surfaceY == null) return List.of();
        var area = new EncounterArea(player.blockPosition(), EncounterArea.surface(player.getBlockY(), surfaceY));
        // The first block above the top motion-blocking, non-leaf block in the sampled column.
        int columnSurface = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
        // Column candidates are kept only if the player's encounter area contains them.
        return column(level, chunk, x, z, player.getBlockY(), area.surface()).stream().filter(pos -> area.contains(pos, columnSurface, true)).toList();
    }

    public static Integer surfaceY(ServerLevel level, BlockPos pos) {
        if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return null;
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
    }

    static List<BlockPos> column(ServerLevel level, LevelChunk chunk, int x, int z, int playerY, boolean surface) {
        // A surface search looks 2 blocks either side of the column top; an underground search
        // looks 12 blocks either side of the player's height.
        int surfaceY = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1, center = surface ? surfaceY : playerY, range = surface ? 2 : 12;
        // Keeps one block below the lowest height and one above the highest inside the build
        // range, so floor and head reads stay in the world.
        int min = Math.max(level.getMinBuildHeight() + 1, center - range), max = Math.min(level.getMaxBuildHeight() - 2, center + range); if (min > max) return List.of();
        var result = heights(center, min, max, 4, y -> {
            // A height must be on the same layer as requested, measured against this column's
            // surface.
            if (EncounterArea.surface(y, surfaceY) != surface) return false; var pos = new BlockPos(x, y, z);
            // Excluded positions and any block light above zero rule a height out.
            if (!allowed(level, pos) || level.getBrightness(LightLayer.BLOCK, pos) > 0) return false;
            BlockState feet = chunk.getBlockState(pos); BlockState head = chunk.getBlockState(pos.above()); BlockState floor = chunk.getBlockState(pos.below());
            // No fluid at the feet, head or floor, empty feet and head, and a floor that collides.
            return feet.getFluidState().isEmpty() && head.getFluidState().isEmpty() && floor.getFluidState().isEmpty()
                    && feet.getCollisionShape(level, pos).isEmpty() && head.getCollisionShape(level, pos.above()).isEmpty()
                    && !floor.getCollisionShape(level, pos.below()).isEmpty();
        }).stream().map(y -> new BlockPos(x, y, z)).toList();
        // Every column scan is counted, even when it finds no floors.
        stats(level)[0]++; stats(level)[1] += result.size(); return result;
    }
}
