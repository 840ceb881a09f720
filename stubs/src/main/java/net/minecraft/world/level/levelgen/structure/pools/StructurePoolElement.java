// Stand-in for Minecraft's StructurePoolElement: one template choice in a jigsaw pool.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class StructurePoolElement {
    /** Only single-template elements are written here, as {"location": id}. */
    public static final Codec<StructurePoolElement> CODEC = Codec.STRING.fieldOf("location").codec().xmap(
            location -> new SinglePoolElement(ResourceLocation.parse(location)),
            element -> ((SinglePoolElement) element).location().toString());

    public abstract BoundingBox getBoundingBox(StructureTemplateManager templates, BlockPos pos, Rotation rotation);

    public net.minecraft.core.Vec3i getSize(StructureTemplateManager templates, Rotation rotation) {
        BoundingBox box = getBoundingBox(templates, BlockPos.ZERO, rotation);
        return new net.minecraft.core.Vec3i(box.getXSpan(), box.getYSpan(), box.getZSpan());
    }

    public int getGroundLevelDelta() {
        return 1;
    }

    /**
     * The element's jigsaw connectors at their world positions, in random order; each one's nbt holds "name",
     * "target", "pool", "final_state" and "front" (the direction it faces, already turned by the rotation).
     */
    public abstract java.util.List<net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo>
            getShuffledJigsawBlocks(StructureTemplateManager templates, BlockPos pos, Rotation rotation, RandomSource random);

    /** Places the element's blocks with its origin at pos; false when nothing was placed. */
    public abstract boolean place(StructureTemplateManager templates, WorldGenLevel level, BlockPos pos,
            Rotation rotation, BoundingBox box, RandomSource random);
}
