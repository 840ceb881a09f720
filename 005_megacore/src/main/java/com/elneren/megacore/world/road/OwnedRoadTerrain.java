/*
 * Caches terrain samplers that road planning asks, per block column, for a surface height, a
 * second solid height, continentalness and whether the spot is a dry building site. forGenerator
 * builds each sampler from a world generator's noise, wraps it in a RefreshableSampler and stores
 * it under an identity key of generator, random state and build range. forLevel reaches that same
 * shared wrapper through a per-level map. Every sampler memoizes columns in its own concurrent
 * maps, so refreshAfterTerrainPlan and prepareLocationTerrain work by swapping the wrapper's
 * delegate, and clear drops a server's entries from both maps.
 */
package com.elneren.megacore.world.road;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.RandomState;

public final class OwnedRoadTerrain {
    /**
     * Weak keys let an unloaded level's entry be collected. The values are the same
     * RefreshableSampler objects held in GENERATOR_SAMPLERS, since createForLevel goes through
     * forGenerator.
     */
    private static final Map<ServerLevel, RoadTerrainSampler> LEVEL_SAMPLERS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Strong map whose entries stay until clear removes those for a server's levels.
     */
    private static final Map<GeneratorTerrainKey, RoadTerrainSampler> GENERATOR_SAMPLERS = Collections.synchronizedMap(new HashMap<>());

    private OwnedRoadTerrain() {
    }

    public static RoadTerrainSampler forLevel(ServerLevel level) {
        if (level == null) throw new IllegalArgumentException("Owned road terrain requires a server level");
        // computeIfAbsent on a synchronized map runs createForLevel under this map's lock, and
        // that call takes the GENERATOR_SAMPLERS lock inside it. clear takes the two locks one
        // after the other, never nested.
        return LEVEL_SAMPLERS.computeIfAbsent(level, OwnedRoadTerrain::createForLevel);
    }

    public static RoadTerrainSampler forGenerator(
            ChunkGenerator generator,
            RandomState randomState,
            LevelHeightAccessor heights
    ) {
        if (generator == null || randomState == null || heights == null) {
            throw new IllegalArgumentException("Owned road generator terrain requires generator, random state and heights");
        }
        GeneratorTerrainKey key = new GeneratorTerrainKey(
                generator,
                randomState,
                heights.getMinBuildHeight(),
                heights.getHeight()
        );
        // Calls with the same generator and random state objects and the same minimum height and
        // height share one wrapper, whichever level or accessor they came from.
        return GENERATOR_SAMPLERS.computeIfAbsent(
                key, ignored -> new RefreshableSampler(createForGenerator(key)));
    }

    /**
     * Rebuilding gives fresh, empty column caches and discards any formed terrain layered on by
     * prepareLocationTerrain. If no sampler exists for this key, nothing happens. Holding the map
     * lock stops forGenerator from inserting between the lookup and the swap.
     */
    public static void refreshAfterTerrainPlan(ServerLevel level) {
        GeneratorTerrainKey key = generatorKey(level);
        synchronized (GENERATOR_SAMPLERS) {
            RoadTerrainSampler current = GENERATOR_SAMPLERS.get(key);
            if (current instanceof RefreshableSampler refreshable) {
                refreshable.replace(createForGenerator(key));
            }
        }
    }

    public static void prepareLocationTerrain(
            ServerLevel level, List<WildernessTerrainPlan.Formation> formations) {
        if (formations.isEmpty()) return;
        RoadTerrainSampler current = forLevel(level);
        if (current instanceof RefreshableSampler refreshable) {
            // Wraps whatever delegate is current, so repeated calls stack formations until
            // refreshAfterTerrainPlan puts a plain generator sampler back.
            refreshable.replace(AuthoredLocationSeedPolicy.formedTerrain(
                    refreshable.delegate, formations));
            return;
        }
        // Reached only if the level's cached sampler is not a RefreshableSampler. forGenerator
        // stores only RefreshableSampler values.
        throw new IllegalStateException(
                "Prepared terrain requires the shared refreshable sampler");
    }

    static final class RefreshableSampler implements RoadTerrainSampler {
        /**
         * Volatile, so planning threads holding the wrapper see a replacement made on another
         * thread at their next call.
         */
        private volatile RoadTerrainSampler delegate;

        RefreshableSampler(RoadTerrainSampler delegate) {
            this.delegate = Objects.requireNonNull(delegate);
        }

        void replace(RoadTerrainSampler value) {
            delegate = Objects.requireNonNull(value);
        }

        public TerrainSample sample(double x, double z) {
            return delegate.sample(x, z);
        }

        @Override
        public double continentalness(double x, double z) {
            return delegate.continentalness(x, z);
        }

        @Override
        public boolean isDryStructureSite(double x, double z) {
            return delegate.isDryStructureSite(x, z);
        }
    }

    @FunctionalInterface
    interface SurfaceHeightSource {
        int surfaceY(int blockX, int blockZ);
    }

    @FunctionalInterface
    interface ContinentalnessSource {
        double sample(int blockX, int blockZ);
    }

    @FunctionalInterface
    interface DrySiteSource {
        boolean isDry(int blockX, int blockZ);
    }

    /**
     * Generator entries are found by rebuilding each level's key. This matches only while the
     * level still has the same generator and random state objects.
     */
    static void clear(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            GENERATOR_SAMPLERS.remove(generatorKey(level));
        }
        // Iterating a synchronized map's entry set needs an explicit lock on the map itself.
        synchronized (LEVEL_SAMPLERS) {
            LEVEL_SAMPLERS.entrySet().removeIf(entry -> entry.getKey().getServer() == server);
        }
    }

    private static RoadTerrainSampler createForLevel(ServerLevel level) {
        return forGenerator(level.getChunkSource().getGenerator(), level.getChunkSource().randomState(), level);
    }

    private static GeneratorTerrainKey generatorKey(ServerLevel level) {
        return new GeneratorTerrainKey(
                level.getChunkSource().getGenerator(),
                level.getChunkSource().randomState(),
                level.getMinBuildHeight(),
                level.getHeight());
    }

    private static RoadTerrainSampler createForGenerator(GeneratorTerrainKey key) {
        ChunkGenerator generator = key.generator();
        LevelHeightAccessor heights = LevelHeightAccessor.create(key.minimumBuildHeight(), key.height());
        RandomState randomState = key.randomState();
        // Continentalness comes straight from the noise router's continents function, evaluated at
        // y 0 for each column.
        DensityFunction continents = randomState.router().continents();
        RoadTerrainColumns columns = new RoadTerrainColumns(generator, randomState, heights);
        // Entry 0 of the column array feeds the surface height and entry 1 the solid height, while
        // entries 1 and 2 drive the dry-site check. Each lambda calls at again; the per-column
        // caching lives in cached.
        BiFunction<Integer, Integer, int[]> column = columns::at;
        return cached(
                (x, z) -> column.apply(x, z)[0],
                (x, z) -> column.apply(x, z)[1],
                (x, z) -> continents.compute(new DensityFunction.SinglePointContext(x, 0, z)),
                (x, z) -> {
                    int[] sample = column.apply(x, z);
                    // A column is dry only when these two derived heights match and the biome at
                    // the surface's quart cell is neither ocean nor river. QuartPos.fromBlock
                    // divides by four rounding down, so block x 37 maps to quart 9 and x -1 to
                    // quart -1.
                    int surfaceY = sample[2] + 1;
                    int floorY = sample[1] + 1;
                    Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(
                            QuartPos.fromBlock(x),
                            QuartPos.fromBlock(surfaceY),
                            QuartPos.fromBlock(z),
                            randomState.sampler());
                    return surfaceY == floorY
                            && !biome.is(BiomeTags.IS_OCEAN)
                            && !biome.is(BiomeTags.IS_RIVER);
                }
        );
    }

    static RoadTerrainSampler cached(
            SurfaceHeightSource heights,
            ContinentalnessSource continents
    ) {
        // Passing one source for both heights makes the solid height equal the surface height, and
        // the sampler then skips the second cache.
        return cached(heights, heights, continents);
    }

    static RoadTerrainSampler cached(
            SurfaceHeightSource heights,
            SurfaceHeightSource solidHeights,
            ContinentalnessSource continents
    ) {
        // A null dry-site source makes isDryStructureSite fall back to the interface default.
        return cached(heights, solidHeights, continents, null);
    }

    static RoadTerrainSampler cached(
            SurfaceHeightSource heights,
            SurfaceHeightSource solidHeights,
            ContinentalnessSource continents,
            DrySiteSource drySites
    ) {
        if (heights == null || solidHeights == null || continents == null) {
            throw new IllegalArgumentException("Owned road height and continent sources are required");
        }
        // Each sampler owns unbounded maps keyed by columnKey, so replacing a delegate is how
        // cached columns are dropped. ConcurrentHashMap.computeIfAbsent runs a source at most once
        // per column, even when planning threads race.
        ConcurrentHashMap<Long, Double> heightSamples = new ConcurrentHashMap<>();
        ConcurrentHashMap<Long, Double> solidHeightSamples = new ConcurrentHashMap<>();
        ConcurrentHashMap<Long, Double> continentSamples = new ConcurrentHashMap<>();
        ConcurrentHashMap<Long, Boolean> drySiteSamples = new ConcurrentHashMap<>();
        boolean sharedHeightSource = heights == solidHeights;
        return new RoadTerrainSampler() {
            @Override
            public TerrainSample sample(double x, double z) {
                // Flooring rather than casting keeps negative coordinates in the right column: x
                // -0.5 gives block -1, where a cast would give 0.
                int blockX = (int) Math.floor(x);
                int blockZ = (int) Math.floor(z);
                long key = OwnedRoadTerrain.columnKey(blockX, blockZ);
                double height = heightSamples.computeIfAbsent(
                        key, ignored -> (double) heights.surfaceY(blockX, blockZ));
                double solidHeight = sharedHeightSource
                        ? height
                        : solidHeightSamples.computeIfAbsent(
                                key, ignored -> (double) solidHeights.surfaceY(blockX, blockZ));
                double continentalness = continentSamples.computeIfAbsent(
                        key, ignored -> continents.sample(blockX, blockZ));
                return new TerrainSample(height, continentalness, Math.min(height, solidHeight));
            }

            @Override
            public double continentalness(double x, double z) {
                int blockX = (int) Math.floor(x);
                int blockZ = (int) Math.floor(z);
                long key = OwnedRoadTerrain.columnKey(blockX, blockZ);
                return continentSamples.computeIfAbsent(
                        key, ignored -> continents.sample(blockX, blockZ));
            }

            @Override
            public boolean isDryStructureSite(double x, double z) {
                if (drySites == null) return RoadTerrainSampler.super.isDryStructureSite(x, z);
                int blockX = (int) Math.floor(x);
                int blockZ = (int) Math.floor(z);
                long key = OwnedRoadTerrain.columnKey(blockX, blockZ);
                return drySiteSamples.computeIfAbsent(
                        key, ignored -> drySites.isDry(blockX, blockZ));
            }
        };
    }

    private static long columnKey(int blockX, int blockZ) {
        // Puts blockX in the high 32 bits and blockZ, masked to unsigned, in the low 32. The
        // shifted value has zero low bits, so XOR acts as OR and each pair gets a distinct key.
        // For blockX 1 and blockZ -1 the key is 0x00000001FFFFFFFF.
        return ((long) blockX << 32) ^ (blockZ & 0xFFFFFFFFL);
    }

    /**
     * Generator and random state compare by reference and hash with System.identityHashCode to
     * match, so an equal but distinct generator object gets its own sampler.
     */
    private static final class GeneratorTerrainKey {
        private final ChunkGenerator generator;
        private final RandomState randomState;
        private final int minimumBuildHeight;
        private final int height;

        private GeneratorTerrainKey(
                ChunkGenerator generator,
                RandomState randomState,
                int minimumBuildHeight,
                int height
        ) {
            this.generator = generator;
            this.randomState = randomState;
            this.minimumBuildHeight = minimumBuildHeight;
            this.height = height;
        }

        private ChunkGenerator generator() {
            return generator;
        }

        private RandomState randomState() {
            return randomState;
        }

        private int minimumBuildHeight() {
            return minimumBuildHeight;
        }

        private int height() {
            return height;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof GeneratorTerrainKey key
                    && generator == key.generator
                    && randomState == key.randomState
                    && minimumBuildHeight == key.minimumBuildHeight
                    && height == key.height;
        }

        @Override
        public int hashCode() {
            int result = System.identityHashCode(generator);
            result = 31 * result + System.identityHashCode(randomState);
            result = 31 * result + minimumBuildHeight;
            return 31 * result + height;
        }
    }
}
