/*
 * Finds, for each block column in a horizontal density cell, the topmost block matched by each of
 * three heightmap types, and caches the result per cell. at() maps a block position to its cell,
 * and on a cache miss cell() builds a one-cell noise chunk and scans it from the top down.
 * Generators that are not noise-based, or that lack the fluid picker accessor, fall back to asking
 * the generator one column at a time. Each returned array holds one y per entry of TYPES, in that
 * order.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.mixin.RoadNoiseGeneratorAccessor;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/** Reuses road-time terrain noise for columns in one horizontal density cell. */
final class RoadTerrainColumns {
    /**
     * The order here fixes the slot order of every column array: 0 is world surface, 1 is ocean
     * floor and 2 is motion blocking without leaves.
     */
    private static final Heightmap.Types[] TYPES = {
        Heightmap.Types.WORLD_SURFACE_WG, Heightmap.Types.OCEAN_FLOOR_WG,
        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES};
    private final ChunkGenerator generator;
    private final RandomState random;
    private final LevelHeightAccessor height;
    /**
     * Cells computed so far, keyed by the mixed cell coordinates; computeIfAbsent lets concurrent
     * callers share one computation for each key, and the shown code never removes entries.
     */
    private final ConcurrentHashMap<Long, int[][]> cells = new ConcurrentHashMap<>();

    RoadTerrainColumns(ChunkGenerator generator, RandomState random,
        LevelHeightAccessor height) {
        this.generator = generator;
        this.random = random;
        this.height = height;
    }

    int[] at(int x, int z) {
        // Both checks are needed: cell() reads the noise settings and also casts to the accessor
        // to reach the fluid picker.
        if (!(generator instanceof NoiseBasedChunkGenerator noise)
            || !(generator instanceof RoadNoiseGeneratorAccessor)) return column(x, z);
        var settings = noise.generatorSettings().value();
        int size = settings.noiseSettings().getCellWidth();
        int cellX = Math.floorDiv(x, size);
        int cellZ = Math.floorDiv(z, size);
        // Packs cellX into the high 32 bits and cellZ into the low 32; masking cellZ keeps a
        // negative value from filling the high half with sign bits.
        long key = ((long) cellX << 32) | (cellZ & 0xFFFFFFFFL);
        // Bijective bit mix of the packed cell coordinates
        key = (key ^ key >>> 30) * -4658895280553007687L;
        key = (key ^ key >>> 27) * -7723592293110705685L;
        key ^= key >>> 31;
        // Columns are stored x-major inside the cell, e.g. with width 4 and x = -3, z = 6:
        // floorMod gives 1 and 2, so the slot is 1*4+2 = 6.
        return cells.computeIfAbsent(key, ignored -> cell(noise, cellX * size, cellZ * size))
            [Math.floorMod(x, size) * size + Math.floorMod(z, size)];
    }

    /**
     * Scans one cell of noise from the top down and records, per column and heightmap type, the y
     * of the first block that type treats as opaque.
     */
    private int[][] cell(NoiseBasedChunkGenerator generator, int startX, int startZ) {
        var settings = generator.generatorSettings().value();
        var noiseSettings = settings.noiseSettings().clampToHeightAccessor(height);
        int size = noiseSettings.getCellWidth();
        int cellHeight = noiseSettings.getCellHeight();
        // Converts block bounds to cell indices, e.g. minY -64, height 384 and cell height 8 give
        // minimum -8 and count 48, so y runs from -64 up to (-8+47)*8+7 = 319.
        int minimum = Math.floorDiv(noiseSettings.minY(), cellHeight);
        int count = Math.floorDiv(noiseSettings.height(), cellHeight);
        int[][] result = new int[size * size][3];
        // A column/type that never meets an opaque block keeps the value one below the build
        // floor.
        for (var column : result) Arrays.fill(column, height.getMinBuildHeight() - 1);
        if (count <= 0) return result;
        var picker = ((RoadNoiseGeneratorAccessor) generator).megacore$fluidPicker().get();
        var noise = new CellNoise(random, startX, startZ, noiseSettings,
            settings, picker);
        // The noise chunk needs these two calls before selectCellYZ can be used; with a single
        // cell, x index 0 is the only one.
        noise.initializeForFirstCellX();
        noise.advanceCellX(0);
        // Counts every column/type slot still unresolved, so the loops can stop as soon as all are
        // found.
        int pending = size * size * TYPES.length;
        boolean[][] found = new boolean[size * size][TYPES.length];
        try {
            for (int cellYIndex = count - 1; cellYIndex >= 0 && pending > 0; cellYIndex--) {
                noise.selectCellYZ(cellYIndex, 0);
                for (int yOffset = cellHeight - 1; yOffset >= 0 && pending > 0; yOffset--) {
                    int y = (minimum + cellYIndex) * cellHeight + yOffset;
                    noise.updateForY(y, (double) yOffset / cellHeight);
                    for (int xOffset = 0; xOffset < size; xOffset++) {
                        noise.updateForX(startX + xOffset, (double) xOffset / size);
                        for (int zOffset = 0; zOffset < size; zOffset++) {
                            int column = xOffset * size + zOffset;
                            // Columns whose three slots are already filled skip sampling.
                            if (found[column][0] && found[column][1] && found[column][2]) {
                                continue;
                            }
                            noise.updateForZ(startZ + zOffset, (double) zOffset / size);
                            var state = noise.sample();
                            // A null interpolated state means no special block was chosen, so the
                            // settings' default block stands in.
                            if (state == null) state = settings.defaultBlock();
                            for (int type = 0; type < TYPES.length; type++) {
                                if (found[column][type] ||
                                    !TYPES[type].isOpaque().test(state)) continue;
                                result[column][type] = y;
                                found[column][type] = true;
                                pending--;
                            }
                        }
                    }
                }
            }
        } finally {
            // Runs even when sampling throws, so interpolation is always stopped.
            noise.stopInterpolation();
        }
        return result;
    }

    /**
     * One-cell noise chunk (cell count 1) with an empty beardifier and no blending; sample() gives
     * access to the protected interpolated state.
     */
    private static final class CellNoise extends NoiseChunk {
        CellNoise(RandomState random, int x, int z, NoiseSettings noise,
            NoiseGeneratorSettings settings, Aquifer.FluidPicker fluids) {
            super(1, random, x, z, noise, EmptyBeard.INSTANCE, settings, fluids,
                Blender.empty());
        }

        BlockState sample() {
            return getInterpolatedState();
        }
    }

    /**
     * Beardifier that adds zero density everywhere, so the sampled terrain ignores structure
     * terrain adaptation.
     */
    private enum EmptyBeard implements DensityFunctions.BeardifierOrMarker {
        INSTANCE;

        @Override public double compute(FunctionContext context) { return 0.0; }
        @Override public double minValue() { return 0.0; }
        @Override public double maxValue() { return 0.0; }
        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return DensityFunctions.BeardifierOrMarker.CODEC;
        }
    }

    /**
     * Fallback path: getBaseHeight is asked once per type, and subtracting one gives the y of the
     * top block itself, as the cell path does.
     */
    private int[] column(int x, int z) {
        int[] result = new int[TYPES.length];
        for (int index = 0; index < TYPES.length; index++) {
            result[index] = generator.getBaseHeight(x, z, TYPES[index], height, random) - 1;
        }
        return result;
    }
}
