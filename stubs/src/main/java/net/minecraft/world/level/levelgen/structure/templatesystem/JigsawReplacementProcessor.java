// Stand-in for Minecraft's JigsawReplacementProcessor: jigsaw connectors become their final block.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;

public class JigsawReplacementProcessor extends StructureProcessor {
    public static final JigsawReplacementProcessor INSTANCE = new JigsawReplacementProcessor();

    /** A jigsaw block is placed as the block its "final_state" names, or dropped when that is unreadable. */
    @Nullable
    @Override
    public StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos offset, BlockPos pivot,
            StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo current,
            StructurePlaceSettings settings) {
        if (!current.state().is(Blocks.JIGSAW)) return current;
        net.minecraft.resources.ResourceLocation id = current.nbt() == null ? null
                : net.minecraft.resources.ResourceLocation.tryParse(current.nbt().getString("final_state"));
        if (id == null || !net.minecraft.core.registries.BuiltInRegistries.BLOCK.containsKey(id)) return null;
        return new StructureTemplate.StructureBlockInfo(current.pos(),
                net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(id).defaultBlockState(), null);
    }
}
