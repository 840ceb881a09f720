/*
 * Picks a deterministic surface site for a catalog mine, measured from the starter shelter's
 * anchor, and returns null while no shelter is ready or when no candidate passes. Overworld mines
 * take a pre-reserved seed site for their first instance. Later instances walk the sixteen
 * directions at a radius that grows by one ring every sixteen instances, trying nine jittered
 * points per direction and keeping the first that MineSurfacePlanner accepts. Nether mines divide
 * the shelter coordinates by 8 and probe a fixed 240-block ring, reading generator noise columns
 * to find a floor with headroom.
 */
package com.elneren.megamining.mine;

import com.elneren.megastart.api.StarterShelterApi;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.levelgen.Heightmap;

/** Chooses deterministic mine sites around the starter shelter. */
public final class CatalogMinePlanner {
    /**
     * Eight directions at 45-degree steps, then eight in between; each is divided by its own
     * length, so every candidate lands at the same distance.
     */
    private static final int[][] VECTORS = {
            {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1},
            {2, 1}, {1, 2}, {-1, 2}, {-2, 1}, {-2, -1}, {-1, -2}, {1, -2}, {2, -1}
   };
    /**
     * Offsets tried around each direction point: the exact point first, then 24-block shifts along
     * the axes, then along the diagonals.
     */
    private static final int[][] JITTER = {
            {0, 0}, {24, 0}, {-24, 0}, {0, 24}, {0, -24},
            {24, 24}, {-24, 24}, {24, -24}, {-24, -24}
   };
    /**
     * Extra radius per full lap of VECTORS; instance 17 gives ring 1, so the Silver Claim searches
     * at 320 + 288 = 608.
     */
    private static final int INSTANCE_RING_STEP = 288;

    private CatalogMinePlanner() {
    }

    @Nullable
    public static MineSurfacePlanner.Site find(MinecraftServer server, AuthoredMineDefinition mine) {
        var overworld = server.overworld();
        var shelter = StarterShelterApi.readyShelter(overworld).orElse(null);
        if (shelter == null) return null;
        // Every dimension other than the Nether goes to the Overworld search, which throws for
        // mines it has no radius for.
        return mine.dimension().equals(Level.NETHER.location())
                ? findNether(server, mine, shelter.anchor())
                : findOverworld(overworld, mine, shelter.anchor());
    }

    @Nullable
    private static MineSurfacePlanner.Site findOverworld(
            ServerLevel level,
            AuthoredMineDefinition mine,
            BlockPos shelter
    ) {
        int baseRadius = switch (mine) {
            case SILVER_CLAIM -> 320;
            case STONE_CROWN_RIFT -> 520;
            default -> throw new IllegalArgumentException("Not an Overworld catalog mine: " + mine);
       };
        int radius = baseRadius;
        int nextInstance = MineCatalogData.get(level).entry(mine).nextInstanceNumber();
        // The first instance never falls back to the ring search: a missing road preflight or an
        // unusable seed site throws instead of returning null.
        if (nextInstance == 1) {
            var planned = InitialMineRoadBoundary.readySite(level, mine);
            if (planned == null) {
                throw new IllegalStateException(mine.id() + " seed-road preflight is still pending");
            }
            var site = MineSurfacePlanner.siteAtOwnedSeed(level, planned);
            if (site == null) {
                throw new IllegalStateException(mine.id() + " seed site cannot support its canonical mine drive");
            }
            return site;
       }
        // Math.max treats an instance number of 0 or less like instance 1, keeping the ring and
        // start index non-negative.
        int instanceRing = Math.floorDiv(Math.max(0, nextInstance - 1), VECTORS.length);
        radius += instanceRing * INSTANCE_RING_STEP;
        // Example: order 3, instance 2 gives (1 * 5 + 1) mod 16 = 6, the {0, -1} vector; floorMod
        // keeps the index in range when the order is below 2.
        int vectorStart = Math.floorMod(
                (mine.order() - 2) * 5 + Math.max(0, nextInstance - 1),
                VECTORS.length
       );
        for (int vectorOffset = 0; vectorOffset < VECTORS.length; vectorOffset++) {
            int[] vector = VECTORS[(vectorStart + vectorOffset) % VECTORS.length];
            double length = Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1]);
            for (int[] jitter : JITTER) {
                // Example: vector {2, 1} has length about 2.236, so at radius 320 the offset is
                // round(286.2) = 286 on x and round(143.1) = 143 on z, plus the jitter.
                int x = shelter.getX() + (int) Math.round(vector[0] / length * radius) + jitter[0];
                int z = shelter.getZ() + (int) Math.round(vector[1] / length * radius) + jitter[1];
                // Height comes from the chunk generator's prediction for the column, ignoring
                // leaves, not from blocks already placed.
                int y = level.getChunkSource().getGenerator().getBaseHeight(
                        x,
                        z,
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        level,
                        level.getChunkSource().randomState()
               );
                BlockPos candidate = new BlockPos(x, y, z);
                Direction preferred = MineGeometry.outward(shelter, candidate);
                var site = MineSurfacePlanner.siteAt(level, mine, candidate, preferred);
                // Directions and jitters are tried in a fixed order, so the same catalog state
                // always yields the same site.
                if (site != null) return site;
           }
       }
        return null;
   }

    @Nullable
    private static MineSurfacePlanner.Site findNether(
            MinecraftServer server,
            AuthoredMineDefinition mine,
            BlockPos overworldShelter
   ) {
        ServerLevel level = server.getLevel(Level.NETHER);
        if (level == null) return null;
        return findNether(level, mine, overworldShelter);
    }

    @Nullable
    static MineSurfacePlanner.Site findNether(
            ServerLevel level,
            AuthoredMineDefinition mine,
            BlockPos overworldShelter
   ) {
        // floorDiv rounds toward negative infinity, so x = -1 maps to -1, not 0; the fixed Y of 80
        // only feeds the outward direction.
        BlockPos center = new BlockPos(
                Math.floorDiv(overworldShelter.getX(), 8),
                80,
                Math.floorDiv(overworldShelter.getZ(), 8)
       );
        var generator = level.getChunkSource().getGenerator();
        var randomState = level.getChunkSource().randomState();
        for (int index = 0; index < VECTORS.length; index++) {
            // The Nether search starts at index 9, the {1, 2} vector, and wraps through the rest;
            // its radius ignores the instance number.
            int[] vector = VECTORS[(index + 9) % VECTORS.length];
            double length = Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1]);
            int x = center.getX() + (int) Math.round(vector[0] / length * 240.0);
            int z = center.getZ() + (int) Math.round(vector[1] / length * 240.0);
            for (int[] jitter : JITTER) {
                int candidateX = x + jitter[0];
                int candidateZ = z + jitter[1];
                NoiseColumn column = generator.getBaseColumn(
                        candidateX,
                        candidateZ,
                        level,
                        randomState
               );
                int floorY = findNetherFloor(column, level.getMinBuildHeight());
                // Also rejects the Integer.MIN_VALUE result that findNetherFloor returns when no
                // floor is found.
                if (floorY < 58) continue;
                BlockPos surface = new BlockPos(candidateX, floorY + 1, candidateZ);
                var forward = MineGeometry.outward(center, surface);
                var interior = MineGeometry.interiorAnchor(surface, forward);
                // Skips any site whose interior anchor would sit within 8 blocks of the world's
                // lowest build height.
                if (interior.getY() > level.getMinBuildHeight() + 8) {
                    return new MineSurfacePlanner.Site(surface, forward, floorY);
               }
           }
       }
        return null;
   }

    private static int findNetherFloor(NoiseColumn column, int minimumY) {
        // Scans downward from 104 to the higher of 58 and minimum height + 40, returning the first
        // solid block with six air blocks above it.
        for (int y = 104; y >= Math.max(58, minimumY + 40); y--) {
            if (column.getBlock(y).isAir()) continue;
            boolean clearance = true;
            for (int up = 1; up <= 6; up++) {
                if (!column.getBlock(y + up).isAir()) {
                    clearance = false;
                    break;
               }
           }
            if (clearance) return y;
       }
        return Integer.MIN_VALUE;
   }
}
