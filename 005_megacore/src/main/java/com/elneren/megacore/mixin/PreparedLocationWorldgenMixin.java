/*
 * Hooks chunk structure generation at the start of createStructures and hands
 * PreparedLocationWorldgen the chunk and the generator's random state. Nothing is cancelled, and
 * vanilla structure creation continues afterwards.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.location.PreparedLocationWorldgen;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Creates the prepared location starts before the chunk's structures are created. */
@Mixin(ChunkGenerator.class)
abstract class PreparedLocationWorldgenMixin {
    @Inject(method = "createStructures", at = @At("HEAD"))
    private void megacore$preparedStarts(RegistryAccess registryAccess,
            ChunkGeneratorStructureState structureState, StructureManager structureManager,
            ChunkAccess chunk, StructureTemplateManager templateManager, CallbackInfo callback) {
        // Only the random state and the chunk are forwarded. The registry access, structure
        // manager and template manager go unused here.
        PreparedLocationWorldgen.createStarts(structureState.randomState(), chunk);
    }
}
