/*
 * Computes a column terrain height for world generation by shaping a land noise with a lazily
 * built connected river network. Where terrain data is attached, the height is also blended toward
 * an ocean floor by a mainland coast, replaced by offshore island heights, raised by relief and
 * passed through the plan's formation step. With depth set, the height becomes a density: positive
 * below the surface, negative above it, scaled by 1/128. The codec carries only seed_noise, land
 * and depth. Terrain, islands and biomes are attached through withTerrain, which returns new
 * instances. The network is seeded from two seed-noise samples and shared by waterLevel and
 * height.
 */
package com.elneren.megastart.shelter;

import com.elneren.megacore.world.road.WildernessTerrainPlan;
import com.elneren.megastart.api.OffshoreIsland;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

/** The terminal generator density: noise height is valley-gated by the blended river/sea water surface. */
public final class RiverValleyDensity implements DensityFunction {
    /**
     * Only the three data-driven fields are encoded, so a decoded instance goes through the public
     * constructor with no terrain plan, no islands and the formation surface enabled.
     */
    public static final MapCodec<RiverValleyDensity> DATA_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("seed_noise").forGetter(v -> v.seedNoise),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("land").forGetter(v -> v.land),
            Codec.BOOL.fieldOf("depth").forGetter(v -> v.depth))
            .apply(instance, (seedNoise, land, depth) -> new RiverValleyDensity(seedNoise, land, depth)));
    private static final KeyDispatchDataCodec<RiverValleyDensity> CODEC = KeyDispatchDataCodec.of(DATA_CODEC);

    private final DensityFunction seedNoise;
    private final DensityFunction land;
    private final boolean depth;
    /**
     * Created on first use by network() with double-checked locking; volatile so a network
     * published by one thread is seen fully built by others.
     */
    private volatile ConnectedRiverNetwork network;
    private final WildernessTerrainPlan terrain;
    /**
     * Null when there is no terrain plan or its mainland is empty, and climate is then null too;
     * oceanWeight returns 0 in that case, so coast-dependent paths are skipped.
     */
    private final MainlandCoast coast;
    private final MainlandClimate climate;
    private final List<OffshoreIsland> islands;
    private final OffshoreIslandBiomes islandBiomes;
    private final boolean formSurface;

    public RiverValleyDensity(DensityFunction seedNoise, DensityFunction land, boolean depth) {
        this(seedNoise, land, depth, null, List.of(), OffshoreIslandBiomes.EMPTY, true);
    }

    private RiverValleyDensity(DensityFunction seedNoise, DensityFunction land, boolean depth,
            WildernessTerrainPlan terrain, List<OffshoreIsland> islands,
            OffshoreIslandBiomes islandBiomes, boolean formSurface) {
        this.seedNoise = seedNoise;
        this.land = land;
        this.depth = depth;
        this.terrain = terrain;
        this.coast = terrain == null || terrain.mainland().isEmpty() ? null : new MainlandCoast(terrain);
        this.climate = coast == null ? null : new MainlandClimate(coast, terrain.seed());
        this.islands = List.copyOf(islands);
        this.islandBiomes = islandBiomes;
        this.formSurface = formSurface;
        // require is run on every island at construction, so whatever it checks happens before any
        // column is sampled.
        this.islands.forEach(islandBiomes::require);
    }

    RiverValleyDensity withTerrain(WildernessTerrainPlan plan) {
        return withTerrain(plan, List.of(), OffshoreIslandBiomes.EMPTY);
    }

    RiverValleyDensity withTerrain(WildernessTerrainPlan plan,
            List<OffshoreIsland> sites, OffshoreIslandBiomes biomes) {
        return new RiverValleyDensity(seedNoise, land, depth, plan, sites, biomes, true);
    }

    /**
     * Keeps terrain and islands but makes height return the blended height without applying
     * terrain.formHeight.
     */
    RiverValleyDensity withoutFormationSurface() {
        return new RiverValleyDensity(seedNoise, land, depth, terrain, islands, islandBiomes, false);
    }

    Holder<Biome> islandBiome(OffshoreIsland island) {
        return islandBiomes.require(island);
    }

    public List<OffshoreIsland> islands() {
        return islands;
    }

    /**
     * Linear scan in list order: the first island whose contains accepts the column wins, so
     * overlaps resolve to the earlier island; null when none matches.
     */
    public OffshoreIsland islandAt(int x, int z) {
        for (OffshoreIsland island : islands) {
            if (island.contains(x, z)) return island;
        }
        return null;
    }

    boolean hasTerrain() {
        return terrain != null;
    }

    MainlandCoast coast() {
        return coast;
    }

    MainlandClimate climate() {
        return climate;
    }

    /**
     * Callers treat exactly 1.0 as fully open ocean and 0.0 as pure inland.
     */
    double oceanWeight(int x, int z) {
        return coast == null ? 0.0 : coast.weight(x, z);
    }

    /** Final open-water surface level at one column; islands and fully open ocean use sea level 63. */
    public int waterLevel(int x, int z) {
        // Island columns and fully open ocean return before the river network is touched, so they
        // never force it to be built.
        if (islandAt(x, z) != null) return 63;
        double weight = oceanWeight(x, z);
        if (weight == 1.0) return 63;
        ConnectedRiverNetwork.Sample river = network().sample(x, z);
        // Without a coast the river's own level is final; with one, the coast combines the river
        // water value with the ocean weight.
        return coast == null ? river.waterLevel() : coast.waterLevel(river.water(), weight);
    }

    public ConnectedRiverNetwork network() {
        ConnectedRiverNetwork value = network;
        if (value == null) {
            synchronized (this) {
                value = network;
                if (value == null) {
                    // The seed comes from the seed noise at two fixed points, the second rotated
                    // by 23 bits before the XOR so two equal samples do not cancel each other out.
                    long seed = Double.doubleToLongBits(seedNoise.compute(new SinglePointContext(137, 0, -419)))
                            ^ Long.rotateLeft(Double.doubleToLongBits(
                                    seedNoise.compute(new SinglePointContext(-811, 0, 271))), 23);
                    network = value = new ConnectedRiverNetwork(seed);
                }
            }
        }
        return value;
    }

    /**
     * Cases in order: island height over the coast floor, then the coast floor for fully open
     * ocean, then river-shaped land plus relief, blended toward the floor by the ocean weight. For
     * example, inland 80, floor 40 and ocean 0.25 give 80 + 0.25·(40−80) = 70. The formation pass
     * runs last, and only when a plan exists and formSurface is set.
     */
    public double height(FunctionContext context) {
        OffshoreIsland island = islandAt(context.blockX(), context.blockZ());
        if (island != null) return island.height(
                context.blockX(), context.blockZ(), coast.floor(context.blockX(), context.blockZ()));
        double ocean = oceanWeight(context.blockX(), context.blockZ());
        if (ocean == 1.0) return coast.floor(context.blockX(), context.blockZ());
        ConnectedRiverNetwork.Sample river = network().sample(context.blockX(), context.blockZ());
        double base = river.height(land.compute(context));
        double inland = base + (terrain == null ? 0 : WildernessRelief.rise(
                terrain, context.blockX(), context.blockZ(), river));
        double original = ocean == 0.0 ? inland :
                inland + ocean * (coast.floor(context.blockX(), context.blockZ()) - inland);
        return terrain != null && formSurface ? terrain.formHeight(
                original, context.blockX(), context.blockZ()) : original;
    }

    @Override
    public double compute(FunctionContext context) {
        double h = height(context);
        // Depth mode turns height into density: for height 70, y 6 gives (70−6)/128 = 0.5, y 70
        // gives 0, and anything above the surface is negative.
        return depth ? (h - context.blockY()) / 128.0 : h;
    }

    public void fillArray(double[] values, ContextProvider provider) {
        // Every point is filled through compute one at a time.
        provider.fillAllDirectly(values, this);
    }

    @Override
    public DensityFunction mapAll(Visitor visitor) {
        // Only the two density inputs are visited; terrain, islands and flags carry over, but the
        // new instance builds its own network when first needed.
        return visitor.apply(new RiverValleyDensity(seedNoise.mapAll(visitor), land.mapAll(visitor), depth,
                terrain, islands, islandBiomes, formSurface));
    }

    @Override
    public double minValue() {
        // Depth mode reports the full double range; height mode uses fixed bounds, with a lower
        // floor when a coast exists.
        return depth ? -Double.MAX_VALUE : coast == null ? 53.0 : 48.5;
    }

    @Override
    public double maxValue() {
        // A terrain plan adds 64 to the ceiling to make room for relief.
        return depth ? Double.MAX_VALUE : 78.0 + (terrain == null ? 0 : 64.0);
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return CODEC;
    }

    /** Finds the shared valley-height channel even after Minecraft visitors wrap it in a holder. */
    public static RiverValleyDensity find(DensityFunction density) {
        // Holders are unwrapped recursively; any other wrapper yields null.
        if (density instanceof RiverValleyDensity river) return river;
        if (density instanceof DensityFunctions.HolderHolder holder) return find(holder.function().value());
        return null;
    }
}
