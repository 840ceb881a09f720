/*
 * Registers, under the "megadragons" namespace, five structure types (one per lair theme, each
 * serving that theme's codec) and the piece type that rebuilds lair pieces from NBT. register must
 * attach both deferred registers to the mod event bus before any holder is read. type maps a theme
 * to its registered structure type.
 */
package com.elneren.megadragons.world;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ThemedLairWorldgen {
    private static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES = DeferredRegister.create(
            BuiltInRegistries.STRUCTURE_TYPE,
            "megadragons"
    );
    private static final DeferredRegister<StructurePieceType> PIECE_TYPES = DeferredRegister.create(
            BuiltInRegistries.STRUCTURE_PIECE,
            "megadragons"
    );

    /**
     * The outer lambda is the registry supplier; the inner lambda implements StructureType by
     * returning the codec.
     */
    static final DeferredHolder<StructureType<?>, StructureType<ThemedLairStructure>> ASHEN_RAVINE = STRUCTURE_TYPES
            .register("ashen_ravine", () -> () -> ThemedLairStructure.ASHEN_RAVINE_CODEC);
    static final DeferredHolder<StructureType<?>, StructureType<ThemedLairStructure>> FROZEN_BASIN = STRUCTURE_TYPES
            .register("frozen_basin", () -> () -> ThemedLairStructure.FROZEN_BASIN_CODEC);
    static final DeferredHolder<StructureType<?>, StructureType<ThemedLairStructure>> SAPPHIRE_SANCTUM = STRUCTURE_TYPES
            .register("sapphire_sanctum", () -> () -> ThemedLairStructure.SAPPHIRE_SANCTUM_CODEC);
    static final DeferredHolder<StructureType<?>, StructureType<ThemedLairStructure>> STORM_SPIRES = STRUCTURE_TYPES
            .register("storm_spires", () -> () -> ThemedLairStructure.STORM_SPIRES_CODEC);
    static final DeferredHolder<StructureType<?>, StructureType<ThemedLairStructure>> BLACK_CALDERA = STRUCTURE_TYPES
            .register("black_caldera", () -> () -> ThemedLairStructure.BLACK_CALDERA_CODEC);
    /**
     * The cast makes the CompoundTag constructor serve as the loader that rebuilds saved pieces.
     */
    static final DeferredHolder<StructurePieceType, StructurePieceType> THEMED_LAIR_PIECE = PIECE_TYPES.register(
            "themed_lair",
            () -> (StructurePieceType.ContextlessType) ThemedLairStructurePiece::new
    );

    private ThemedLairWorldgen() {}

    public static void register(IEventBus modEventBus) {
        STRUCTURE_TYPES.register(modEventBus);
        PIECE_TYPES.register(modEventBus);
    }

    /**
     * The switch covers every theme. It reads the holders, so it is only meaningful after
     * registration has run.
     */
    static StructureType<?> type(DragonLairTheme theme) {
        return switch (theme) {
            case ASHEN_RAVINE -> ASHEN_RAVINE.get();
            case FROZEN_BASIN -> FROZEN_BASIN.get();
            case SAPPHIRE_SANCTUM -> SAPPHIRE_SANCTUM.get();
            case STORM_SPIRES -> STORM_SPIRES.get();
            case BLACK_CALDERA -> BLACK_CALDERA.get();
        };
    }
}
