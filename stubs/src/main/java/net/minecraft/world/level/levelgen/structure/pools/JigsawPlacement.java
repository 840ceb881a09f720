// Stand-in for Minecraft's JigsawPlacement: lays out a jigsaw structure from its start pool.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasLookup;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;

public final class JigsawPlacement {
    private JigsawPlacement() {
    }

    /**
     * Places one random element of the start pool at the position (raised to the heightmap when
     * one is given). Jigsaw connectors are not followed, so the layout is the start piece alone.
     */
    public static Optional<Structure.GenerationStub> addPieces(Structure.GenerationContext context,
            Holder<StructureTemplatePool> startPool, Optional<ResourceLocation> startJigsawName, int maxDepth,
            BlockPos position, boolean useExpansionHack, Optional<Heightmap.Types> projectStartToHeightmap,
            int maxDistanceFromCenter, PoolAliasLookup aliasLookup, DimensionPadding dimensionPadding,
            LiquidSettings liquidSettings) {
        StructureTemplatePool pool = startPool.value();
        if (pool.size() == 0) return Optional.empty();
        StructurePoolElement element = pool.getRandomTemplate(context.random());
        Rotation rotation = Rotation.values()[context.random().nextInt(4)];
        BlockPos start = projectStartToHeightmap.map(type -> new BlockPos(position.getX(),
                context.chunkGenerator().getFirstFreeHeight(position.getX(), position.getZ(), type,
                        context.heightAccessor(), context.randomState()), position.getZ())).orElse(position);
        BoundingBox box = element.getBoundingBox(context.structureTemplateManager(), start, rotation);
        PoolElementStructurePiece piece = new PoolElementStructurePiece(context.structureTemplateManager(), element,
                start, element.getGroundLevelDelta(), rotation, box, liquidSettings);
        return Optional.of(new Structure.GenerationStub(start, builder -> builder.addPiece(piece)));
    }
}
