/*
 * Hooks the tail of chunk biome decoration, so MineChunkWorldgen.place runs for each decorated
 * chunk after its features are placed.
 */
package com.elneren.megamining.mixin;

import com.elneren.megamining.mine.MineChunkWorldgen;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Places the mine into each chunk once its biome decoration is done.
 */
@Mixin(ChunkGenerator.class)
abstract class MineChunkWorldgenMixin {
    /**
     * Injecting at TAIL writes the mine after the biome features, so those features cannot
     * overwrite it during this call. A decoration pass that throws never reaches this hook.
     */
    @Inject(method = "applyBiomeDecoration", at = @At("TAIL"))
    private void megamining$placeNativeMine(
            WorldGenLevel worldGenLevel,
            ChunkAccess chunk,
            StructureManager structureManager,
            CallbackInfo callback
    ) {
        MineChunkWorldgen.place(worldGenLevel, chunk);
    }
}
