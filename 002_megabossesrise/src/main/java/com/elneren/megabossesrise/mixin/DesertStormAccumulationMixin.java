/*
 * Replaces the heightmap lookup inside the storm's tryPlace with one that first checks whether the
 * column's chunk is loaded. The real surface height is returned only when it is.
 */
package com.elneren.megabossesrise.mixin;

import com.BreadRes.DesertStorms.logic.StormAccumulationController;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Keep accumulation from touching unloaded chunks. */
@Mixin(value = StormAccumulationController.class, remap = false)
abstract class DesertStormAccumulationMixin {
    @Redirect(method = "tryPlace", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/server/level/ServerLevel;getHeight(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I", remap = true))
    private static int megabossesrise$loadedHeight(ServerLevel level,
        Heightmap.Types type, int x, int z) {
        // Only x and z decide which chunk hasChunkAt checks, so the fixed Y of 64 does not matter.
        // An unloaded column yields one below the minimum build height, e.g. -65 when the minimum
        // is -64.
        return level.hasChunkAt(new BlockPos(x, 64, z))
            ? level.getHeight(type, x, z)
            : level.getMinBuildHeight() - 1;
    }
}
