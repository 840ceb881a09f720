// Stand-in for RoadArchitect's height cache: the first free Y above the surface of a column.
package net.oxcodsnet.roadarchitect.util;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

public final class CacheManager {
    private CacheManager() {
    }

    public static int getHeight(ServerLevel level, int x, int z) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }
}
