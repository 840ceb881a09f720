/*
 * Named defender group sizes, plus two entry points for dungeon fixtures. placeDefenders forwards
 * a group's count and radius to DungeonDefenders.place. placeRewardChest puts a loot-table chest
 * in the world and requires the Lootr conversion service to turn it into a Lootr container at
 * once, failing otherwise. DefenderGroup validates its values on construction, so an out-of-range
 * constant fails when the class initializes.
 */
package com.elneren.megabic.world;

import com.elneren.megacore.loot.LootrContainerConversionService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jetbrains.annotations.Nullable;

public final class DungeonFixtureService {
    /**
     * Each group is count, then radius.
     */
    public static final DefenderGroup APPROACH_DEFENDERS = new DefenderGroup(6, 6);
    public static final DefenderGroup BOSS_ARENA_DEFENDERS = new DefenderGroup(8, 5);
    public static final DefenderGroup HOUND_APPROACH_DEFENDERS = new DefenderGroup(8, 3);
    public static final DefenderGroup HOUND_ARENA_DEFENDERS = new DefenderGroup(8, 5);
    public static final DefenderGroup CHAPEL_APPROACH_DEFENDERS = new DefenderGroup(6, 3);
    public static final DefenderGroup CHAPEL_ARENA_DEFENDERS = new DefenderGroup(6, 3);
    public static final DefenderGroup MANOR_APPROACH_DEFENDERS = new DefenderGroup(6, 3);
    public static final DefenderGroup MANOR_ARENA_DEFENDERS = new DefenderGroup(6, 3);
    public static final DefenderGroup CRYPT_APPROACH_DEFENDERS = new DefenderGroup(8, 4);
    public static final DefenderGroup CRYPT_ARENA_DEFENDERS = new DefenderGroup(6, 3);
    public static final DefenderGroup CITADEL_APPROACH_DEFENDERS = new DefenderGroup(6, 3);
    public static final DefenderGroup CITADEL_ARENA_DEFENDERS = new DefenderGroup(6, 3);

    private DungeonFixtureService() {
    }

    public static void placeDefenders(ServerLevel level, BlockPos origin, EntityType<?> type, DefenderGroup group) {
        // ItemStack.EMPTY means place skips the head slot.
        placeDefenders(level, origin, type, group, ItemStack.EMPTY);
    }

    public static void placeDefenders(ServerLevel level, BlockPos origin, EntityType<?> type, DefenderGroup group, ItemStack headArmor) {
        // Uses the overload without allowed bounds.
        DungeonDefenders.place(level, origin, type, group.count(), group.radius(), headArmor);
    }

    /**
     * Radius is capped at 6, tighter than place's own check; radius 6 already yields 25 by 25 by
     * 4, or 2500 candidate spots.
     */
    public record DefenderGroup(int count, int radius) {
        public DefenderGroup {
            if (count < 1 || radius < 0 || radius > 6) throw new IllegalArgumentException("Invalid authored defender group");
        }
    }

    public static void placeRewardChest(ServerLevel level, BlockPos position, Direction facing, ResourceLocation lootTableId) {
        // A null name leaves the chest unnamed.
        placeRewardChest(level, position, facing, lootTableId, null);
    }

    public static void placeRewardChest(ServerLevel level, BlockPos position, Direction facing, ResourceLocation lootTableId, @Nullable Component customName) {
        // Checked first, so no plain chest is placed when conversion cannot happen.
        if (!LootrContainerConversionService.isAvailable(level)) {
            throw new IllegalStateException(
                    "Dungeon reward chest cannot be exposed while Lootr conversion is unavailable at " + position.toShortString());
        }

        BlockState state = Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing);
        // Flag 4 alone omits the vanilla neighbour-update and client-update flags.
        level.setBlock(position, state, 4);

        if (!(level.getBlockEntity(position) instanceof ChestBlockEntity chest)) {
            throw new IllegalStateException("Dungeon reward chest has no container at " + position.toShortString());
        }
        if (customName != null) {
            // The name is applied through a chest item stack carrying CUSTOM_NAME, the same way a
            // placed named item sets it.
            ItemStack chestName = new ItemStack(Blocks.CHEST);
            chestName.set(DataComponents.CUSTOM_NAME, customName);
            chest.applyComponentsFromItemStack(chestName);
        }
        ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE, lootTableId);
        chest.setLootTable(key);
        // The seed combines the world seed, the packed position and the table id hash, so it is
        // fixed for a given world, spot and table.
        chest.setLootTableSeed(level.getSeed() ^ position.asLong() ^ lootTableId.hashCode());
        // Marks the block entity as changed so the loot table and seed are saved.
        chest.setChanged();

        // Conversion must succeed and the converted container must still carry the same table key;
        // otherwise this throws.
        if (!LootrContainerConversionService.convertLootContainerNow(level, position)
                || !LootrContainerConversionService.isLootContainerWithTable(level, position, key)) {
            throw new IllegalStateException(
                    "Dungeon reward chest could not become Lootr before client exposure at " + position.toShortString());
        }
    }
}
