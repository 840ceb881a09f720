/*
 * Structure type that never finds a generation point, so vanilla structure generation never places
 * it; its codec carries only the standard settings.
 */
package com.elneren.megamalum;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class WellStructure extends Structure {
	public static final MapCodec<WellStructure> CODEC = simpleCodec(WellStructure::new);

	public WellStructure(StructureSettings settings) {
		super(settings);
	}

	@Override
	protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
		return Optional.empty();
	}

	@Override
	public StructureType<?> type() {
		return WellWorldgen.TYPE.get();
	}
}
