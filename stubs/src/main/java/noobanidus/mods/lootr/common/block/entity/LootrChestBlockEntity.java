// Stand-in for Lootr's chest block entity: a chest that records the loot table it opens with.
package noobanidus.mods.lootr.common.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import noobanidus.mods.lootr.common.api.data.blockentity.ILootrBlockEntity;

public class LootrChestBlockEntity extends ChestBlockEntity implements ILootrBlockEntity {
    private ResourceKey<LootTable> infoLootTable;
    private long infoLootSeed;

    public LootrChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    @Override
    public BlockEntity asBlockEntity() {
        return this;
    }

    @Override
    public ResourceKey<LootTable> getInfoLootTable() {
        return infoLootTable;
    }

    @Override
    public void setLootTableInternal(ResourceKey<LootTable> table, long seed) {
        infoLootTable = table;
        infoLootSeed = seed;
    }

    /** Marks the record changed so it is saved. */
    @Override
    public void performUpdate() {
        setChanged();
    }
}
