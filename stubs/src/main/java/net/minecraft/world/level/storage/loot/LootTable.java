// Stand-in for Minecraft's LootTable: a loot table known by its id; EMPTY stands for a missing one.
package net.minecraft.world.level.storage.loot;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(null);

    @Nullable
    private final ResourceKey<LootTable> id;

    public LootTable(@Nullable ResourceKey<LootTable> id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "LootTable{" + id + "}";
    }
}
