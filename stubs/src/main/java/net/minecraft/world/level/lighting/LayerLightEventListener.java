// Stand-in for Minecraft's LayerLightEventListener: reads one light layer of a level.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public interface LayerLightEventListener {
    int getLightValue(BlockPos pos);
}
