/*
 * Defines a structure placement type that carries the standard placement fields but never chooses
 * any chunk on its own. Its type() links to the registered gateway placement type, whose id the
 * worldgen policy expects for the gateway set.
 */
package com.elneren.megacore.world.gateway;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/** Structure placement that never selects a chunk through vanilla spatial placement. */
final class DormantGatewayPlacement extends StructurePlacement {
    /**
     * Reuses the shared placement field codec, so data files supply the same offset, frequency,
     * salt and exclusion-zone fields as other placements.
     */
    static final MapCodec<DormantGatewayPlacement> CODEC = RecordCodecBuilder.mapCodec(instance -> placementCodec(instance)
            .apply(instance, DormantGatewayPlacement::new));

    private DormantGatewayPlacement(
            Vec3i locateOffset,
            FrequencyReductionMethod frequencyReductionMethod,
            float frequency,
            int salt,
            Optional<ExclusionZone> exclusionZone
    ) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState structureState, int chunkX, int chunkZ) {
        // Always false, so vanilla's per-chunk placement test never selects this structure.
        return false;
    }

    @Override
    public StructurePlacementType<?> type() {
        return DormantGatewayWorldgen.DORMANT_GATEWAY_PLACEMENT.get();
    }
}
