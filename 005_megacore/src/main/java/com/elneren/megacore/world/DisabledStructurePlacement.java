/*
 * A structure placement under which no chunk ever passes the placement check, so any structure set
 * that uses it never generates. It still reads the common placement fields, and it reports its
 * type from the DISABLED placement entry.
 */
package com.elneren.megacore.world;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

final class DisabledStructurePlacement extends StructurePlacement {
	/**
	 * The codec reuses the shared placement fields, so a disabled entry parses like any other
	 * placement. apply hands those fields to the private constructor in declaration order.
	 */
	static final MapCodec<DisabledStructurePlacement> CODEC = RecordCodecBuilder
		.mapCodec(instance -> placementCodec(instance).apply(instance, DisabledStructurePlacement::new));

	private DisabledStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency, int salt, Optional<ExclusionZone> exclusionZone) {
		super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
	}

	@Override
	protected boolean isPlacementChunk(ChunkGeneratorStructureState structureState, int chunkX, int chunkZ) {
		// This returns false for every chunk, so frequency, salt and exclusion zone are never
		// consulted.
		return false;
	}

	@Override
	public StructurePlacementType<?> type() {
		return WorldgenStructurePlacements.DISABLED.get();
	}
}
