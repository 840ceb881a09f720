// Stand-in for Minecraft's TemplateStructurePiece: a piece that places one structure template.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Places one template at templatePosition, clipped to the chunk box.
 */
public abstract class TemplateStructurePiece extends StructurePiece {
    protected final StructureTemplate template;
    protected final StructurePlaceSettings placeSettings;
    protected BlockPos templatePosition;

    protected TemplateStructurePiece(StructurePieceType type, int genDepth, StructureTemplate template,
            StructurePlaceSettings placeSettings, BlockPos templatePosition) {
        super(type, genDepth, template.getBoundingBox(placeSettings, templatePosition));
        this.template = template;
        this.placeSettings = placeSettings;
        this.templatePosition = templatePosition;
    }

    @Override
    public Rotation getRotation() {
        return placeSettings.getRotation();
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        placeSettings.setBoundingBox(chunkBox);
        // Minecraft's version also refreshes the box and, after placing, handles data markers and
        // jigsaw blocks.
        template.placeInWorld(level, templatePosition, pivot, placeSettings, random, 2);
    }
}
