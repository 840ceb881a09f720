// Stand-in for Minecraft's WorldBorder: the square edge of the world, centred on 0, 0 at the default size.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    /** Half the default border width: the world ends at x and z of plus or minus this. */
    private final double halfSize = 29999984.0;

    public boolean isWithinBounds(double x, double z) {
        return x >= -halfSize && x < halfSize && z >= -halfSize && z < halfSize;
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ()) && isWithinBounds(pos.getX() + 1.0, pos.getZ() + 1.0);
    }

    public boolean isWithinBounds(AABB box) {
        return box.maxX > -halfSize && box.minX < halfSize && box.maxZ > -halfSize && box.minZ < halfSize;
    }
}
