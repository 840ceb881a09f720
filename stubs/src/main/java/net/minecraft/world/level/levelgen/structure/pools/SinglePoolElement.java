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
    public BoundingBox getBoundingBox(StructureTemplateManager templates, BlockPos pos, Rotation rotation) {
        return template(templates).getBoundingBox(new StructurePlaceSettings().setRotation(rotation), pos);
    }

    @Override
    public boolean place(StructureTemplateManager templates, WorldGenLevel level, BlockPos pos, Rotation rotation,
            BoundingBox box, RandomSource random) {
        return template(templates).placeInWorld(level, pos, pos,
                new StructurePlaceSettings().setRotation(rotation).setBoundingBox(box), random, 18);
    }
}
