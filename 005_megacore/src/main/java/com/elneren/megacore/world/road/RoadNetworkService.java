package com.elneren.megacore.world.road;

import java.util.Collection;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Runtime access to the road provider selected by the current road mode.
 */
public final class RoadNetworkService {
    /**
     * Both providers are built once and shared. The choice is made on every call, so a mode change
     * applies to the next snapshot.
     */
    private static final RoadNetworkProvider ARCHITECT = new RoadArchitectNetworkProvider();
    private static final RoadNetworkProvider LEGACY =
            new OwnedRoadNetworkProvider();

    private RoadNetworkService() {
    }

    public static boolean enabled() {
        // Always true; no mode disables the service.
        return true;
    }

    public static RoadNetworkSnapshot snapshot(
            final ServerLevel level,
            final Collection<ChunkPos> required
    ) {
        return provider().snapshot(level, required);
    }

    /**
     * Uses the owned legacy provider when physical roads are enabled, otherwise Architect.
     */
    public static RoadNetworkProvider provider() {
        return OwnedRoadMode.physicalRoadsEnabled()
                ? LEGACY
                : ARCHITECT;
    }

    /**
     * Whether the block state is solid, dry, non-leaf ground that can be stood on.
     */
    public static boolean supportsTravel(final BlockState state) {
        // Null is checked first so later calls never dereference it. canBeReplaced excludes
        // replaceable blocks such as plants and snow layers, which cannot carry travel.
        return state != null
                && !state.isAir()
                && state.getFluidState().isEmpty()
                && !state.is(BlockTags.LEAVES)
                && !state.canBeReplaced();
    }
}
