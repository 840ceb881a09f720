// Stand-in for Lootr's chest block entity: a chest that records the loot table it opens with, and each player's own inventory of it.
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
    private final java.util.Map<java.util.UUID, net.minecraft.world.SimpleContainer> inventories = new java.util.HashMap<>();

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

    /** The player's own inventory of this chest, filled from the recorded loot table when that player first opens it. */
    public net.minecraft.world.Container inventoryFor(net.minecraft.world.entity.player.Player player) {
        return inventories.computeIfAbsent(player.getUUID(), uuid -> {
            net.minecraft.world.SimpleContainer inventory = new net.minecraft.world.SimpleContainer(getContainerSize());
            if (infoLootTable != null) {
                player.getServer().reloadableRegistries().getLootTable(infoLootTable).fill(inventory,
                        infoLootSeed != 0L ? net.minecraft.util.RandomSource.create(infoLootSeed) : net.minecraft.util.RandomSource.create());
            }
            performUpdate();
            return inventory;
        });
    }

    /** Marks the record changed so it is saved. */
    @Override
    public void performUpdate() {
        setChanged();
    }
}
