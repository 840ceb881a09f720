// Stand-in for Minecraft's BrushableBlockEntity: suspicious sand or gravel keeping its loot table and seed; brushed clean, it gives a roll of the table.
package net.minecraft.world.level.block.entity;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BrushableBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BrushableBlockEntity extends BlockEntity {
    /** Strokes of a brush that uncover the block. */
    private static final int STROKES = 10;
    private String lootTable;
    private long lootTableSeed;
    private int strokes;

    public BrushableBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BRUSHABLE_BLOCK, pos, state);
    }

    /** One stroke of a brush from that face; the last one drops a roll of the loot table there and leaves the plain block. True when uncovered. */
    public boolean brush(Direction face) {
        if (!(level instanceof ServerLevel server) || ++strokes < STROKES) return false;
        if (lootTable != null) {
            RandomSource random = lootTableSeed == 0L ? server.random : RandomSource.create(lootTableSeed);
            List<ItemStack> items = server.getServer().reloadableRegistries().getLootTable(
                    ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(lootTable))).getRandomItems(random);
            lootTable = null;
            if (!items.isEmpty()) Block.popResource(server, worldPosition.relative(face), items.getFirst());
        }
        BlockState state = getBlockState();
        server.setBlock(worldPosition, state.getBlock() instanceof BrushableBlock brushable
                ? brushable.getTurnsInto().defaultBlockState() : state, Block.UPDATE_ALL);
        return true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (lootTable != null) {
            tag.putString("LootTable", lootTable);
            tag.putLong("LootTableSeed", lootTableSeed);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        lootTable = tag.contains("LootTable") ? tag.getString("LootTable") : null;
        lootTableSeed = tag.getLong("LootTableSeed");
    }
}
