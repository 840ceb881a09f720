/*
 * Drives the roost screen, which has no item slots and only 13 synced data values describing the
 * player's companion roster. On the server the data is the block entity's live view; on the client
 * fromNetwork starts with zeroed values that sync fills in. The accessors mask the roster masks to
 * the six lineage bits and guard bond lookups. Button clicks, checked on the server, select a
 * companion or dismiss the active one at this roost's position.
 */
package com.elneren.megadragons.content;

import com.elneren.megadragons.runtime.DragonCompanionService;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class DragonRoostMenu extends AbstractContainerMenu {
    /** Button id that dismisses the active companion; lower ids select a lineage. */
    public static final int DISMISS_BUTTON = 6;
    private final ContainerData data;
    private final ContainerLevelAccess access;
    /**
     * Held separately from blockEntity because the client may have no block entity, while the
     * service calls need the position.
     */
    private final BlockPos roostPos;
    @Nullable
    private final DragonRoostBlockEntity blockEntity;

    public DragonRoostMenu(int containerId, Inventory inventory, DragonRoostBlockEntity roost, ContainerData data) {
        this(containerId, inventory, data, ContainerLevelAccess.create(roost.getLevel(), roost.getBlockPos()),
            roost.getBlockPos(), roost);
    }

    private DragonRoostMenu(int containerId, Inventory inventory, ContainerData data, ContainerLevelAccess access,
                            BlockPos roostPos, @Nullable DragonRoostBlockEntity blockEntity) {
        super(MegaDragonContent.DRAGON_ROOST_MENU.get(), containerId);
        // Fails fast if the data source has fewer than 13 values.
        checkContainerDataCount(data, DragonRoostBlockEntity.DATA_COUNT);
        this.data = data;
        this.access = access;
        this.roostPos = roostPos;
        this.blockEntity = blockEntity;
        addDataSlots(data);
    }

    public static DragonRoostMenu fromNetwork(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        BlockPos pos = buffer.readBlockPos();
        BlockEntity candidate = inventory.player.level().getBlockEntity(pos);
        DragonRoostBlockEntity roost = candidate instanceof DragonRoostBlockEntity value ? value : null;
        // The client menu starts with zeroed data until the server syncs the real values.
        return new DragonRoostMenu(containerId, inventory,
            new SimpleContainerData(DragonRoostBlockEntity.DATA_COUNT),
            ContainerLevelAccess.create(inventory.player.level(), pos), pos, roost);
    }

    /**
     * Keeps only the low six bits, one per lineage.
     */
    public int eligibleMask() { return data.get(0) & 0b111111; }

    public int claimedMask() { return data.get(1) & 0b111111; }

    public int hatchedMask() { return data.get(2) & 0b111111; }

    public int youngMask() { return data.get(3) & 0b111111; }

    /**
     * Returned as is, without masking or range checks.
     */
    public int activeIndex() { return data.get(4); }

    public int adultMask() { return data.get(12) & 0b111111; }

    /**
     * Example: bond(2) reads data slot 7; an index outside 0 to 5 returns 0, and negative values
     * are raised to 0.
     */
    public int bond(int index) { return index < 0 || index >= DragonLineage.values().length ? 0 : Math.max(0, data.get(5 + index)); }

    public int feedCount() { return Math.max(0, data.get(11)); }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // All guards run before any service call; the client always gets false.
        if (!(player instanceof ServerPlayer serverPlayer) || blockEntity == null || !stillValid(player)) return false;
        // Ids 0 to 5 are passed straight through as the lineage index.
        if (id >= 0 && id < DragonLineage.values().length) {
            return DragonCompanionService.selectCompanion(serverPlayer, id, roostPos);
        }
        if (id == DISMISS_BUTTON) {
            return DragonCompanionService.dismissActive(serverPlayer, roostPos);
        }
        // Any other id does nothing.
        return false;
    }

    @Override
    public boolean stillValid(Player player) {
        // The owner check runs only on the server and is skipped when no block entity was
        // resolved.
        return stillValid(access, player, MegaDragonContent.DRAGON_ROOST.get())
            && (blockEntity == null || player.level().isClientSide() || blockEntity.canControl(player));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
