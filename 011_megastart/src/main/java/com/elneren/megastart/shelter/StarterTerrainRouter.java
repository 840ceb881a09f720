/*
 * Reshapes the Overworld's terrain around a chosen starter chunk by replacing the noise router's
 * final density with a StarterTerrainDensity that wraps the existing one. installForOverworld
 * first checks the dimension, the persisted profile version and that the generator is noise-based.
 * Then, under a lock on the level's RandomState, it asks StarterSpawnRegion for the starter chunk.
 * It derives the surface height, doorway floor, front scale and edge warp from that chunk and the
 * persisted profile. For profile 11 and up it also binds a biome region, and finally it swaps in a
 * rebuilt router through a mixin accessor. The persisted profile version picks which branch each
 * derived value takes.
 */
package com.elneren.megastart.shelter;

import com.elneren.megacore.world.road.OwnedRoadFeasibility;
import com.elneren.megastart.MegaStart;
import com.elneren.megastart.mixin.RandomStateAccessor;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;

public final class StarterTerrainRouter {
    /**
     * Newest profile; together with the first supported version this makes versions 1 through 16
     * installable.
     */
    static final int TERRAIN_PROFILE_VERSION = 16;
    private static final int FIRST_SUPPORTED_TERRAIN_PROFILE_VERSION = 1;

    static final int DRY_HEIGHT_ABOVE_SEA = 10;
    /**
     * Core half-sizes and blend width, in blocks, are passed unchanged into StarterTerrainDensity;
     * DENSITY_PER_BLOCK of 0.125 means 8 blocks correspond to a density change of 1.0.
     */
    static final double CORE_HALF_WIDTH = 48;
    static final double CORE_HALF_DEPTH = 48;
    static final double BLEND_WIDTH = 32;
    static final double DENSITY_PER_BLOCK = 0.125;

    private StarterTerrainRouter() {
    }

    /**
     * Inclusive range check, so 0 or 17 is rejected and 1 or 16 is accepted.
     */
    static boolean supportsTerrainProfile(int terrainProfileVersion) {
        return terrainProfileVersion >= FIRST_SUPPORTED_TERRAIN_PROFILE_VERSION
                && terrainProfileVersion <= TERRAIN_PROFILE_VERSION;
    }

    /**
     * Returns true when the starter density is installed, whether by this call or by an earlier
     * one. Returns false for other dimensions, unsupported profiles, non-noise generators, or when
     * the biome region cannot be bound; every false case except the dimension check logs an error.
     */
    public static boolean installForOverworld(ServerLevel level, int persistedTerrainProfileVersion,
            @Nullable ChunkPos persistedStarterChunk, double persistedFrontDistanceScale, int persistedDoorwayFloorY) {
        if (!Level.OVERWORLD.equals(level.dimension())) return false;
        if (!supportsTerrainProfile(persistedTerrainProfileVersion)) {
            MegaStart.LOGGER.error("Starter density was not installed: unsupported terrain profile {}",
                    persistedTerrainProfileVersion);
            return false;
        }
        if (!(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator)) {
            MegaStart.LOGGER.error("Starter density was not installed: Overworld generator {} is not noise-based",
                    level.getChunkSource().getGenerator().getClass().getName());
            return false;
        }
        final RandomState randomState = level.getChunkSource().randomState();
        // The lock on the shared RandomState keeps the read-check-replace of the router atomic, so
        // two concurrent callers cannot both wrap the density.
        synchronized (randomState) {
        final NoiseRouter current = randomState.router();
        // Already wrapped, so the call does nothing further and skips starter chunk selection
        // entirely.
        if (current.finalDensity() instanceof StarterTerrainDensity) return true;

        final StarterSpawnRegion.Selection selection = StarterSpawnRegion.configureStarterChunk(generator,
                randomState, level, persistedTerrainProfileVersion, persistedStarterChunk);
        final ChunkPos starterChunk = selection.selected();
        final NoiseGeneratorSettings settings = generator.generatorSettings().value();
        final double centerX = StarterSpawnRegion.terrainCenterX(starterChunk);
        final double centerZ = StarterSpawnRegion.terrainCenterZ(starterChunk);
        final int targetSurfaceY = StarterTerrainProfile.selectRaisedTargetSurfaceY(persistedTerrainProfileVersion,
                settings.seaLevel(), selection.minimumGroundY(), selection.relief(), selection.drySamples(),
                selection.wetDepth());
        // Profiles 15 and up always use 0 here; older profiles compute a floor height, possibly
        // from the persisted value.
        final int doorwayFloorY = persistedTerrainProfileVersion >= 15 ? 0 : StarterTerrainProfile.selectDoorwayFloorY(
                persistedTerrainProfileVersion, targetSurfaceY, selection.minimumGroundY(), selection.relief(),
                persistedDoorwayFloorY);
        // A persisted scale is reused only from profile 5 on and only if positive. For example,
        // profile 4, or a persisted 0, falls back to computing it from the selection.
        final double frontDistanceScale = persistedTerrainProfileVersion >= 5 && persistedFrontDistanceScale > 0
                ? persistedFrontDistanceScale
                : StarterTerrainProfile.selectFrontDistanceScale(persistedTerrainProfileVersion,
                        selection.drySamples(), selection.wetDepth(), selection.relief());
        // Profile 1 gets no edge warp; every later profile gets 10 blocks.
        final double edgeWarpBlocks = persistedTerrainProfileVersion >= 2
                ? 10.0
                : 0;
        // The previous final density is kept as the inner function, so terrain outside the starter
        // area still comes from it.
        final StarterTerrainDensity terrain = new StarterTerrainDensity(current.finalDensity(), centerX, centerZ,
                targetSurfaceY, doorwayFloorY, CORE_HALF_WIDTH,
                CORE_HALF_DEPTH, BLEND_WIDTH, DENSITY_PER_BLOCK, persistedTerrainProfileVersion, level.getSeed(),
                edgeWarpBlocks, frontDistanceScale);
        // This check runs before the router is replaced, so a failure here leaves the world's
        // density unwrapped.
        if (persistedTerrainProfileVersion >= 11
                && (!(generator.getBiomeSource() instanceof MultiNoiseBiomeSource source)
                || !TemperateOverworldBiomes.configureStarterLandRegion(source, centerX, centerZ,
                persistedTerrainProfileVersion, level.getSeed(), edgeWarpBlocks, frontDistanceScale))) {
            MegaStart.LOGGER.error("Starter density was not installed: profile {} could not bind its organic temperate-land biome region",
                    persistedTerrainProfileVersion);
            return false;
        }
        // Every router field is copied unchanged except finalDensity, which becomes the starter
        // terrain. Argument order must follow NoiseRouter's constructor.
        final NoiseRouter configured = new NoiseRouter(current.barrierNoise(), current.fluidLevelFloodednessNoise(),
                current.fluidLevelSpreadNoise(), current.lavaNoise(), current.temperature(), current.vegetation(),
                current.continents(), current.erosion(), current.depth(), current.ridges(),
                current.initialDensityWithoutJaggedness(), terrain, current.veinToggle(), current.veinRidged(),
                current.veinGap());
        ((RandomStateAccessor) (Object) randomState).megastart$setRouter(configured);

        // Detailed site diagnostics are logged only when the selection was adaptive.
        if (selection.adaptive()) {
            MegaStart.LOGGER.info("Starter terrain site: vanillaTarget={},{} selected={},{} roadSides={}/2 roadReach={}/{} mainlandComponent={} mainlandMargin={} mapSamples={} candidates={}/{}/{} landBiomeSamples={}/{} drySamples={}/{} wetDepth={} relief={} minGroundY={} targetSurfaceY={} legacyDoorwayFloorY={} frontScale={} persisted={} selectionMs={}",
                    selection.vanillaTarget().x, selection.vanillaTarget().z, starterChunk.x, starterChunk.z,
                    selection.roadConnectionRank(), selection.reachableRoadSamples(),
                    OwnedRoadFeasibility.spawnFrontage().sampleCount(), selection.mainlandComponentSamples(),
                    selection.mainlandMarginBlocks(), selection.mainlandMapSamples(), selection.fullyEvaluatedCandidates(),
                    selection.corridorEvaluatedCandidates(), selection.inspectedCandidates(),
                    selection.temperateLandSamples(), StarterSpawnRegion.CANDIDATE_SURFACE_SAMPLE_COUNT,
                    selection.drySamples(), StarterSpawnRegion.CANDIDATE_SURFACE_SAMPLE_COUNT,
                    selection.wetDepth(), selection.relief(), selection.minimumGroundY(), targetSurfaceY, doorwayFloorY,
                    frontDistanceScale, selection.persisted(), selection.elapsedMillis());
        }
        // The strategy label comes from nested profile thresholds. For example, profile 16 logs
        // organic_landmass_surface_minehead and profile 9 logs organic_hill_open_fan_doorway.
        MegaStart.LOGGER.info(
                "Installed starter terrain before worldgen: profile={} startChunk={},{} protectedChunks=3x3 strategy={} targetSurfaceY={} legacyDoorwayFloorY={} blend={} edgeWarp={} blocks",
                persistedTerrainProfileVersion, starterChunk.x, starterChunk.z,
                persistedTerrainProfileVersion >= 11
                        ? persistedTerrainProfileVersion >= 15 ? "organic_landmass_surface_minehead"
                        : persistedTerrainProfileVersion >= 14 ? "organic_local_height_coordinate_aligned_exit"
                        : persistedTerrainProfileVersion >= 13 ? "organic_local_height_surface_only_aperture"
                        : persistedTerrainProfileVersion >= 12 ? "organic_local_height_exact_portal_aperture"
                        : "organic_local_height_temperate_entrance"
                        : persistedTerrainProfileVersion >= 8
                        ? persistedTerrainProfileVersion >= 10 ? "organic_hill_narrow_fan_arch"
                        : persistedTerrainProfileVersion >= 9 ? "organic_hill_open_fan_doorway"
                        : "organic_hill_graded_doorway"
                        : persistedTerrainProfileVersion >= 7 ? "organic_hill_local_doorway_cutoff"
                        : persistedTerrainProfileVersion >= 6 ? "level_surface_apron"
                        : persistedTerrainProfileVersion >= 5 ? "adaptive_flat_exit"
                        : persistedTerrainProfileVersion >= 4 ? "adaptive_compact_exit"
                        : persistedTerrainProfileVersion >= 3 ? "authored_compact_exit"
                        : persistedTerrainProfileVersion >= 2 ? "authored_organic" : "legacy_rectangular",
                targetSurfaceY, doorwayFloorY, (int) BLEND_WIDTH,
                (int) edgeWarpBlocks);
        return true;
        }
    }
}
