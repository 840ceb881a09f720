/*
 * Matches a chunk to an offshore island that has a template and pastes that template at the island
 * centre. find returns null when the world's depth router has no RiverValleyDensity.
 */
package com.elneren.megastart.shelter;

import com.elneren.megastart.api.OffshoreIsland;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Pastes authored offshore templates into the chunks that contain them.
 */
public final class OffshoreIslandPlacement {
    private OffshoreIslandPlacement() {}

    public static OffshoreIsland find(ServerLevel level, ChunkAccess chunk) {
        RiverValleyDensity terrain = RiverValleyDensity.find(level.getChunkSource().randomState().router().depth());
        if (terrain == null) {
            return null;
        }
        // Only islands with an authored template are pasted here.
        for (OffshoreIsland island : terrain.islands()) {
            // Only the chunk's minimum X/Z corner block is tested, and the first matching island
            // in terrain.islands() order wins.
            if (island.templateId() != null && island.contains(chunk.getPos().getMinBlockX(), chunk.getPos().getMinBlockZ())) {
                return island;
            }
        }
        return null;
    }

    public static void place(ServerLevel level, ChunkAccess chunk) {
        OffshoreIsland island = find(level, chunk);
        if (island != null) {
            island.template().place(chunk, island.center());
        }
    }
}
