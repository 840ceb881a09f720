// Stand-in for Minecraft's RandomizableContainerBlockEntity: a container that keeps a loot table id and seed.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    @Nullable
    protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Nullable
    public ResourceKey<LootTable> getLootTable() {
        return lootTable;
    }

    public void setLootTable(@Nullable ResourceKey<LootTable> lootTable) {
        this.lootTable = lootTable;
        setChanged();
    }

    public void setLootTable(@Nullable ResourceKey<LootTable> lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
        setChanged();
    }

    public long getLootTableSeed() {
        return lootTableSeed;
    }

    public void setLootTableSeed(long seed) {
        this.lootTableSeed = seed;
        setChanged();
    }

    /** On the first open the loot table fills the container (slot by slot), then the table is spent. */
    @Override
    @Nullable
    public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory,
            net.minecraft.world.entity.player.Player player) {
        if (lootTable != null && level instanceof net.minecraft.server.level.ServerLevel server) {
            var table = server.getServer().reloadableRegistries().getLootTable(lootTable);
            lootTable = null;
            var random = lootTableSeed == 0L ? server.random : net.minecraft.util.RandomSource.create(lootTableSeed);
            var items = table.getRandomItems(random);
            // Stacks go to slots 0, 1, 2 in roll order, replacing what is there, and rolls past
            // the last slot are lost; Minecraft's LootTable.fill spreads stacks over shuffled
            // empty slots and may split them.
            for (int slot = 0; slot < getContainerSize() && slot < items.size(); slot++) setItem(slot, items.get(slot));
        }
        return super.createMenu(containerId, inventory, player);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // The base reads the table here for every subclass; in Minecraft each subclass reads it
        // through tryLoadLootTable.
        super.loadAdditional(tag, registries);
        lootTable = tag.contains("LootTable")
                ? ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(tag.getString("LootTable"))) : null;
        lootTableSeed = tag.getLong("LootTableSeed");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (lootTable != null) {
            tag.putString("LootTable", lootTable.location().toString());
            if (lootTableSeed != 0L) tag.putLong("LootTableSeed", lootTableSeed);
        }
    }
}
