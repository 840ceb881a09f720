/*
 * Defines one structure class shared by five lair themes, each with its own codec that fixes the
 * theme, since the codec reads only the structure settings. Generation anchors the lair at the
 * centre of the chosen chunk, at the height of the topmost block in the world-generation surface
 * heightmap, and adds one ThemedLairStructurePiece for that theme. The structure type is looked up
 * per theme through ThemedLairWorldgen.
 */
package com.elneren.megadragons.world;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

final class ThemedLairStructure extends Structure {
    static final MapCodec<ThemedLairStructure> ASHEN_RAVINE_CODEC = codec(DragonLairTheme.ASHEN_RAVINE);
    static final MapCodec<ThemedLairStructure> FROZEN_BASIN_CODEC = codec(DragonLairTheme.FROZEN_BASIN);
    static final MapCodec<ThemedLairStructure> SAPPHIRE_SANCTUM_CODEC = codec(DragonLairTheme.SAPPHIRE_SANCTUM);
    static final MapCodec<ThemedLairStructure> STORM_SPIRES_CODEC = codec(DragonLairTheme.STORM_SPIRES);
    static final MapCodec<ThemedLairStructure> BLACK_CALDERA_CODEC = codec(DragonLairTheme.BLACK_CALDERA);
    private final DragonLairTheme theme;

    private ThemedLairStructure(StructureSettings settings, DragonLairTheme theme) {
        super(settings);
        this.theme = theme;
    }

    private static MapCodec<ThemedLairStructure> codec(DragonLairTheme theme) {
        return simpleCodec(settings -> new ThemedLairStructure(settings, theme));
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        // getMiddleBlockX/Z give the chunk's minimum block coordinate plus 8.
        int x = chunk.getMiddleBlockX();
        int z = chunk.getMiddleBlockZ();
        int y = context.chunkGenerator().getFirstOccupiedHeight(
                x, z, Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.randomState()
        );
        BlockPos anchor = new BlockPos(x, y, z);
        // Always returns a stub, so the structure is placed in every chunk the placement rules
        // pick.
        return Optional.of(new GenerationStub(anchor, pieces -> pieces.addPiece(new ThemedLairStructurePiece(anchor, theme))));
    }

    @Override
    public StructureType<?> type() {
        return ThemedLairWorldgen.type(theme);
    }
}
