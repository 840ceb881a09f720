/*
 * A density function that reshapes terrain around the starter site by wrapping an input density.
 * For profile 16 and above it hands the input to SurfaceManorLayout using coordinates relative to
 * the centre. Older profiles first raise the terrain by a horizontal influence weight from
 * StarterTerrainProfile, then pull a doorway apron toward a stored floor height. In every branch
 * the result then passes through an optional WildernessTerrainPlan. The codec stores every
 * parameter except that plan, which is attached afterwards through withFormations.
 */
package com.elneren.megastart.shelter;

import com.elneren.megacore.world.road.WildernessTerrainPlan;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

record StarterTerrainDensity(
        DensityFunction input,
        double centerX,
        double centerZ,
        int targetSurfaceY,
        int doorwayFloorY,
        double coreHalfWidth,
        double coreHalfDepth,
        double blendWidth,
        double densityPerBlock,
        int terrainProfileVersion,
        long terrainSeed,
        double edgeWarpBlocks,
        double frontDistanceScale,
        WildernessTerrainPlan formations
) implements DensityFunction {
    /**
     * This bound on the profile's own contribution makes minValue and maxValue always report at
     * least the range -1 to 1.
     */
    private static final double MAX_PROFILE_DENSITY = 1.0D;
    /**
     * doorway_floor_y defaults to 0 and front_distance_scale to 1.0 when they are absent. The
     * formations plan is not a codec field, so every decoded instance starts without one.
     */
    private static final MapCodec<StarterTerrainDensity> DATA_CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    DensityFunction.HOLDER_HELPER_CODEC.fieldOf("input").forGetter(StarterTerrainDensity::input),
                    Codec.DOUBLE.fieldOf("center_x").forGetter(StarterTerrainDensity::centerX),
                    Codec.DOUBLE.fieldOf("center_z").forGetter(StarterTerrainDensity::centerZ),
                    Codec.INT.fieldOf("target_surface_y").forGetter(StarterTerrainDensity::targetSurfaceY),
                    Codec.INT.optionalFieldOf("doorway_floor_y", 0).forGetter(StarterTerrainDensity::doorwayFloorY),
                    Codec.DOUBLE.fieldOf("core_half_width").forGetter(StarterTerrainDensity::coreHalfWidth),
                    Codec.DOUBLE.fieldOf("core_half_depth").forGetter(StarterTerrainDensity::coreHalfDepth),
                    Codec.DOUBLE.fieldOf("blend_width").forGetter(StarterTerrainDensity::blendWidth),
                    Codec.DOUBLE.fieldOf("density_per_block").forGetter(StarterTerrainDensity::densityPerBlock),
                    Codec.INT.fieldOf("terrain_profile_version")
                            .forGetter(StarterTerrainDensity::terrainProfileVersion),
                    Codec.LONG.fieldOf("terrain_seed").forGetter(StarterTerrainDensity::terrainSeed),
                    Codec.DOUBLE.fieldOf("edge_warp_blocks").forGetter(StarterTerrainDensity::edgeWarpBlocks),
                    Codec.DOUBLE.optionalFieldOf("front_distance_scale", 1.0D)
                            .forGetter(StarterTerrainDensity::frontDistanceScale)
            ).apply(instance, StarterTerrainDensity::new));

    static final KeyDispatchDataCodec<StarterTerrainDensity> CODEC = KeyDispatchDataCodec.of(DATA_CODEC);

    /**
     * This constructor is used by the codec and sets no formation plan, so form passes terrain
     * through unchanged.
     */
    StarterTerrainDensity(DensityFunction input, double centerX, double centerZ, int targetSurfaceY,
            int doorwayFloorY,
            double coreHalfWidth, double coreHalfDepth, double blendWidth, double densityPerBlock,
            int terrainProfileVersion, long terrainSeed, double edgeWarpBlocks, double frontDistanceScale) {
        this(input, centerX, centerZ, targetSurfaceY, doorwayFloorY, coreHalfWidth, coreHalfDepth, blendWidth,
                densityPerBlock, terrainProfileVersion, terrainSeed, edgeWarpBlocks, frontDistanceScale, null);
    }

    StarterTerrainDensity(DensityFunction input, double centerX, double centerZ, int targetSurfaceY,
            int doorwayFloorY,
            double coreHalfWidth, double coreHalfDepth, double blendWidth, double densityPerBlock,
            int terrainProfileVersion, long terrainSeed, double edgeWarpBlocks, double frontDistanceScale,
            WildernessTerrainPlan formations) {
        if (coreHalfWidth <= 0.0D || coreHalfDepth <= 0.0D) {
            throw new IllegalArgumentException("Starter terrain core must have positive dimensions");
        }
        // edgeWarpBlocks may be zero, but the blend width, density slope and front-distance scale
        // must be strictly positive.
        if (blendWidth <= 0.0D || densityPerBlock <= 0.0D || edgeWarpBlocks < 0.0D
                || frontDistanceScale <= 0.0D) {
            throw new IllegalArgumentException("Starter terrain blend parameters must be positive");
        }
        // Profiles 9 to 14 need a positive doorwayFloorY. Because the codec defaults that field to
        // 0, decoding such a profile without doorway_floor_y fails here.
        if (terrainProfileVersion >= 9
                && terrainProfileVersion < 15 && doorwayFloorY <= 0) {
            throw new IllegalArgumentException("Profiles 9-14 require a persisted doorway floor");
        }
        this.input = input;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.targetSurfaceY = targetSurfaceY;
        this.doorwayFloorY = doorwayFloorY;
        this.coreHalfWidth = coreHalfWidth;
        this.coreHalfDepth = coreHalfDepth;
        this.blendWidth = blendWidth;
        this.densityPerBlock = densityPerBlock;
        this.terrainProfileVersion = terrainProfileVersion;
        this.terrainSeed = terrainSeed;
        this.edgeWarpBlocks = edgeWarpBlocks;
        this.frontDistanceScale = frontDistanceScale;
        this.formations = formations;
    }

    /**
     * Returns a copy that carries the plan. It first uses mapAll to replace each
     * RiverValleyDensity in the input tree with its version that has no formation surface, and the
     * copy's form step then applies the plan.
     */
    StarterTerrainDensity withFormations(WildernessTerrainPlan plan) {
        DensityFunction unformedInput = input.mapAll(candidate -> {
            if (candidate instanceof RiverValleyDensity river) {
                return river.withoutFormationSurface();
            }
            return candidate;
        });
        return new StarterTerrainDensity(unformedInput, centerX, centerZ, targetSurfaceY, doorwayFloorY,
                coreHalfWidth, coreHalfDepth, blendWidth, densityPerBlock, terrainProfileVersion, terrainSeed,
                edgeWarpBlocks, frontDistanceScale, plan);
    }

    @Override
    public double compute(FunctionContext context) {
        // The input is evaluated first in every case, and each branch below builds on this value.
        double spawnTerrain = input.compute(context);
        if (terrainProfileVersion >= 16) {
            // The vertical argument is measured from one block above targetSurfaceY, so a block at
            // targetSurfaceY + 1 passes 0.
            double localX = context.blockX() - centerX;
            double localZ = context.blockZ() - centerZ;
            double manorTerrain = SurfaceManorLayout.terrainDensity(spawnTerrain, localX,
                    context.blockY() - targetSurfaceY - 1, localZ);
            return form(manorTerrain, context);
        }
        // Where the influence is zero or negative, the raw input is kept. Otherwise
        // StarterTerrainProfile blends it toward targetSurfaceY using densityPerBlock.
        double influence = influenceAt(context.blockX(), context.blockZ());
        double coreTerrain = influence <= 0.0D
                ? spawnTerrain
                : StarterTerrainProfile.combineRaisedDensity(
                        spawnTerrain, influence, targetSurfaceY, context.blockY(), densityPerBlock);
        // The doorway apron is a separate weight applied on top of the raised terrain and pulls it
        // toward doorwayFloorY. Outside the apron, the core result is returned as it is.
        double doorwayInfluence = StarterTerrainProfile.doorwayApronInfluenceAt(
                context.blockX(), context.blockZ(), centerX, centerZ, terrainProfileVersion);
        if (doorwayInfluence <= 0.0D) {
            return form(coreTerrain, context);
        }
        return form(StarterTerrainProfile.combineReshapedDensity(
                coreTerrain, doorwayInfluence, doorwayFloorY, context.blockY(), densityPerBlock), context);
    }

    /**
     * A null plan, as set by the codec constructor, leaves the terrain unchanged.
     */
    private double form(double terrain, FunctionContext context) {
        return formations == null
                ? terrain
                : formations.formDensity(terrain, context.blockX(), context.blockY(), context.blockZ());
    }

    @Override
    public void fillArray(double[] output, ContextProvider contextProvider) {
        // Each cell is filled through compute, because the result depends on that block's own
        // coordinates.
        contextProvider.fillAllDirectly(output, this);
    }

    @Override
    public DensityFunction mapAll(Visitor visitor) {
        // Rebuilds this node around the visited input tree, keeping the same formations, then lets
        // the visitor replace the rebuilt node itself.
        return visitor.apply(new StarterTerrainDensity(input.mapAll(visitor), centerX, centerZ, targetSurfaceY,
                doorwayFloorY, coreHalfWidth, coreHalfDepth, blendWidth, densityPerBlock, terrainProfileVersion,
                terrainSeed, edgeWarpBlocks, frontDistanceScale, formations));
    }

    @Override
    public double minValue() {
        // For example, an input that spans -0.5 to 2 is reported as spanning -1 to 2.
        return Math.min(input.minValue(), -MAX_PROFILE_DENSITY);
    }

    @Override
    public double maxValue() {
        return Math.max(input.maxValue(), MAX_PROFILE_DENSITY);
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return CODEC;
    }

    /**
     * Profile 16 and above takes this weight from SurfaceManorLayout, but compute returns before
     * using it in that branch. Older profiles pass every shape parameter to StarterTerrainProfile.
     */
    double influenceAt(int blockX, int blockZ) {
        if (terrainProfileVersion >= 16) {
            return SurfaceManorLayout.terrainWeight(blockX - centerX, blockZ - centerZ);
        }
        return StarterTerrainProfile.influenceAt(blockX, blockZ, centerX, centerZ,
                coreHalfWidth, coreHalfDepth, blendWidth, terrainProfileVersion, terrainSeed,
                edgeWarpBlocks, frontDistanceScale);
    }
}
