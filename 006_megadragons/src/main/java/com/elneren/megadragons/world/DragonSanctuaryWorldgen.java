/*
 * Registers the megadragons sanctuary structure type and its piece type through NeoForge deferred
 * registers. SANCTUARY serves DragonSanctuaryStructure.CODEC. SANCTUARY_PIECE rebuilds saved
 * pieces through DragonSanctuaryStructurePiece's tag constructor. register(modEventBus) must
 * attach both registers to the mod bus before SANCTUARY_PIECE.get() runs inside the piece
 * constructors.
 */
package com.elneren.megadragons.world;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DragonSanctuaryWorldgen {
    private static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(
                    BuiltInRegistries.STRUCTURE_TYPE,
                    "megadragons");
    private static final DeferredRegister<StructurePieceType> PIECE_TYPES =
            DeferredRegister.create(
                    BuiltInRegistries.STRUCTURE_PIECE,
                    "megadragons");

    /**
     * The outer lambda is the deferred supplier, and the inner one is the StructureType, whose
     * only method returns the codec.
     */
    static final DeferredHolder<
            StructureType<?>, StructureType<DragonSanctuaryStructure>> SANCTUARY =
            STRUCTURE_TYPES.register(
                    "dragon_sanctuary", () -> () -> DragonSanctuaryStructure.CODEC);

    /**
     * The ContextlessType cast picks the constructor that takes just a CompoundTag. This shares
     * the name "dragon_sanctuary" with the structure type, but the two sit in different
     * registries.
     */
    static final DeferredHolder<
            StructurePieceType, StructurePieceType> SANCTUARY_PIECE =
            PIECE_TYPES.register(
                    "dragon_sanctuary",
                    () -> (StructurePieceType.ContextlessType)
                            DragonSanctuaryStructurePiece::new);

    private DragonSanctuaryWorldgen() {
    }

    public static void register(IEventBus modEventBus) {
        STRUCTURE_TYPES.register(modEventBus);
        PIECE_TYPES.register(modEventBus);
    }
}
