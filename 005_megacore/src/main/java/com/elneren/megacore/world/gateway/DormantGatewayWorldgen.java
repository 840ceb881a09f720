/*
 * Registers the mod's custom structure type, two structure piece types and one placement type on
 * the mod event bus. It also resolves the prepared overworld site for a numbered dormant gateway
 * slot. site answers only when all of these hold: the level is the overworld, the slot indexes the
 * dormant gateway id list, the dormant_gateway structure set exists with a
 * DormantGatewayPlacement, and DormantGatewayService reports that location ready.
 * activationEnvelopeIntact rejects null arguments and leaves the block-by-block check to
 * DormantGatewayBlueprint.
 */
package com.elneren.megacore.world.gateway;

import com.elneren.megacore.world.road.AuthoredLocationSeedPolicy;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/// Native registry shells, site resolution and activation verification.
/// Block content is checked by the blueprint.
public final class DormantGatewayWorldgen {
    /**
     * The structure and its structure set share the path dormant_gateway, but they live in
     * different registries, so the two keys below do not clash.
     */
    public static final ResourceLocation STRUCTURE_ID = id("dormant_gateway");
    public static final ResourceLocation STRUCTURE_SET_ID = id("dormant_gateway");
    public static final ResourceKey<Structure> STRUCTURE_KEY =
            ResourceKey.create(Registries.STRUCTURE, STRUCTURE_ID);
    public static final ResourceKey<StructureSet> STRUCTURE_SET_KEY =
            ResourceKey.create(Registries.STRUCTURE_SET, STRUCTURE_SET_ID);

    private static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_TYPE, "megacore");
    private static final DeferredRegister<StructurePieceType> PIECE_TYPES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_PIECE, "megacore");
    private static final DeferredRegister<StructurePlacementType<?>> PLACEMENT_TYPES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_PLACEMENT, "megacore");

    /**
     * The outer supplier delays construction until the registry event fires. The inner lambda is
     * the StructureType itself, and its single method returns the structure codec.
     */
    static final DeferredHolder<StructureType<?>, StructureType<DormantGatewayStructure>>
            DORMANT_GATEWAY = STRUCTURE_TYPES.register("dormant_gateway",
            () -> () -> DormantGatewayStructure.CODEC);
    /**
     * The ContextlessType cast picks the loader shape that rebuilds a piece from its saved tag
     * alone.
     */
    static final DeferredHolder<StructurePieceType, StructurePieceType>
            DORMANT_GATEWAY_PIECE = PIECE_TYPES.register("dormant_gateway",
            () -> (StructurePieceType.ContextlessType) DormantGatewayStructurePiece::new);
    /**
     * Saved authored exterior pieces reload through Piece(CompoundTag), which recomputes their
     * blocks from the registered blueprint.
     */
    static final DeferredHolder<StructurePieceType, StructurePieceType>
            AUTHORED_EXTERIOR_PIECE = PIECE_TYPES.register("authored_exterior",
            () -> (StructurePieceType.ContextlessType) PreparedBlockLocation.Piece::new);
    static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<DormantGatewayPlacement>>
            DORMANT_GATEWAY_PLACEMENT = PLACEMENT_TYPES.register("dormant_gateway",
            () -> () -> DormantGatewayPlacement.CODEC);

    private DormantGatewayWorldgen() {
    }

    /**
     * Call this while the mod event bus is still accepting registrations, so the deferred holders
     * above are bound before anything calls get() on them.
     */
    public static void register(IEventBus modEventBus) {
        STRUCTURE_TYPES.register(modEventBus);
        PIECE_TYPES.register(modEventBus);
        PLACEMENT_TYPES.register(modEventBus);
    }

    /**
     * Example: with eight dormant gateway ids, slots 0 to 7 are looked up, while -1 or 8 return
     * empty at once, as does any non-overworld level.
     */
    public static Optional<Site> site(ServerLevel level, int slot) {
        if (level == null || !level.dimension().equals(Level.OVERWORLD)
                || slot < 0 || slot >= AuthoredLocationSeedPolicy.dormantGatewayIds().size()) {
            return Optional.empty();
        }
        Registry<StructureSet> sets = level.registryAccess().registryOrThrow(Registries.STRUCTURE_SET);
        StructureSet set = sets.get(STRUCTURE_SET_KEY);
        // A set whose placement is some other type counts as absent, so a data pack override of
        // this set disables site lookup.
        if (set == null || !(set.placement() instanceof DormantGatewayPlacement)) return Optional.empty();
        ResourceLocation locationId = AuthoredLocationSeedPolicy.dormantGatewayIds().get(slot);
        return DormantGatewayService.ready(level, locationId).map(prepared -> {
            // The anchor is one block above the prepared primary position, the same offset
            // PreparedBlockLocation uses when it builds its plan.
            BlockPos anchor = prepared.primary().above();
            return new Site(slot, new ChunkPos(anchor), anchor);
        });
    }

    public static boolean activationEnvelopeIntact(ServerLevel level, BlockPos anchor) {
        return level != null && anchor != null
                && DormantGatewayBlueprint.activationEnvelopeIntact(level, anchor);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("megacore", path);
    }

    /// A gateway site that is already prepared in the world.
    public record Site(int slot, ChunkPos chunk, BlockPos anchor) {
    }
}
