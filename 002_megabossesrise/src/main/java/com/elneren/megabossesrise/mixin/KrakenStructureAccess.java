/*
 * Gives static access to the Kraken ship structure's buildDestPieces, which returns a list of
 * structure pieces for a server level and chunk position.
 */
package com.elneren.megabossesrise.mixin;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(targets = "net.unusual.block_factorys_bosses.structures.KrakenShipStructure")
public interface KrakenStructureAccess {
    @Invoker(value = "buildDestPieces", remap = false)
    static List<StructurePiece> megabossesrise$destroyedPieces(ServerLevel level, ChunkPos chunk) {
        // Mixin replaces this body when it applies, so reaching the throw means the invoker was
        // never wired up.
        throw new AssertionError("Mixin not applied");
    }
}
