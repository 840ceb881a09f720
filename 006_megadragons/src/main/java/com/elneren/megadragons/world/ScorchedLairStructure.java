/*
 * Structure for the scorched lair; it places a ScorchedLairStructurePiece at the surface point the
 * base class finds.
 */
package com.elneren.megadragons.world;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The first omen's scorched lair. Placement is SurfaceCentreStructure's.
 */
final class ScorchedLairStructure extends SurfaceCentreStructure {
    /**
     * The codec builds the structure from its settings alone, which is the only way in because the
     * constructor is private.
     */
    static final MapCodec<ScorchedLairStructure> CODEC = simpleCodec(ScorchedLairStructure::new);

    private ScorchedLairStructure(StructureSettings settings) {
        super(settings, ScorchedLairStructurePiece::new);
    }

    /**
     * Ties the structure to the SCORCHED_LAIR type registered in ScorchedLairWorldgen.
     */
    @Override
    public StructureType<?> type() {
        return ScorchedLairWorldgen.SCORCHED_LAIR.get();
    }
}
