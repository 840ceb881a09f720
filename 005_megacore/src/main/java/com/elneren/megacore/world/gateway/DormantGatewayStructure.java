/*
 * Declares the dormant gateway structure type, which never picks a placement by itself; its starts
 * come from plans such as DormantGatewayService.prepareWorldgen builds.
 */
package com.elneren.megacore.world.gateway;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

final class DormantGatewayStructure extends Structure {
    /**
     * Reads only the shared structure settings; there are no extra fields.
     */
    static final MapCodec<DormantGatewayStructure> CODEC =
            simpleCodec(DormantGatewayStructure::new);

    private DormantGatewayStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // An empty result means normal structure placement never spawns this structure on its own.
        return Optional.empty();
    }

    @Override
    public StructureType<?> type() {
        return DormantGatewayWorldgen.DORMANT_GATEWAY.get();
    }
}
