// Stand-in for Lootr's LootrAPI: replacement blocks, data adapters and the table blacklist.
package noobanidus.mods.lootr.common.api;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import noobanidus.mods.lootr.common.api.adapter.ILootrDataAdapter;
import noobanidus.mods.lootr.common.api.data.blockentity.ILootrBlockEntity;

public final class LootrAPI {
    private static final Set<ResourceKey<LootTable>> BLACKLIST = ConcurrentHashMap.newKeySet();
    private static final ILootrDataAdapter<BlockEntity> CONTAINER_ADAPTER = new ILootrDataAdapter<>() {
        @Override
        public ResourceKey<LootTable> getLootTable(BlockEntity container) {
            return ((RandomizableContainerBlockEntity) container).getLootTable();
        }

        @Override
        public long getLootSeed(BlockEntity container) {
            return ((RandomizableContainerBlockEntity) container).getLootTableSeed();
        }

        @Override
        public void setLootTable(BlockEntity container, ResourceKey<LootTable> table, long seed) {
            ((RandomizableContainerBlockEntity) container).setLootTable(table, seed);
        }

        @Override
        public boolean hasCopyableComponentsViaItem(BlockEntity container) {
            return true;
        }
    };

    private LootrAPI() {
    }

    public static boolean isReady() {
        return true;
    }

    /**
     * Fixed at false in this stub, so Lootr never reads as switched off here; Lootr's own method
     * reflects its config's disable option.
     */
    public static boolean isDisabled() {
        return false;
    }

    public static ILootrBlockEntity resolveBlockEntity(BlockEntity blockEntity) {
        return blockEntity instanceof ILootrBlockEntity lootr ? lootr : null;
    }

    /** The Lootr block standing in for this container: lootr:lootr_chest, facing as the chest did, for a chest; else null. */
    public static BlockState replacementBlockState(BlockState original) {
        if (!original.is(net.minecraft.world.level.block.Blocks.CHEST)) return null;
        return net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(net.minecraft.resources.ResourceLocation.parse("lootr:lootr_chest"))
                .defaultBlockState().setValue(net.minecraft.world.level.block.ChestBlock.FACING,
                        original.getValue(net.minecraft.world.level.block.ChestBlock.FACING));
    }

    /** Vanilla randomizable containers are handled; other block entities have no adapter. */
    @SuppressWarnings("unchecked")
    public static <T> ILootrDataAdapter<T> getAdapter(T blockEntity) {
        return blockEntity instanceof RandomizableContainerBlockEntity ? (ILootrDataAdapter<T>) CONTAINER_ADAPTER : null;
    }

    /**
     * Nothing ever adds to the set in this stub, so every table passes; Lootr's own blacklist is
     * filled from its config.
     */
    public static boolean isLootTableBlacklisted(ResourceKey<LootTable> table) {
        return BLACKLIST.contains(table);
    }

    /** Hook run before a container is replaced; nothing listens here. */
    public static void preProcess(ServerLevel level, BlockPos pos, BlockEntity original, BlockState replacement,
            ResourceKey<LootTable> table, long seed) {
    }

    /** Hook run after a container is replaced; nothing listens here. */
    public static void postProcess(ServerLevel level, BlockPos pos, BlockEntity replacement, BlockState state,
            ResourceKey<LootTable> table, long seed) {
    }
}
