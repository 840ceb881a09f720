/*
 * Container menu for a soul worker station. On the server it is built around the real block
 * entity; on the client it uses a placeholder container sized from the station kind that
 * fromNetwork reads. Slots are ordered seal (menu 0), upgrade (1), outputs from 2, then 27 main
 * inventory slots and 9 hotbar slots, and quickMoveStack and the slot classes index by that order.
 * Station state comes through ContainerData indices: kind 0, activity 1, progress 2, selected mode
 * 3, counts 4-7, unlock mask 8, tier 9, structure flag 10 and active mode 11. One extra data slot
 * carries the server's permission result into clientCanManage.
 */
package com.elneren.megacompanions.content;

import com.elneren.megacompanions.api.CompanionDefinition;
import com.elneren.megacompanions.api.CompanionRegistry;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class SoulWorkerStationMenu extends AbstractContainerMenu {
    /**
     * Button ids at or above this select a mode, so id 12 selects mode index 2; lower ids are
     * rejected in clickMenuButton.
     */
    public static final int MODE_BUTTON_BASE = 10;
    public static final int MENU_SERVICE_SLOTS = 2;
    /**
     * The seal and upgrade take menu slots 0 and 1, so outputs start at menu index 2.
     */
    public static final int OUTPUT_MENU_START = MENU_SERVICE_SLOTS;
    /**
     * Indexed by data slot 1; activityKey maps any out-of-range index to "starting".
     */
    private static final String[] ACTIVITY_KEYS = {
            "unassigned", "starting", "moving", "working", "completed",
            "no_storage", "no_path", "no_seeds", "no_garden_target", "waiting_growth",
            "no_furnace", "no_forge_task", "storage_full", "mob_griefing",
            "no_gather_target", "no_quarry", "foreign_quarry", "quarry_full",
            "no_farm", "foreign_farm", "farm_full", "structure_incomplete", "quarry_mode_locked"
    };

    private final Container station;
    private final ContainerData data;
    @Nullable
    private final SoulWorkerStationBlockEntity blockEntity;
    private final Player menuPlayer;
    private final int outputSlotCount;
    private final int playerInventoryStart;
    private final int playerInventoryEnd;
    private final int hotbarEnd;
    /**
     * Client copy of canManageStation, written by the extra data slot added after the station
     * data.
     */
    private boolean clientCanManage;

    public SoulWorkerStationMenu(int containerId, Inventory inventory, SoulWorkerStationBlockEntity station, ContainerData data) {
        this(containerId, inventory, station, data, station);
    }

    private SoulWorkerStationMenu(int containerId, Inventory inventory, Container station, ContainerData data,
                                  @Nullable SoulWorkerStationBlockEntity blockEntity) {
        super(MegaCompanionsContent.SOUL_WORKER_STATION_MENU.get(), containerId);
        checkContainerDataCount(data, SoulWorkerStationBlockEntity.DATA_COUNT);
        this.station = station;
        this.data = data;
        this.blockEntity = blockEntity;
        menuPlayer = inventory.player;
        // The client has no block entity to ask, so it uses the kind in data slot 0, which
        // fromNetwork fills in before any sync arrives.
        outputSlotCount = blockEntity == null
                ? outputSlotCountForKind(data.get(0))
                : blockEntity.outputSlotCount();
        // For a kind 1 station with 4 outputs, main inventory is menu 6-32, the hotbar is 33-41,
        // and hotbarEnd is 42 (exclusive).
        playerInventoryStart = OUTPUT_MENU_START + outputSlotCount;
        playerInventoryEnd = playerInventoryStart + 27;
        hotbarEnd = playerInventoryEnd + 9;
        // The client-side container keeps the seal and upgrade slots after the outputs.
        int sealSlot = blockEntity == null ? outputSlotCount : blockEntity.sealSlot();
        int upgradeSlot = blockEntity == null ? outputSlotCount + 1 : blockEntity.upgradeSlot();
        // Added first so they become menu slots 0 and 1, which getSlot(0), getSlot(1) and
        // quickMoveStack rely on.
        addSlot(new WorkerSealSlot(station, sealSlot, 18, 36));
        addSlot(new WorkerUpgradeSlot(station, upgradeSlot, 18, 60));
        // Centres the outputs on x=226: with 3 slots the left edge is 199, so the slots sit at
        // 199, 217 and 235.
        int outputLeft = 226 - outputSlotCount * 9;
        for (int outputSlot = 0; outputSlot < outputSlotCount; outputSlot++) {
            addSlot(new WorkerOutputSlot(station, outputSlot, outputLeft + outputSlot * 18, 44));
        }
        addPlayerInventory(inventory, 44, 179);
        // Client and server add data slots in the same order, which is what pairs each synced
        // value with the right index.
        addDataSlots(data);
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                // Evaluated on the server when changes are broadcast; the client receives the
                // result through set.
                return canManageStation() ? 1 : 0;
            }

            @Override
            public void set(int value) {
                clientCanManage = value != 0;
            }
        });
        // Paired with stopOpen in removed.
        station.startOpen(inventory.player);
    }

    /**
     * Reads back the position sent when the server opened the menu. If no station is found there,
     * the kind defaults to 0, which gives 3 outputs. The placeholder holds the outputs plus the
     * two service slots, matching the seal-at-count and upgrade-at-count+1 layout the constructor
     * uses when blockEntity is null.
     */
    public static SoulWorkerStationMenu fromNetwork(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        BlockPos pos = buffer.readBlockPos();
        BlockEntity candidate = inventory.player.level().getBlockEntity(pos);
        SoulWorkerStationBlockEntity station = candidate instanceof SoulWorkerStationBlockEntity value ? value : null;
        int stationKind = station == null ? 0 : station.stationKind();
        SimpleContainerData initialData = new SimpleContainerData(SoulWorkerStationBlockEntity.DATA_COUNT);
        initialData.set(0, stationKind);
        SimpleContainer clientSlots = new SimpleContainer(outputSlotCountForKind(stationKind) + MENU_SERVICE_SLOTS);
        return new SoulWorkerStationMenu(containerId, inventory, clientSlots, initialData, null);
    }

    public boolean isQuarry() {
        return data.get(0) == 0;
    }

    public CompanionDefinition installedDefinition() {
        // Reads the seal from menu slot 0, so it also works on the client from the synced slot
        // contents.
        return CompanionRegistry.findBySeal(getSlot(0).getItem());
    }

    public int upgradeTier() {
        return data.get(9);
    }

    public String activityKey() {
        // An incomplete structure overrides whatever activity index the server sent.
        if (!structureComplete()) {
            return "structure_incomplete";
        }
        int index = data.get(1);
        return index >= 0 && index < ACTIVITY_KEYS.length ? ACTIVITY_KEYS[index] : "starting";
    }

    public int progressPercent() {
        return data.get(2);
    }

    public int selectedModeIndex() {
        return data.get(3);
    }

    public int activeModeIndex() {
        return data.get(11);
    }

    public int countAt(int modeIndex) {
        // Counts for modes 0-3 live in data slots 4-7; any other index reads as 0.
        return modeIndex >= 0 && modeIndex < 4 ? data.get(4 + modeIndex) : 0;
    }

    public boolean modeUnlocked(int modeIndex) {
        // Bitmask in data slot 8: a value of 5 unlocks modes 0 and 2.
        return (data.get(8) & (1 << modeIndex)) != 0;
    }

    public boolean structureComplete() {
        return data.get(10) != 0;
    }

    public int outputSlotCount() {
        return outputSlotCount;
    }

    public boolean canManageStation() {
        // The server asks the block entity each time; the client uses the last synced flag.
        return blockEntity == null ? clientCanManage : blockEntity.canControl(menuPlayer);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Rejects client-side calls and any player who no longer has the menu or cannot control
        // the station.
        if (!(player instanceof ServerPlayer serverPlayer)
                || blockEntity == null
                || !stillValid(player)
                || !blockEntity.canControl(player)) {
            return false;
        }
        // Ids below the base short-circuit to false before selectMode runs.
        boolean handled = id >= MODE_BUTTON_BASE && blockEntity.selectMode(serverPlayer, id - MODE_BUTTON_BASE);
        if (handled) {
            // Pushes the changed mode data at once instead of waiting for the regular sync.
            broadcastChanges();
        }
        return handled;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size() || !stillValid(player)) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) {
            return ItemStack.EMPTY;
        }
        ItemStack source = slot.getItem();
        ItemStack original = source.copy();
        // Items in station slots go to the player inventory, filling from the hotbar end first
        // because reverse is true.
        if (index < playerInventoryStart) {
            if (!moveItemStackTo(source, playerInventoryStart, hotbarEnd, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Moving from the player inventory into the station needs management rights, and items
            // are only ever sent to the seal or upgrade slot, never to outputs.
            if (!canManageStation()) {
                return ItemStack.EMPTY;
            }
            // An upgrade goes only into an empty upgrade slot; moveItemStackTo also checks
            // WorkerUpgradeSlot.mayPlace, which requires a seal to be present.
            if (CompanionUpgradeItem.tier(source) > 0) {
                if (getSlot(1).hasItem()
                        || !moveItemStackTo(source, 1, 2, false)) {
                    return ItemStack.EMPTY;
                }
            } else {
                if (CompanionRegistry.findBySeal(source) == null) {
                    return ItemStack.EMPTY;
                }
                // Only the server has a block entity, so only the server checks canInstall here.
                if (getSlot(0).hasItem()
                        || blockEntity != null && player instanceof ServerPlayer serverPlayer
                        && !blockEntity.canInstall(serverPlayer, source)
                        || !moveItemStackTo(source, 0, 1, false)) {
                    return ItemStack.EMPTY;
                }
            }
        }
        if (source.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Nothing moved, so returning EMPTY tells the caller the move had no effect.
        if (source.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, source);
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // On the server, a player who loses the right to collect output can no longer keep the
        // menu; the client skips this check.
        return station.stillValid(player)
                && (blockEntity == null || player.level().isClientSide() || blockEntity.canCollectOutput(player));
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        station.stopOpen(player);
    }

    private void addPlayerInventory(Inventory inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Container index column + row * 9 + 9 covers main inventory 9-35; the hotbar row
                // below uses 0-8 at top + 58, leaving a 4-pixel gap after the last row at top +
                // 36.
                addSlot(new Slot(inventory, column + row * 9 + 9, left + column * 18, top + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, left + column * 18, top + 58));
        }
    }

    private static int outputSlotCountForKind(int kind) {
        // Kind 1 has 4 outputs; every other kind, including 0, has 3.
        return kind == 1 ? 4 : 3;
    }

    private final class WorkerSealSlot extends Slot {
        private WorkerSealSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // canInstall is checked only when a server player has a real block entity behind the
            // menu; on the client only the permission flag controls placement.
            return canManageStation()
                    && (blockEntity == null || !(menuPlayer instanceof ServerPlayer serverPlayer)
                    || blockEntity.canInstall(serverPlayer, stack));
        }

        @Override
        public boolean mayPickup(Player player) {
            // The seal cannot be taken while an upgrade is present, so the upgrade has to come out
            // first.
            return !getSlot(1).hasItem() && canManageStation();
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public void setByPlayer(ItemStack newStack, ItemStack oldStack) {
            if (blockEntity != null) {
                // A placement or removal through this slot first claims an unowned station for the
                // menu's player.
                blockEntity.claim(menuPlayer);
            }
            super.setByPlayer(newStack, oldStack);
        }
    }

    private final class WorkerUpgradeSlot extends Slot {
        private WorkerUpgradeSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // An upgrade is accepted only with a seal already installed and only for stacks whose
            // upgrade tier is above 0.
            return canManageStation()
                    && getSlot(0).hasItem()
                    && CompanionUpgradeItem.tier(stack) > 0;
        }

        @Override
        public boolean mayPickup(Player player) {
            return canManageStation();
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    private final class WorkerOutputSlot extends Slot {
        private WorkerOutputSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Outputs can only be taken, never filled by hand.
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            // The client always allows pickup and leaves the decision to the server's
            // canCollectOutput.
            return blockEntity == null || blockEntity.canCollectOutput(player);
        }
    }
}
