/*
 * Declares the mod's worldgen registrations under the "megastart" namespace. These are the shelter
 * structure type, its piece type, the starter-spawn placement type and four density function
 * codecs. Each holder is filled by a deferred register, and other classes read it with get(). They
 * can only do so after register has attached these registers to the mod event bus and the registry
 * events have run. SURVIVOR_SHELTER_KEY is only a key; it creates no registry entry.
 */
package com.elneren.megastart.shelter;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SurvivorShelterWorldgen {
    /**
     * All four registers share one namespace, so each registered path becomes a "megastart:" id.
     */
    private static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_TYPE, "megastart");
    private static final DeferredRegister<StructurePieceType> PIECE_TYPES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_PIECE, "megastart");
    private static final DeferredRegister<StructurePlacementType<?>> PLACEMENT_TYPES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_PLACEMENT, "megastart");
    private static final DeferredRegister<MapCodec<? extends DensityFunction>> DENSITY_FUNCTION_TYPES =
            DeferredRegister.create(BuiltInRegistries.DENSITY_FUNCTION_TYPE, "megastart");

    /**
     * The key points at the structure entry named megastart:survivor_shelter, which is looked up
     * by key rather than registered here.
     */
    static final ResourceKey<Structure> SURVIVOR_SHELTER_KEY = ResourceKey.create(
            Registries.STRUCTURE,
            ResourceLocation.fromNamespaceAndPath("megastart", "survivor_shelter")
    );

    /**
     * The outer lambda is the registry supplier. The inner lambda is the StructureType, whose only
     * method returns the codec.
     */
    static final DeferredHolder<StructureType<?>, StructureType<SurvivorShelterStructure>> SURVIVOR_SHELTER =
            STRUCTURE_TYPES.register("survivor_shelter", () -> () -> SurvivorShelterStructure.CODEC);

    /**
     * The cast turns the tag constructor into a contextless piece type, so saved pieces load
     * through SurvivorShelterStructurePiece(CompoundTag).
     */
    static final DeferredHolder<StructurePieceType, StructurePieceType> SURVIVOR_SHELTER_PIECE =
            PIECE_TYPES.register("survivor_shelter",
                    () -> (StructurePieceType.ContextlessType) SurvivorShelterStructurePiece::new);

    static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<StarterSpawnStructurePlacement>> STARTER_SPAWN_PLACEMENT =
            PLACEMENT_TYPES.register("starter_spawn", () -> () -> StarterSpawnStructurePlacement.CODEC);

    /**
     * StarterTerrainDensity's CODEC is unwrapped with codec() to get a MapCodec. The other three
     * density types supply their DATA_CODEC directly.
     */
    static final DeferredHolder<MapCodec<? extends DensityFunction>, MapCodec<StarterTerrainDensity>> STARTER_TERRAIN_DENSITY =
            DENSITY_FUNCTION_TYPES.register("starter_terrain", () -> StarterTerrainDensity.CODEC.codec());
    static final DeferredHolder<MapCodec<? extends DensityFunction>, MapCodec<GentleTerrainDensity>> GENTLE_TERRAIN_DENSITY =
            DENSITY_FUNCTION_TYPES.register("gentle_terrain", () -> GentleTerrainDensity.DATA_CODEC);

    static final DeferredHolder<MapCodec<? extends DensityFunction>, MapCodec<RiverValleyDensity>> RIVER_VALLEY =
            DENSITY_FUNCTION_TYPES.register("river_valley", () -> RiverValleyDensity.DATA_CODEC);

    static final DeferredHolder<MapCodec<? extends DensityFunction>, MapCodec<GentleRiverDistance>> GENTLE_RIVER_DISTANCE =
            DENSITY_FUNCTION_TYPES.register("gentle_river_distance", () -> GentleRiverDistance.DATA_CODEC);

    private SurvivorShelterWorldgen() {
    }

    /**
     * Must run once with the mod's own event bus during mod construction. Until then, get() on the
     * holders above cannot be resolved.
     */
    public static void register(IEventBus modEventBus) {
        STRUCTURE_TYPES.register(modEventBus);
        PIECE_TYPES.register(modEventBus);
        PLACEMENT_TYPES.register(modEventBus);
        DENSITY_FUNCTION_TYPES.register(modEventBus);
    }
}
