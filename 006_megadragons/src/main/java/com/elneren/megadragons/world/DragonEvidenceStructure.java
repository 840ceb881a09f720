/*
 * Structure for the dragon attack's incident zone; it places a DragonEvidenceStructurePiece at the
 * surface point the base class finds.
 */
package com.elneren.megadragons.world;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The incident zone a dragon attack leaves behind. Placement is SurfaceCentreStructure's.
 */
final class DragonEvidenceStructure extends SurfaceCentreStructure {
    /**
     * The codec builds the structure from its settings alone, which is the only way in because the
     * constructor is private.
     */
    static final MapCodec<DragonEvidenceStructure> CODEC = simpleCodec(DragonEvidenceStructure::new);

    private DragonEvidenceStructure(StructureSettings settings) {
        super(settings, DragonEvidenceStructurePiece::new);
    }

    /**
     * Ties the structure to the type that DragonEvidenceWorldgen provides.
     */
    @Override
    public StructureType<?> type() {
        return DragonEvidenceWorldgen.type();
    }
}
