/*
 * Structure for the dragon sanctuary; it places a DragonSanctuaryStructurePiece at the surface
 * point the base class finds.
 */
package com.elneren.megadragons.world;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The dragon sanctuary. Placement is SurfaceCentreStructure's.
 */
final class DragonSanctuaryStructure extends SurfaceCentreStructure {
    /**
     * The codec builds the structure from its settings alone, which is the only way in because the
     * constructor is private.
     */
    static final MapCodec<DragonSanctuaryStructure> CODEC = simpleCodec(DragonSanctuaryStructure::new);

    private DragonSanctuaryStructure(StructureSettings settings) {
        super(settings, DragonSanctuaryStructurePiece::new);
    }

    /**
     * Ties the structure to the SANCTUARY type registered in DragonSanctuaryWorldgen.
     */
    @Override
    public StructureType<?> type() {
        return DragonSanctuaryWorldgen.SANCTUARY.get();
    }
}
