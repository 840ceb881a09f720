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
    /** Each player's own inventory of this chest, by player id. */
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

    /** The chest as one player sees it: that player's own 27 slots, rolled from the recorded table on the first open. */
    public net.minecraft.world.MenuProvider personalMenu(net.minecraft.world.entity.player.Player player) {
        net.minecraft.world.SimpleContainer items = inventories.computeIfAbsent(player.getUUID(), id -> {
            net.minecraft.world.SimpleContainer inventory = new net.minecraft.world.SimpleContainer(27);
            if (infoLootTable != null && level instanceof net.minecraft.server.level.ServerLevel server) {
                var random = infoLootSeed == 0L ? server.random : net.minecraft.util.RandomSource.create(infoLootSeed);
                var rolled = server.getServer().reloadableRegistries().getLootTable(infoLootTable).getRandomItems(random);
                for (int slot = 0; slot < 27 && slot < rolled.size(); slot++) inventory.setItem(slot, rolled.get(slot));
            }
            return inventory;
        });
        return new net.minecraft.world.SimpleMenuProvider(
                (containerId, inventory, opener) -> net.minecraft.world.inventory.ChestMenu.threeRows(containerId, inventory, items), getDisplayName());
    }

    /** Marks the record changed so it is saved. */
    @Override
    public void performUpdate() {
        setChanged();
    }
}
