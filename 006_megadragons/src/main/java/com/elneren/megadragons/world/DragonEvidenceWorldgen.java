/*
 * Declares the megadragons incident-zone structure type and its marker piece type through NeoForge
 * deferred registers. The structure type serves DragonEvidenceStructure.CODEC, and the piece type
 * rebuilds DragonEvidenceStructurePiece from saved tags. register(modEventBus) must attach both
 * registers to the mod bus before the holders are resolved by type() or by the piece constructors.
 */
package com.elneren.megadragons.world;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DragonEvidenceWorldgen {
    private static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(
                    BuiltInRegistries.STRUCTURE_TYPE, "megadragons");
    private static final DeferredRegister<StructurePieceType> PIECE_TYPES =
            DeferredRegister.create(
                    BuiltInRegistries.STRUCTURE_PIECE, "megadragons");

    private static final DeferredHolder<StructureType<?>, StructureType<DragonEvidenceStructure>>
            INCIDENT_ZONE = register(
            "incident_zone", DragonEvidenceStructure.CODEC);
    /**
     * The cast selects the piece's tag-only constructor as a ContextlessType, so loading a saved
     * piece needs only its CompoundTag.
     */
    static final DeferredHolder<StructurePieceType, StructurePieceType> INCIDENT_MARKER_PIECE =
            PIECE_TYPES.register("incident_zone_marker",
                    () -> (StructurePieceType.ContextlessType) DragonEvidenceStructurePiece::new);

    private DragonEvidenceWorldgen() {
    }

    public static void register(IEventBus modEventBus) {
        STRUCTURE_TYPES.register(modEventBus);
        PIECE_TYPES.register(modEventBus);
    }

    /**
     * This resolves the deferred holder, so it works only after the structure type registry has
     * been filled.
     */
    static StructureType<?> type() {
        return INCIDENT_ZONE.get();
    }

    private static DeferredHolder<StructureType<?>, StructureType<DragonEvidenceStructure>>
    register(String id, MapCodec<DragonEvidenceStructure> codec) {
        // The outer lambda is the deferred supplier, and the inner one is the StructureType, whose
        // single method returns the codec.
        return STRUCTURE_TYPES.register(id, () -> () -> codec);
    }
}
