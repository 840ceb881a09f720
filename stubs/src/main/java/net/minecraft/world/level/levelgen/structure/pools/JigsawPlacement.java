// Stand-in for Minecraft's JigsawPlacement: lays out a jigsaw structure from its start pool.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasLookup;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Static helpers lay out a jigsaw structure depth-first, recursing from each newly placed piece
 * before moving on to the next connector of its parent.
 */
public final class JigsawPlacement {
    private JigsawPlacement() {
    }

    /**
     * Places one random element of the start pool at the position (raised to the heightmap when
     * one is given), then follows jigsaw connectors up to maxDepth deep: each connector takes the first
     * element of its "pool" (shuffled, in a shuffled rotation) with a connector named its "target" that faces
     * it, unless that piece would overlap another or reach beyond maxDistanceFromCenter.
     */
    public static Optional<Structure.GenerationStub> addPieces(Structure.GenerationContext context,
            Holder<StructureTemplatePool> startPool, Optional<ResourceLocation> startJigsawName, int maxDepth,
            BlockPos position, boolean useExpansionHack, Optional<Heightmap.Types> projectStartToHeightmap,
            int maxDistanceFromCenter, PoolAliasLookup aliasLookup, DimensionPadding dimensionPadding,
            LiquidSettings liquidSettings) {
        // startJigsawName, useExpansionHack, aliasLookup and dimensionPadding are ignored here,
        // unlike in Minecraft.
        StructureTemplatePool pool = startPool.value();
        if (pool.size() == 0) return Optional.empty();
        StructurePoolElement element = pool.getRandomTemplate(context.random());
        Rotation rotation = Rotation.values()[context.random().nextInt(4)];
        // Y becomes the heightmap height itself; Minecraft adds the position's y to it as an
        // offset and then shifts the start by its ground-level delta.
        BlockPos start = projectStartToHeightmap.map(type -> new BlockPos(position.getX(),
                context.chunkGenerator().getFirstFreeHeight(position.getX(), position.getZ(), type,
                        context.heightAccessor(), context.randomState()), position.getZ())).orElse(position);
        BoundingBox box = element.getBoundingBox(context.structureTemplateManager(), start, rotation);
        PoolElementStructurePiece piece = new PoolElementStructurePiece(context.structureTemplateManager(), element,
                start, element.getGroundLevelDelta(), rotation, box, liquidSettings);
        List<PoolElementStructurePiece> pieces = new ArrayList<>(List.of(piece));
        expand(context, piece, 0, maxDepth, start, maxDistanceFromCenter, pieces, liquidSettings);
        return Optional.of(new Structure.GenerationStub(start, builder -> pieces.forEach(builder::addPiece)));
    }

    private static void expand(Structure.GenerationContext context, PoolElementStructurePiece parent, int depth, int maxDepth,
            BlockPos center, int maxDistance, List<PoolElementStructurePiece> pieces, LiquidSettings liquidSettings) {
        if (depth >= maxDepth) return;
        StructureTemplateManager templates = context.structureTemplateManager();
        Registry<StructureTemplatePool> pools = context.registryAccess().registryOrThrow(Registries.TEMPLATE_POOL);
        for (StructureTemplate.StructureBlockInfo jigsaw : parent.getElement().getShuffledJigsawBlocks(templates,
                parent.getPosition(), parent.getRotation(), context.random())) {
            StructureTemplatePool pool = pools.get(ResourceLocation.tryParse(jigsaw.nbt().getString("pool")));
            if (pool == null) continue;
            Direction front = Direction.byName(jigsaw.nbt().getString("front"));
            BlockPos connect = jigsaw.pos().relative(front);
            PoolElementStructurePiece child = attach(context, pool, jigsaw.nbt().getString("target"), front, connect,
                    center, maxDistance, pieces, liquidSettings);
            if (child == null) continue;
            pieces.add(child);
            expand(context, child, depth + 1, maxDepth, center, maxDistance, pieces, liquidSettings);
        }
    }

    private static PoolElementStructurePiece attach(Structure.GenerationContext context, StructureTemplatePool pool,
            String target, Direction front, BlockPos connect, BlockPos center, int maxDistance,
            List<PoolElementStructurePiece> pieces, LiquidSettings liquidSettings) {
        StructureTemplateManager templates = context.structureTemplateManager();
        List<Rotation> rotations = new ArrayList<>(List.of(Rotation.values()));
        for (StructurePoolElement candidate : pool.getShuffledTemplates(context.random())) {
            for (int i = rotations.size() - 1; i > 0; i--) Collections.swap(rotations, i, context.random().nextInt(i + 1));
            for (Rotation rotation : rotations) {
                for (StructureTemplate.StructureBlockInfo other : candidate.getShuffledJigsawBlocks(templates, BlockPos.ZERO,
                        rotation, context.random())) {
                    if (!other.nbt().getString("name").equals(target)
                            || Direction.byName(other.nbt().getString("front")) != front.getOpposite()) continue;
                    BlockPos origin = connect.subtract(other.pos());
                    BoundingBox box = candidate.getBoundingBox(templates, origin, rotation);
                    // Overlap is tested box against every placed box; Minecraft instead fits each
                    // child into free space shaped around its parent and falls back to the pool's
                    // fallback pool.
                    if (pieces.stream().anyMatch(piece -> piece.getBoundingBox().intersects(box))) continue;
                    if (Math.max(Math.max(Math.abs(box.minX() - center.getX()), Math.abs(box.maxX() - center.getX())),
                            Math.max(Math.abs(box.minZ() - center.getZ()), Math.abs(box.maxZ() - center.getZ()))) > maxDistance) continue;
                    return new PoolElementStructurePiece(templates, candidate, origin, candidate.getGroundLevelDelta(),
                            rotation, box, liquidSettings);
                }
            }
        }
        return null;
    }
}
