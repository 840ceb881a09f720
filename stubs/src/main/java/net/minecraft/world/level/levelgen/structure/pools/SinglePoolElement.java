// Stand-in for Minecraft's SinglePoolElement: one structure template by id.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Either;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class SinglePoolElement extends StructurePoolElement {
    private final Either<ResourceLocation, StructureTemplate> template;

    public SinglePoolElement(ResourceLocation location) {
        this.template = Either.left(location);
    }

    public ResourceLocation location() {
        return template.left().orElseThrow();
    }

    private StructureTemplate template(StructureTemplateManager templates) {
        return template.map(templates::getOrCreate, value -> value);
    }

    @Override
    public String toString() {
        return "Single[" + template.map(ResourceLocation::toString, value -> "direct template") + "]";
    }

    @Override
    public BoundingBox getBoundingBox(StructureTemplateManager templates, BlockPos pos, Rotation rotation) {
        return template(templates).getBoundingBox(new StructurePlaceSettings().setRotation(rotation), pos);
    }

    @Override
    public java.util.List<StructureTemplate.StructureBlockInfo> getShuffledJigsawBlocks(StructureTemplateManager templates,
            BlockPos pos, Rotation rotation, RandomSource random) {
        java.util.List<StructureTemplate.StructureBlockInfo> jigsaws = new java.util.ArrayList<>();
        for (StructureTemplate.StructureBlockInfo info : template(templates).filterBlocks(pos,
                new StructurePlaceSettings().setRotation(rotation), net.minecraft.world.level.block.Blocks.JIGSAW)) {
            net.minecraft.nbt.CompoundTag nbt = info.nbt() == null ? new net.minecraft.nbt.CompoundTag() : info.nbt().copy();
            // Minecraft keeps a jigsaw's facing in its block state's orientation; this stub
            // instead writes the facing, turned by the rotation, as a "front" string into a copy
            // of the nbt, e.g. "north" with CLOCKWISE_90 becomes "east".
            nbt.putString("front", rotation.rotate(net.minecraft.core.Direction.byName(nbt.getString("front"))).getName());
            jigsaws.add(new StructureTemplate.StructureBlockInfo(info.pos(), info.state(), nbt));
        }
        for (int i = jigsaws.size() - 1; i > 0; i--) java.util.Collections.swap(jigsaws, i, random.nextInt(i + 1));
        return jigsaws;
    }

    @Override
    public boolean place(StructureTemplateManager templates, WorldGenLevel level, BlockPos pos, Rotation rotation,
            BoundingBox box, RandomSource random) {
        return template(templates).placeInWorld(level, pos, pos,
                new StructurePlaceSettings().setRotation(rotation).setBoundingBox(box)
                        .addProcessor(net.minecraft.world.level.levelgen.structure.templatesystem.JigsawReplacementProcessor.INSTANCE), random, 18);
    }
}
