// Stand-in for Lootr's ILootrDataAdapter: reads and clears the pending loot table of a container.
package noobanidus.mods.lootr.common.api.adapter;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public interface ILootrDataAdapter<T> {
    ResourceKey<LootTable> getLootTable(T container);

    long getLootSeed(T container);

    void setLootTable(T container, ResourceKey<LootTable> table, long seed);

    boolean hasCopyableComponentsViaItem(T container);
}
