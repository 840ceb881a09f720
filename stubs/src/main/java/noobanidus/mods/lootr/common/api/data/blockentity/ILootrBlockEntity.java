// Stand-in for Lootr's ILootrBlockEntity: a per-player loot container and its recorded table.
package noobanidus.mods.lootr.common.api.data.blockentity;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.loot.LootTable;

public interface ILootrBlockEntity {
    BlockEntity asBlockEntity();

    ResourceKey<LootTable> getInfoLootTable();

    void setLootTableInternal(ResourceKey<LootTable> table, long seed);

    void performUpdate();
}
