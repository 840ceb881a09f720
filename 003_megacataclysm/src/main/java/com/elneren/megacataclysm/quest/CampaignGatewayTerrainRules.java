/*
 * Decides whether a grid of surface heights is flat enough for a gateway and supports a batched
 * search over candidate attempts. accepted limits the overall spread to 2 and any step between
 * orthogonal neighbours to 1. nextSearchLimit and batchAttempt split a running attempt counter
 * into batches of initialLimit, and advancePastRejectedCandidate keeps the counter from revisiting
 * a rejected attempt. auditLoadedColumn sorts a loaded column into one of three statuses and gives
 * its placement surface and clearance top.
 */
package com.elneren.megacataclysm.quest;

final class CampaignGatewayTerrainRules {
    private static final int MAX_HEIGHT_DELTA = 2;
    private static final int MAX_NEIGHBOR_STEP = 1;

    private CampaignGatewayTerrainRules() {}

    /**
     * The spread uses the caller's minimum and maximum, not values taken from the grid. With min
     * 64 and max 66, the grid {{64,65},{66,65}} passes the spread check but fails on 64 against
     * 66.
     */
    static boolean accepted(int[][] heights, int minimumHeight, int maximumHeight) {
        if (maximumHeight - minimumHeight > MAX_HEIGHT_DELTA) {
            return false;
        }
        for (int x = 0; x < heights.length; x++) {
            for (int z = 0; z < heights[x].length; z++) {
                if (x + 1 < heights.length && Math.abs(heights[x][z] - heights[x + 1][z]) > MAX_NEIGHBOR_STEP) {
                    return false;
                }
                if (z + 1 < heights[x].length && Math.abs(heights[x][z] - heights[x][z + 1]) > MAX_NEIGHBOR_STEP) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * With initialLimit 16 and maximumLimit 40, attempts 0-15 give 16, attempts 16-31 give 32, and
     * later attempts are capped at 40.
     */
    static int nextSearchLimit(int attempt, int initialLimit, int maximumLimit) {
        if (attempt < 0 || initialLimit <= 0 || maximumLimit < initialLimit) {
            throw new IllegalArgumentException("Invalid campaign gateway search bounds");
        }
        int batchIndex = Math.floorDiv(attempt, initialLimit);
        return Math.min(maximumLimit, (batchIndex + 1) * initialLimit);
    }

    /**
     * Gives the attempt's position within its batch, so attempt 17 with a limit of 16 gives 1.
     */
    static int batchAttempt(int attempt, int initialLimit) {
        return Math.floorMod(attempt, initialLimit);
    }

    /**
     * Makes sure the search moves past the rejected attempt. A continuation of 5 after rejecting 7
     * becomes 8, while a continuation of 9 stays 9.
     */
    static int advancePastRejectedCandidate(int continuationAttempt, int rejectedAttempt) {
        return Math.max(continuationAttempt, rejectedAttempt + 1);
    }

    enum LoadedColumnStatus {
        ACCEPTED,
        BLOCKED_BIOME,
        MISSING_SUPPORT
    }

    /**
     * The biome check runs before the support check, and both failures keep the default clearance
     * of surface + 5. liveSupportSurfaceY only matters when the column is accepted: a surface of
     * 70 with live support at 80 gives max(75, 79) = 79.
     */
    static LoadedColumnAudit auditLoadedColumn(
        int generationPlacementSurfaceY,
        int liveSupportSurfaceY,
        boolean allowedBiome,
        boolean generatedSurfaceStillValid
    ) {
        if (!allowedBiome) {
            return new LoadedColumnAudit(
                LoadedColumnStatus.BLOCKED_BIOME, generationPlacementSurfaceY, generationPlacementSurfaceY + 5);
        }
        if (!generatedSurfaceStillValid) {
            return new LoadedColumnAudit(
                LoadedColumnStatus.MISSING_SUPPORT, generationPlacementSurfaceY, generationPlacementSurfaceY + 5);
        }
        int placementSurface = generationPlacementSurfaceY;
        int clearanceTop = Math.max(placementSurface + 5, liveSupportSurfaceY - 1);
        return new LoadedColumnAudit(LoadedColumnStatus.ACCEPTED, placementSurface, clearanceTop);
    }

    record LoadedColumnAudit(LoadedColumnStatus status, int placementSurfaceHeight, int clearanceTopY) {
        boolean accepted() {
            return status == LoadedColumnStatus.ACCEPTED;
        }
    }
}
