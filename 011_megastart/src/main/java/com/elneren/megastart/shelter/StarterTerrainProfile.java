/*
 * Computes how strongly each block column near the starter shelter is pulled toward a target
 * landmass, and blends world density toward that target. Influence comes from the distance outside
 * a shape chosen by profile version: a rectangle, an authored ellipse with a route, or a compact
 * exit landmass. That distance is warped by seeded value noise and smoothed across a blend width,
 * while profiles nine to fourteen add a separate doorway apron. Callers pick heights and front
 * scale with the select methods and pass influence into one of the two density combiners;
 * everything is static and depends only on arguments.
 */
package com.elneren.megastart.shelter;

/**
 * Terrain influence and density shaping around the starter shelter, selected
 * by terrain profile version.
 */
final class StarterTerrainProfile {
    static final int DRY_HEIGHT_ABOVE_SEA = 10;
    static final double CORE_HALF_WIDTH = 48.0;
    static final double CORE_HALF_DEPTH = 48.0;
    static final double BLEND_WIDTH = 32.0;
    static final double ORGANIC_EDGE_WARP_BLOCKS = 10.0;
    /**
     * At 0.125 per block the clamped landmass density reaches 1.0 eight blocks below the target
     * and -1.0 eight blocks above it.
     */
    static final double DENSITY_PER_BLOCK = 0.125;

    /**
     * The authored core is an ellipse 24 by 22 blocks in radius, centered 9 blocks toward negative
     * Z from the terrain center.
     */
    private static final double AUTHORED_CORE_RADIUS_X = 24.0;
    private static final double AUTHORED_CORE_RADIUS_Z = 22.0;
    private static final double AUTHORED_CORE_CENTER_Z_OFFSET = -9.0;
    private static final double AUTHORED_ROUTE_START_Z_OFFSET = -6.0;
    /**
     * The authored route is a capsule of radius 7 whose axis runs from 6 blocks behind the center
     * to 16 blocks ahead.
     */
    private static final double AUTHORED_ROUTE_END_Z_OFFSET = 16.0;
    private static final double AUTHORED_ROUTE_RADIUS = 7.0;

    /**
     * The compact route is a box six blocks wide and thirteen deep, offset from the center; the
     * step box continues it from 18.5 to 21.5.
     */
    private static final double COMPACT_ROUTE_MIN_X_OFFSET = -2.5;
    private static final double COMPACT_ROUTE_MAX_X_OFFSET = 3.5;
    private static final double COMPACT_ROUTE_MIN_Z_OFFSET = 5.5;
    private static final double COMPACT_ROUTE_MAX_Z_OFFSET = 18.5;

    private static final double COMPACT_STEP_MIN_X_OFFSET = -0.5;
    private static final double COMPACT_STEP_MAX_X_OFFSET = 1.5;
    private static final double COMPACT_STEP_MIN_Z_OFFSET = 18.5;
    private static final double COMPACT_STEP_MAX_Z_OFFSET = 21.5;

    /**
     * Front distance scales multiply the distance past the step's far edge, so a scale of 1 adds
     * nothing and larger values shrink the land ahead faster.
     */
    private static final double PROFILE_THREE_FRONT_DISTANCE_SCALE = 8.0;
    private static final double PROFILE_FOUR_FRONT_DISTANCE_SCALE = 2.0;
    private static final double DRY_FLAT_FRONT_DISTANCE_SCALE = 16.0;
    private static final double DRY_FRONT_DISTANCE_SCALE = 8.0;
    private static final double SHALLOW_WET_FRONT_DISTANCE_SCALE = 4.0;
    private static final double FALLBACK_FRONT_DISTANCE_SCALE = 2.0;
    private static final double PROFILE_THREE_FRONT_EDGE_WARP_SCALE = 0.20;
    private static final double PROFILE_FOUR_FRONT_EDGE_WARP_SCALE = 0.35;
    private static final double PROFILE_FIVE_FRONT_EDGE_WARP_SCALE = 0.10;
    private static final double PROFILE_SEVEN_FRONT_CORRIDOR_FADE = 6.0;
    private static final double PROFILE_EIGHT_MAX_FRONT_DISTANCE_SCALE = 4.0;
    /**
     * The profile nine apron starts 18.5 blocks ahead of center, stays full for 8 blocks, then
     * fades over 8 more, ending at 34.5.
     */
    private static final double PROFILE_NINE_APRON_START_Z_OFFSET = AUTHORED_ROUTE_START_Z_OFFSET + 24.5;
    private static final double PROFILE_NINE_APRON_FULL_LENGTH = 8.0;
    private static final double PROFILE_NINE_APRON_BLEND_LENGTH = 8.0;
    private static final double PROFILE_NINE_APRON_HALF_WIDTH = 4.5;
    private static final double PROFILE_NINE_APRON_WIDTH_GROWTH = 0.25;
    private static final double PROFILE_NINE_APRON_SIDE_BLEND = 3.0;
    private static final double PROFILE_TEN_APRON_HALF_WIDTH = 2.5;
    private static final double PROFILE_TEN_APRON_WIDTH_GROWTH = 0.4;
    private static final double PROFILE_TEN_APRON_SIDE_BLEND = 1.5;

    // Fixed center-relative offsets used by profiles twelve and thirteen.
    private static final double LEGACY_PROFILE_TWELVE_CORRIDOR_START_Z_OFFSET
            = AUTHORED_ROUTE_START_Z_OFFSET + 24.5;
    /**
     * Works out to a facade 30.5 blocks ahead of center and, below, a landing ending at 34.5.
     */
    private static final double LEGACY_PROFILE_TWELVE_FACADE_Z_OFFSET
            = AUTHORED_ROUTE_START_Z_OFFSET + 36.5;
    private static final double LEGACY_PROFILE_TWELVE_LANDING_END_Z_OFFSET
            = AUTHORED_ROUTE_START_Z_OFFSET + 40.5;

    /**
     * Profile fourteen converts its anchor-relative offsets to the terrain
     * center before sampling influence.
     */
    private static final double PROFILE_FOURTEEN_FACADE_Z_OFFSET
            = 30.5
            - StarterSpawnRegion.terrainCenterOffsetFromAnchorZ();
    /**
     * Because these depend on the spawn region's anchor offset, they are fixed when the class is
     * initialized.
     */
    private static final double PROFILE_FOURTEEN_LANDING_END_Z_OFFSET
            = 35.5
            - StarterSpawnRegion.terrainCenterOffsetFromAnchorZ();

    /** Full influence extends one block beyond the landing. */
    private static final double PROFILE_FOURTEEN_GUARANTEED_EXIT_END_Z_OFFSET
            = PROFILE_FOURTEEN_LANDING_END_Z_OFFSET + 1.0;

    /** The front blend fades out by this offset. */
    private static final double PROFILE_FOURTEEN_ROUTE_END_Z_OFFSET
            = 42.5
            - StarterSpawnRegion.terrainCenterOffsetFromAnchorZ();
    /**
     * The anchor offset cancels here: 42.5 minus (35.5 plus 1) gives a 6 block blend.
     */
    private static final double PROFILE_FOURTEEN_FRONT_BLEND_LENGTH
            = PROFILE_FOURTEEN_ROUTE_END_Z_OFFSET
            - PROFILE_FOURTEEN_GUARANTEED_EXIT_END_Z_OFFSET;
    /**
     * Profiles twelve to fourteen share these widths: a 1.5 half width in the buried corridor and
     * 2.5 at the facade, growing 0.25 per block past the landing.
     */
    private static final double PROFILE_TWELVE_FRONT_BLEND_LENGTH = 8.0;
    private static final double PROFILE_TWELVE_CORRIDOR_HALF_WIDTH = 1.5;
    private static final double PROFILE_TWELVE_FACADE_HALF_WIDTH = 2.5;
    private static final double PROFILE_TWELVE_FRONT_WIDTH_GROWTH = 0.25;
    private static final double PROFILE_TWELVE_SIDE_BLEND = 0.5;

    /** Minimum combined influence for a column to count as starter land. */
    private static final double PROFILE_ELEVEN_STARTER_LAND_BIOME_THRESHOLD = 0.45;

    /**
     * Both combiners clamp the authored density into this range before blending.
     */
    private static final double MIN_PROFILE_DENSITY = -1.0;
    private static final double MAX_PROFILE_DENSITY = 1.0;

    private StarterTerrainProfile() {
    }

    /**
     * Only raises density toward the target landmass; terrain that is already
     * denser is left unchanged.
     */
    static double combineRaisedDensity(double original, double influence, int targetSurfaceY, int blockY,
                                       double densityPerBlock) {
        // Non-positive influence leaves the column untouched and skips the landmass calculation.
        if (influence <= 0.0) {
            return original;
        }
        // Example: a target of 64 and block Y 60 give 4 times 0.125, so 0.5; influence is used
        // unclamped in the blend below.
        double landmass = clamp((targetSurfaceY - blockY) * densityPerBlock, MIN_PROFILE_DENSITY,
                MAX_PROFILE_DENSITY);
        // Returning early here means existing solid terrain is never carved away by the raise.
        if (landmass <= original) {
            return original;
        }
        // Example: original 0.2, influence 0.5, landmass 0.5 gives 0.2 plus 0.5 times 0.3, so
        // 0.35.
        return original + influence * (landmass - original);
    }

    /**
     * Blends density toward a surface at the target ground height, raising or
     * lowering the original terrain in proportion to the influence.
     */
    static double combineReshapedDensity(double original, double influence, int targetGroundY, int blockY,
                                         double densityPerBlock) {
        if (influence <= 0.0) {
            return original;
        }
        // The +1 puts the zero crossing one block above the ground Y, so the block at
        // targetGroundY gets 0.125 and counts as solid.
        double authoredTerrain = clamp((targetGroundY + 1 - blockY) * densityPerBlock,
                MIN_PROFILE_DENSITY, MAX_PROFILE_DENSITY);
        // Clamping influence keeps the result between the original and the authored density, so
        // this can lower terrain as well as raise it.
        return original + clamp(influence, 0.0, 1.0) * (authoredTerrain - original);
    }

    /**
     * Versions before nine use the floor just below the raised surface. Later
     * versions reuse a persisted floor if present, otherwise the higher of that
     * floor and the sampled ground midpoint.
     */
    static int selectDoorwayFloorY(int terrainProfileVersion, int raisedTargetSurfaceY, int minimumGroundY,
                                   int relief, int persistedDoorwayFloorY) {
        // One below the raised surface, so the floor sits on the top solid block.
        int safeRaisedFloorY = raisedTargetSurfaceY - 1;
        if (terrainProfileVersion < 9) {
            return safeRaisedFloorY;
        }
        // Only a positive persisted value counts as present; zero or negative falls through to
        // recomputing.
        if (persistedDoorwayFloorY > 0) {
            return persistedDoorwayFloorY;
        }
        // Negative relief counts as zero; example: ground 62 and relief 5 give 62 plus 2 (integer
        // halving), so 64.
        int sourceMidpointY = minimumGroundY + Math.max(0, relief) / 2;
        return Math.max(safeRaisedFloorY, sourceMidpointY);
    }

    /**
     * Versions before eleven raise to a fixed height above sea level. Later
     * versions sit one block above the highest sampled ground, but at least one
     * or two blocks above sea level depending on how dry the samples were.
     */
    static int selectRaisedTargetSurfaceY(int terrainProfileVersion, int seaLevel, int minimumGroundY,
                                          int relief, int drySamples, int wetDepth) {
        // Older profiles ignore the samples entirely and use a fixed 10 blocks above sea.
        if (terrainProfileVersion < 11) {
            return seaLevel + DRY_HEIGHT_ABOVE_SEA;
        }
        int sampledHighGroundY = minimumGroundY + Math.max(0, relief);
        // Example: sea 63, ground 60, relief 2 gives high ground 62; five dry samples with wet
        // depth 1 allow 64, and the maximum with 63 is 64.
        int minimumDryTargetY = drySamples >= 5 && wetDepth <= 2
                ? seaLevel + 1
                : seaLevel + 2;
        return Math.max(minimumDryTargetY, sampledHighGroundY + 1);
    }

    /**
     * From profile eleven on, a column belongs to the starter land when the
     * terrain or doorway influence reaches the threshold.
     */
    static boolean ownsStarterLandBiomeAt(int blockX, int blockZ, double centerX, double centerZ,
                                          int terrainProfileVersion, long terrainSeed,
                                          double edgeWarpBlocks, double frontDistanceScale) {
        // Profiles below eleven never claim the starter land biome.
        if (terrainProfileVersion < 11) {
            return false;
        }
        double terrainInfluence = influenceAt(blockX, blockZ, centerX, centerZ, CORE_HALF_WIDTH,
                CORE_HALF_DEPTH, BLEND_WIDTH, terrainProfileVersion, terrainSeed, edgeWarpBlocks,
                frontDistanceScale);
        double doorwayInfluence = doorwayApronInfluenceAt(blockX, blockZ, centerX, centerZ, terrainProfileVersion);
        // The doorway term lets the narrow apron count as starter land even where the core falloff
        // has dropped below 0.45.
        return Math.max(terrainInfluence, doorwayInfluence) >= PROFILE_ELEVEN_STARTER_LAND_BIOME_THRESHOLD;
    }

    /**
     * Influence of the ground in front of the doorway for profiles nine through
     * fourteen; other versions have none.
     */
    static double doorwayApronInfluenceAt(int blockX, int blockZ, double centerX, double centerZ,
                                          int terrainProfileVersion) {
        // Profiles from fifteen on return zero here, just as those below nine do.
        if (terrainProfileVersion < 9 || terrainProfileVersion >= 15) {
            return 0.0;
        }
        // Profile fourteen starts at the facade without a buried corridor and keeps full influence
        // one block past the landing.
        if (terrainProfileVersion >= 14) {
            return doorwayApertureInfluenceAt(blockX, blockZ, centerX, centerZ, false,
                    PROFILE_FOURTEEN_FACADE_Z_OFFSET, PROFILE_FOURTEEN_LANDING_END_Z_OFFSET,
                    PROFILE_FOURTEEN_GUARANTEED_EXIT_END_Z_OFFSET, PROFILE_FOURTEEN_FRONT_BLEND_LENGTH);
        }
        // Profile thirteen uses the legacy offsets without the corridor; full influence ends
        // exactly at the landing.
        if (terrainProfileVersion >= 13) {
            return doorwayApertureInfluenceAt(blockX, blockZ, centerX, centerZ, false,
                    LEGACY_PROFILE_TWELVE_FACADE_Z_OFFSET,
                    LEGACY_PROFILE_TWELVE_LANDING_END_Z_OFFSET,
                    LEGACY_PROFILE_TWELVE_LANDING_END_Z_OFFSET,
                    PROFILE_TWELVE_FRONT_BLEND_LENGTH);
        }
        // Profile twelve also covers the buried corridor from 18.5 blocks ahead.
        if (terrainProfileVersion >= 12) {
            return doorwayApertureInfluenceAt(blockX, blockZ, centerX, centerZ, true,
                    LEGACY_PROFILE_TWELVE_FACADE_Z_OFFSET,
                    LEGACY_PROFILE_TWELVE_LANDING_END_Z_OFFSET,
                    LEGACY_PROFILE_TWELVE_LANDING_END_Z_OFFSET,
                    PROFILE_TWELVE_FRONT_BLEND_LENGTH);
        }

        // Sampling at the block center keeps the shape symmetric around the center column.
        double sampleX = blockX + 0.5;
        double sampleZ = blockZ + 0.5;
        double forward = sampleZ - (centerZ + PROFILE_NINE_APRON_START_Z_OFFSET);
        double totalLength = PROFILE_NINE_APRON_FULL_LENGTH + PROFILE_NINE_APRON_BLEND_LENGTH;
        // Outside the apron's 16 block length, either behind its start or past its end, there is
        // no influence.
        if (forward < 0.0 || forward >= totalLength) {
            return 0.0;
        }

        // Example: forward 12 is halfway into the blend, and smoothstep of 0.5 is 0.5, so
        // longitudinal is 0.5.
        double longitudinal = forward <= PROFILE_NINE_APRON_FULL_LENGTH
                ? 1.0
                : 1.0 - smoothstep((forward - PROFILE_NINE_APRON_FULL_LENGTH)
                / PROFILE_NINE_APRON_BLEND_LENGTH);
        double initialHalfWidth = terrainProfileVersion >= 10
                ? PROFILE_TEN_APRON_HALF_WIDTH
                : PROFILE_NINE_APRON_HALF_WIDTH;
        double widthGrowth = terrainProfileVersion >= 10
                ? PROFILE_TEN_APRON_WIDTH_GROWTH
                : PROFILE_NINE_APRON_WIDTH_GROWTH;
        double sideBlend = terrainProfileVersion >= 10
                ? PROFILE_TEN_APRON_SIDE_BLEND
                : PROFILE_NINE_APRON_SIDE_BLEND;
        // The apron widens as it goes; for profile ten at forward 8 the full half width is 2.5
        // plus 3.2, so 5.7.
        double fullHalfWidth = initialHalfWidth + widthGrowth * forward;
        // Adding 0.5 compares against the middle of the center column, matching the sampleX
        // offset.
        double lateralDistance = Math.abs(sampleX - (centerX + 0.5));
        double outsideFullWidth = lateralDistance - fullHalfWidth;
        if (outsideFullWidth <= 0.0) {
            return longitudinal;
        }
        if (outsideFullWidth >= sideBlend) {
            return 0.0;
        }

        // Across the side blend the lateral fade multiplies the longitudinal fade, so corners fall
        // off in both directions.
        double lateral = 1.0 - smoothstep(outsideFullWidth / sideBlend);
        return longitudinal * lateral;
    }

    /**
     * Returns a strip's influence ahead of the center: full from the start offset, either the
     * corridor start or the facade, through fullInfluenceEndZOffset, then fading over
     * frontBlendLength by smoothstep. The strip stays 1.5 half-wide in the corridor, is 2.5 from
     * the facade, and widens by 0.25 for each block past the landing. Outside that width it fades
     * to zero over 0.5 block. For profiles twelve and thirteen the landing and full influence ends
     * are equal, so widening and fading begin together.
     */
    private static double doorwayApertureInfluenceAt(int blockX, int blockZ, double centerX, double centerZ,
                                                      boolean includeBuriedCorridor,
                                                      double facadeZOffset,
                                                      double landingEndZOffset,
                                                      double fullInfluenceEndZOffset,
                                                      double frontBlendLength) {
        double sampleX = blockX + 0.5;
        double sampleZ = blockZ + 0.5;
        double localZ = sampleZ - centerZ;
        double startZ = includeBuriedCorridor
                ? LEGACY_PROFILE_TWELVE_CORRIDOR_START_Z_OFFSET
                : facadeZOffset;
        if (localZ < startZ) {
            return 0.0;
        }

        // Widening is driven by distance past the landing, while fading is driven by distance past
        // the full influence end; profile fourteen separates these by one block.
        double beyondLanding = Math.max(0.0, localZ - landingEndZOffset);
        double beyondFullInfluence = Math.max(0.0, localZ - fullInfluenceEndZOffset);
        if (beyondFullInfluence >= frontBlendLength) {
            return 0.0;
        }
        double longitudinal = beyondFullInfluence <= 0.0
                ? 1.0
                : 1.0 - smoothstep(beyondFullInfluence / frontBlendLength);

        // Example for profile thirteen: 36.5 ahead of center is 2 past the landing, giving a half
        // width of 2.5 plus 0.5, so 3.0.
        double fullHalfWidth = localZ < facadeZOffset
                ? PROFILE_TWELVE_CORRIDOR_HALF_WIDTH
                : PROFILE_TWELVE_FACADE_HALF_WIDTH
                + PROFILE_TWELVE_FRONT_WIDTH_GROWTH * beyondLanding;
        double lateralDistance = Math.abs(sampleX - (centerX + 0.5));
        double outsideFullWidth = lateralDistance - fullHalfWidth;
        if (outsideFullWidth <= 0.0) {
            return longitudinal;
        }
        if (outsideFullWidth >= PROFILE_TWELVE_SIDE_BLEND) {
            return 0.0;
        }

        double lateral = 1.0 - smoothstep(outsideFullWidth / PROFILE_TWELVE_SIDE_BLEND);
        return longitudinal * lateral;
    }

    /**
     * Versions before two use a rectangular core, version two the authored
     * landmass, and versions three and later the compact exit landmass.
     */
    static double influenceAt(int blockX, int blockZ, double centerX, double centerZ, double coreHalfWidth,
                              double coreHalfDepth, double blendWidth, int terrainProfileVersion,
                              long terrainSeed, double edgeWarpBlocks, double adaptiveFrontDistanceScale) {
        double sampleX = blockX + 0.5;
        double sampleZ = blockZ + 0.5;
        // From profile five the adaptive scale is floored at 1 so the front is never stretched
        // outward; profiles three and four use their fixed scales.
        double outsideDistance = terrainProfileVersion >= 3
                ? compactExitLandmassOutsideDistance(sampleX, sampleZ, centerX, centerZ,
                        terrainProfileVersion,
                        terrainProfileVersion >= 5
                                ? Math.max(1.0, adaptiveFrontDistanceScale)
                                : (terrainProfileVersion >= 4
                                ? PROFILE_FOUR_FRONT_DISTANCE_SCALE
                                : PROFILE_THREE_FRONT_DISTANCE_SCALE))
                : terrainProfileVersion >= 2
                ? authoredLandmassOutsideDistance(sampleX, sampleZ, centerX, centerZ)
                : rectangularOutsideDistance(sampleX, sampleZ, centerX, centerZ, coreHalfWidth,
                coreHalfDepth);
        // Points inside the shape get full influence before any noise is considered.
        if (outsideDistance <= 0.0) {
            return 1.0;
        }
        // Without warp nothing can pull a far point back inside the blend, so it is rejected
        // early; with warp the noise may still shift it.
        if (edgeWarpBlocks <= 0.0 && outsideDistance >= blendWidth) {
            return 0.0;
        }

        // Noise warps the edge, ramping in with distance from the boundary.
        double edgeRamp = smoothstep(clamp(outsideDistance / Math.max(1.0, blendWidth * 0.35), 0.0, 1.0));
        double edgeNoise = organicEdgeNoise(blockX, blockZ, terrainSeed);
        double effectiveEdgeWarp = edgeWarpBlocks;
        // Only the ground beyond the step's far edge gets reduced warp, keeping the exit path
        // ahead of the shelter predictable.
        if (terrainProfileVersion >= 3 && sampleZ > centerZ + COMPACT_STEP_MAX_Z_OFFSET) {
            if (terrainProfileVersion >= 7) {
                // Directly in line with the corridor the weight is 1, so the warp drops to a tenth
                // of edgeWarpBlocks.
                double corridorWeight = profileSevenFrontCorridorWeight(sampleX, centerX);
                // Damp the edge warp in line with the corridor, less so beside it.
                double corridorWarpScale = 1.0 - corridorWeight * 0.90;
                effectiveEdgeWarp = edgeWarpBlocks * corridorWarpScale;
            } else {
                effectiveEdgeWarp = edgeWarpBlocks *
                        (terrainProfileVersion >= 5
                                ? PROFILE_FIVE_FRONT_EDGE_WARP_SCALE
                                : (terrainProfileVersion >= 4
                                ? PROFILE_FOUR_FRONT_EDGE_WARP_SCALE
                                : PROFILE_THREE_FRONT_EDGE_WARP_SCALE));
            }
        }
        // Noise lies in [-1, 1] and the ramp in [0, 1], so the edge moves by at most
        // effectiveEdgeWarp blocks; positive noise grows the land.
        double warpedDistance = outsideDistance - edgeNoise * effectiveEdgeWarp * edgeRamp;
        if (warpedDistance <= 0.0) {
            return 1.0;
        }
        if (warpedDistance >= blendWidth) {
            return 0.0;
        }

        // This is smoothstep of the remaining fraction; example: warped distance 16 with a blend
        // of 32 leaves 0.5, giving 0.5.
        double remaining = 1.0 - warpedDistance / blendWidth;
        return remaining * remaining * (3.0 - 2.0 * remaining);
    }

    /** Drier, flatter samples get a larger front distance scale; profile eight caps it. */
    static double selectFrontDistanceScale(int terrainProfileVersion, int drySamples, int wetDepth, int relief) {
        // These fixed values match the ones influenceAt uses for profiles three and four; profiles
        // below three get 1, which adds no front stretch.
        if (terrainProfileVersion == 3) {
            return PROFILE_THREE_FRONT_DISTANCE_SCALE;
        }
        if (terrainProfileVersion == 4) {
            return PROFILE_FOUR_FRONT_DISTANCE_SCALE;
        }
        if (terrainProfileVersion < 5) {
            return 1.0;
        }
        double selectedScale;
        // Order matters, since dry and flat is tested first; example: six dry samples, wet depth 0
        // and relief 4 select 8, and from profile eight that is capped to 4.
        if (drySamples >= 6 && wetDepth == 0 && relief <= 2) {
            selectedScale = DRY_FLAT_FRONT_DISTANCE_SCALE;
        } else if (drySamples >= 6 && wetDepth == 0) {
            selectedScale = DRY_FRONT_DISTANCE_SCALE;
        } else if (drySamples >= 5 && wetDepth <= 2) {
            selectedScale = SHALLOW_WET_FRONT_DISTANCE_SCALE;
        } else {
            selectedScale = FALLBACK_FRONT_DISTANCE_SCALE;
        }
        return terrainProfileVersion >= 8
                ? Math.min(selectedScale, PROFILE_EIGHT_MAX_FRONT_DISTANCE_SCALE)
                : selectedScale;
    }

    /**
     * Returns the distance outside the union of an elliptical core and a
     * rounded route running forward from it; zero for points inside either.
     */
    private static double authoredLandmassOutsideDistance(double sampleX, double sampleZ, double centerX,
                                                          double centerZ) {
        double coreCenterZ = centerZ + AUTHORED_CORE_CENTER_Z_OFFSET;
        // This distance is approximate, not Euclidean: the normalized ellipse radius minus 1,
        // scaled by the smaller radius of 22.
        double normalizedCoreDistance = Math.sqrt(square((sampleX - centerX) / AUTHORED_CORE_RADIUS_X)
                + square((sampleZ - coreCenterZ) / AUTHORED_CORE_RADIUS_Z));
        // Example: 48 blocks along X at the core's Z gives a normalized distance of 2, so 22
        // blocks outside.
        double coreDistance = (normalizedCoreDistance - 1.0) * Math.min(AUTHORED_CORE_RADIUS_X,
                AUTHORED_CORE_RADIUS_Z);

        double routeStartZ = centerZ + AUTHORED_ROUTE_START_Z_OFFSET;
        double routeEndZ = centerZ + AUTHORED_ROUTE_END_Z_OFFSET;
        // Clamping Z finds the nearest point on the route's axis, giving a capsule distance.
        double nearestRouteZ = clamp(sampleZ, routeStartZ, routeEndZ);
        double routeDistance = Math.sqrt(square(sampleX - centerX)
                + square(sampleZ - nearestRouteZ)) - AUTHORED_ROUTE_RADIUS;

        // Taking the minimum forms the union of the two shapes, and the zero floor hides how deep
        // inside a point is.
        return Math.max(0.0, Math.min(coreDistance, routeDistance));
    }

    private static double compactExitLandmassOutsideDistance(double sampleX, double sampleZ, double centerX,
                                                             double centerZ, int terrainProfileVersion,
                                                             double frontDistanceScale) {
        double coreDistance = authoredCoreOutsideDistance(sampleX, sampleZ, centerX, centerZ);
        double routeDistance = boxOutsideDistance(sampleX - centerX, sampleZ - centerZ,
                COMPACT_ROUTE_MIN_X_OFFSET, COMPACT_ROUTE_MAX_X_OFFSET,
                COMPACT_ROUTE_MIN_Z_OFFSET, COMPACT_ROUTE_MAX_Z_OFFSET);
        double stepDistance = boxOutsideDistance(sampleX - centerX, sampleZ - centerZ,
                COMPACT_STEP_MIN_X_OFFSET, COMPACT_STEP_MAX_X_OFFSET,
                COMPACT_STEP_MIN_Z_OFFSET, COMPACT_STEP_MAX_Z_OFFSET);

        // Example: with scale 4, a point 3 blocks past the step's far edge gains 9 extra blocks of
        // distance.
        double forwardDistance = Math.max(0.0, sampleZ - (centerZ + COMPACT_STEP_MAX_Z_OFFSET));
        double fastFrontDistance = forwardDistance * (frontDistanceScale - 1.0);
        // Before profile seven the extra distance is added everywhere ahead, including beside the
        // corridor.
        if (terrainProfileVersion < 7) {
            double outsideDistance = Math.max(0.0, Math.min(coreDistance, Math.min(routeDistance, stepDistance)));
            return outsideDistance + fastFrontDistance;
        }

        // From profile seven the core shrinks ahead only in proportion to corridor alignment,
        // while the route and step always take the full extra distance.
        double corridorWeight = profileSevenFrontCorridorWeight(sampleX, centerX);
        double adjustedCoreDistance = coreDistance + fastFrontDistance * corridorWeight;
        double adjustedRouteDistance = Math.min(routeDistance, stepDistance) + fastFrontDistance;
        return Math.max(0.0, Math.min(adjustedCoreDistance, adjustedRouteDistance));
    }

    /**
     * Gives 1 within the compact route's X span, fading by smoothstep to 0 six blocks to either
     * side.
     */
    private static double profileSevenFrontCorridorWeight(double sampleX, double centerX) {
        double localX = sampleX - centerX;
        double outsideCorridor = Math.max(Math.max(COMPACT_ROUTE_MIN_X_OFFSET - localX, 0.0),
                localX - COMPACT_ROUTE_MAX_X_OFFSET);
        if (outsideCorridor <= 0.0) {
            return 1.0;
        }
        if (outsideCorridor >= PROFILE_SEVEN_FRONT_CORRIDOR_FADE) {
            return 0.0;
        }
        return 1.0 - smoothstep(outsideCorridor / PROFILE_SEVEN_FRONT_CORRIDOR_FADE);
    }

    private static double authoredCoreOutsideDistance(double sampleX, double sampleZ, double centerX,
                                                      double centerZ) {
        double coreCenterZ = centerZ + AUTHORED_CORE_CENTER_Z_OFFSET;
        double normalizedCoreDistance = Math.sqrt(square((sampleX - centerX) / AUTHORED_CORE_RADIUS_X)
                + square((sampleZ - coreCenterZ) / AUTHORED_CORE_RADIUS_Z));
        return (normalizedCoreDistance - 1.0) * Math.min(AUTHORED_CORE_RADIUS_X, AUTHORED_CORE_RADIUS_Z);
    }

    private static double boxOutsideDistance(double x, double z, double minX, double maxX, double minZ,
                                             double maxZ) {
        // Euclidean distance from an axis-aligned box, with each axis contributing only its
        // excess, so the result is zero inside.
        double outsideX = Math.max(Math.max(minX - x, 0.0), x - maxX);
        double outsideZ = Math.max(Math.max(minZ - z, 0.0), z - maxZ);
        return Math.sqrt(outsideX * outsideX + outsideZ * outsideZ);
    }

    /** Distance outside the rectangle around the center, used before profile two. */
    private static double rectangularOutsideDistance(double sampleX, double sampleZ, double centerX,
            double centerZ, double coreHalfWidth, double coreHalfDepth) {
        // Center-symmetric rectangle distance; unlike the later shapes it uses the caller's core
        // half sizes.
        double outsideX = Math.max(0.0, Math.abs(sampleX - centerX) - coreHalfWidth);
        double outsideZ = Math.max(0.0, Math.abs(sampleZ - centerZ) - coreHalfDepth);
        return Math.sqrt(outsideX * outsideX + outsideZ * outsideZ);
    }

    /**
     * Two octaves of value noise, 28 and 12 blocks per cell, weighted 0.72 and 0.28; the second
     * uses a seed XORed with a constant so its values differ from the first.
     */
    static double organicEdgeNoise(int blockX, int blockZ, long terrainSeed) {
        double coarse = valueNoise(blockX + 0.5, blockZ + 0.5, terrainSeed, 28.0);
        double detail = valueNoise(blockX + 0.5, blockZ + 0.5,
                terrainSeed ^ 0x6a09e667f3bcc909L, 12.0);
        return clamp(coarse * 0.72 + detail * 0.28, -1.0, 1.0);
    }

    /**
     * Bilinear interpolation of the lattice values at the four cell corners, eased by smoothstep
     * so the noise has no creases at cell borders.
     */
    private static double valueNoise(double blockX, double blockZ, long seed, double cellSize) {
        double gridX = blockX / cellSize;
        double gridZ = blockZ / cellSize;
        int x0 = floor(gridX);
        int z0 = floor(gridZ);
        double tx = smoothstep(gridX - x0);
        double tz = smoothstep(gridZ - z0);
        double north = lerp(lattice(seed, x0, z0), lattice(seed, x0 + 1, z0), tx);
        double south = lerp(lattice(seed, x0, z0 + 1), lattice(seed, x0 + 1, z0 + 1), tx);
        return lerp(north, south, tz);
    }

    /**
     * Mixes seed and grid coordinates through alternating XOR-shift and multiply steps, so each
     * lattice point gets a repeatable pseudo-random value.
     */
    private static double lattice(long seed, int gridX, int gridZ) {
        long value = seed
                ^ ((long) gridX * 0x9e3779b97f4a7c15L)
                ^ ((long) gridZ * 0xc2b2ae3d27d4eb4fL);
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebL;
        value ^= value >>> 31;
        // The top 53 bits form a double in [0, 1), which is then mapped to [-1, 1).
        double unit = (value >>> 11) * 0x1.0p-53;
        return unit * 2.0 - 1.0;
    }

    /**
     * The cast truncates toward zero, so negative fractions are stepped down: -1.5 becomes -1,
     * which is above -1.5, so the result is -2.
     */
    private static int floor(double value) {
        int integer = (int) value;
        return value < integer ? integer - 1 : integer;
    }

    /**
     * Input is clamped first, so values outside [0, 1] give exactly 0 or 1.
     */
    private static double smoothstep(double value) {
        double clamped = clamp(value, 0.0, 1.0);
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    private static double lerp(double start, double end, double delta) {
        return start + (end - start) * delta;
    }

    private static double square(double value) {
        return value * value;
    }

    /**
     * The lower bound wins if min exceeds max.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
