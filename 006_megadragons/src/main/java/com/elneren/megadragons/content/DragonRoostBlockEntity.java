/*
 * Backs a roost block that records one owner and exposes that owner's companion roster to a menu.
 * claim registers the roost with DragonCompanionService before recording the owner, and
 * prepareForRemoval undoes that registration. The owner UUID is the only persisted state; the menu
 * data is computed live from the service for the viewing player.
 */
package com.elneren.megadragons.content;

import com.elneren.megadragons.runtime.DragonCompanionService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Owner-scoped dragon roost terminal. */
public final class DragonRoostBlockEntity extends BlockEntity implements MenuProvider {
    private static final String OWNER = "Owner";
    public static final int DATA_COUNT = 13; // four six-bit masks, active index, six bond stages, total feeds, adult mask
    private UUID ownerId;

    public DragonRoostBlockEntity(BlockPos pos, BlockState state) {
        super(MegaDragonContent.DRAGON_ROOST_BLOCK_ENTITY.get(), pos, state);
    }

    public UUID ownerId() { return ownerId; }

    /**
     * An unclaimed roost can be used by anyone.
     */
    public boolean canControl(Player player) { return ownerId == null || ownerId.equals(player.getUUID()); }

    public boolean claim(ServerPlayer player) {
        // An owned roost returns true only for its owner and does not register again.
        if (ownerId != null) return ownerId.equals(player.getUUID());
        // The owner is recorded only after the service accepts the registration, so a refused
        // registration leaves the roost unclaimed.
        if (!DragonCompanionService.registerRoost(player, getBlockPos())) return false;
        ownerId = player.getUUID();
        // Marks the block entity dirty so the new owner is saved.
        setChanged();
        return true;
    }

    /** Releases the owner's roost registration before the block is removed. */
    public void prepareForRemoval() {
        // Skips client copies and unclaimed roosts, which have nothing registered.
        if (level instanceof ServerLevel serverLevel && ownerId != null) {
            DragonCompanionService.unregisterRoost(serverLevel, ownerId, getBlockPos());
        }
    }

    @Override
    public Component getDisplayName() { return Component.translatable("container.megadragons.dragon_roost"); }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // Opening for a non-server player yields no menu.
        return player instanceof ServerPlayer serverPlayer
            ? new DragonRoostMenu(containerId, inventory, this, menuData(serverPlayer)) : null;
    }

    /** Read-only view of the player's companion roster, synced to the roost menu. */
    public ContainerData menuData(ServerPlayer player) { return new ContainerData() {
        @Override
        public int get(int index) {
            // A fresh snapshot is taken on every get, so one pass over all 13 indices queries the
            // service 13 times.
            DragonCompanionService.RosterSnapshot snapshot = DragonCompanionService.snapshot(player);
            return switch (index) {
                case 0 -> snapshot.eligibleMask();
                case 1 -> snapshot.claimedMask();
                case 2 -> snapshot.hatchedMask();
                case 3 -> snapshot.youngMask();
                case 4 -> snapshot.activeIndex();
                // Indices 5 to 10 map to bonds 0 to 5, the lineage index order.
                case 5, 6, 7, 8, 9, 10 -> snapshot.bonds()[index - 5];
                case 11 -> snapshot.feedCount();
                case 12 -> snapshot.adultMask();
                default -> 0;
            };
        }
        // Writes are ignored; values come only from the service snapshot.
        @Override public void set(int index, int value) {}
        @Override public int getCount() { return DATA_COUNT; }
    }; }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing Owner tag loads as unowned.
        ownerId = tag.hasUUID(OWNER) ? tag.getUUID(OWNER) : null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // An unowned roost writes no Owner key, which loadAdditional reads back as null.
        if (ownerId != null) tag.putUUID(OWNER, ownerId);
    }
}
