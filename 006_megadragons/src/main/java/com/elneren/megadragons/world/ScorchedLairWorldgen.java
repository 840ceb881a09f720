/*
 * Registers, in the megadragons namespace, the scorched lair structure type and its piece type
 * through NeoForge deferred registers. register must be called with the mod event bus before the
 * holders resolve; ScorchedLairStructurePiece constructors call SCORCHED_LAIR_PIECE.get().
 */
package com.elneren.megadragons.world;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ScorchedLairWorldgen {
    private static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_TYPE, "megadragons");
    private static final DeferredRegister<StructurePieceType> PIECE_TYPES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_PIECE, "megadragons");

    static final DeferredHolder<StructureType<?>, StructureType<ScorchedLairStructure>> SCORCHED_LAIR =
            STRUCTURE_TYPES.register("scorched_lair", () -> () -> ScorchedLairStructure.CODEC);
    static final DeferredHolder<StructurePieceType, StructurePieceType> SCORCHED_LAIR_PIECE =
            PIECE_TYPES.register("scorched_lair", () -> (StructurePieceType.ContextlessType) ScorchedLairStructurePiece::new);

    private ScorchedLairWorldgen() {
    }

    public static void register(IEventBus modEventBus) {
        STRUCTURE_TYPES.register(modEventBus);
        PIECE_TYPES.register(modEventBus);
    }
}
