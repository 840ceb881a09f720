/*
 * Container menu for a hearth block with two companion seal sockets, each paired with one upgrade
 * slot, followed by the player's 36 inventory slots. The slot rules ask the hearth block entity
 * for control rights, and they claim the hearth for the menu's player when a player fills a slot.
 * A synced ContainerData carries four values per socket to the client: active flag, recovery
 * seconds, occupied cargo and total cargo. The server builds the menu around the real block
 * entity, while the client rebuilds it from a block position and falls back to a detached
 * four-slot container when no hearth is found there. Menu buttons 0 and 1 toggle the companion
 * installed in the matching socket.
 */
package com.elneren.megacompanions.content;

import com.elneren.megacompanions.api.CompanionDefinition;
import com.elneren.megacompanions.api.CompanionRegistry;
import com.elneren.megacompanions.api.CompanionSlot;
import com.elneren.megacompanions.runtime.CompanionService;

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
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class SoulHearthMenu extends AbstractContainerMenu {
    /**
     * Menu indices 0 and 1 are the seal sockets and 2 and 3 are their upgrade slots; the main
     * inventory fills 4 to 30 and the hotbar 31 to 39, so HOTBAR_END is the exclusive bound 40.
     */
    public static final int BLOCK_SLOT_COUNT = 4;
    private static final int PLAYER_INVENTORY_START = BLOCK_SLOT_COUNT;
    private static final int PLAYER_INVENTORY_END = PLAYER_INVENTORY_START + 27;
    private static final int HOTBAR_END = PLAYER_INVENTORY_END + 9;

    private final Container hearth;
    private final ContainerData data;
    private final ContainerLevelAccess access;
    /**
     * Null on the client when the position held no hearth block entity; slot and validity checks
     * then skip the control test, while button clicks are refused.
     */
    @Nullable private final SoulHearthBlockEntity blockEntity;
    private final Player menuPlayer;

    public SoulHearthMenu(int containerId, Inventory playerInventory, SoulHearthBlockEntity hearth, ContainerData data) {
        this(containerId, playerInventory, hearth, data,
                ContainerLevelAccess.create(hearth.getLevel(), hearth.getBlockPos()), hearth);
    }

    /**
     * Slot order matters because quick-move and the data accessors address slots by index, so the
     * four hearth slots must be added before the player inventory. The startOpen at the end is
     * paired with the stopOpen in removed.
     */
    private SoulHearthMenu(int containerId, Inventory playerInventory, Container hearth, ContainerData data,
            ContainerLevelAccess access, @Nullable SoulHearthBlockEntity blockEntity) {
        super(MegaCompanionsContent.SOUL_HEARTH_MENU.get(), containerId);
        // Fails fast if the container has fewer than four slots or the data holds fewer than
        // DATA_COUNT values.
        checkContainerSize(hearth, BLOCK_SLOT_COUNT);
        checkContainerDataCount(data, SoulHearthBlockEntity.DATA_COUNT);
        this.hearth = hearth;
        this.data = data;
        this.access = access;
        this.blockEntity = blockEntity;
        this.menuPlayer = playerInventory.player;

        this.addSlot(new HearthSealSlot(hearth, 0, 18, 42));
        this.addSlot(new HearthSealSlot(hearth, 1, 18, 98));
        // Upgrade slots use container indices 2 and 3, are tied to seal sockets 0 and 1, and sit
        // beside them at the same heights.
        this.addSlot(new HearthUpgradeSlot(hearth, 2, 0, 42, 42));
        this.addSlot(new HearthUpgradeSlot(hearth, 3, 1, 42, 98));
        this.addPlayerInventory(playerInventory, 44, 151);
        this.addDataSlots(data);
        hearth.startOpen(playerInventory.player);
    }

    /**
     * Reads the hearth position from the buffer and looks up the block entity in the player's
     * level. The data starts blank and is filled by the server through the data slots; with no
     * hearth present, an empty four-slot container keeps the slot layout matching.
     */
    public static SoulHearthMenu fromNetwork(int containerId, Inventory playerInventory,
            RegistryFriendlyByteBuf buffer) {
        BlockPos pos = buffer.readBlockPos();
        BlockEntity blockEntity = playerInventory.player.level().getBlockEntity(pos);
        SoulHearthBlockEntity hearth = blockEntity instanceof SoulHearthBlockEntity value ? value : null;
        Container container = hearth == null ? new SimpleContainer(BLOCK_SLOT_COUNT) : hearth;
        return new SoulHearthMenu(containerId, playerInventory, container, new SimpleContainerData(SoulHearthBlockEntity.DATA_COUNT),
                ContainerLevelAccess.create(playerInventory.player.level(), pos), hearth);
    }

    /**
     * Reads the seal in socket 0 or 1 from the menu's own slots, so it also works on the client;
     * any other socket gives null.
     */
    @Nullable
    public CompanionDefinition definitionAt(int socket) {
        return socket >= 0 && socket < 2
                ? CompanionRegistry.findBySeal(getSlot(socket).getItem()) : null;
    }

    public int upgradeTierAt(int socket) {
        return socket >= 0 && socket < 2
                ? CompanionUpgradeItem.tier(getSlot(SoulHearthBlockEntity.upgradeSlotFor(socket)).getItem()) : 0;
    }

    /**
     * Socket 0 reads data index 0 and every other socket reads index 4; the accessors below use
     * the same offsets, e.g. socket 1's total cargo is index 3 + 4 = 7.
     */
    public boolean isActive(int socket) {
        return data.get(socket == 0 ? 0 : 4) != 0;
    }

    public int recoverySeconds(int socket) {
        return data.get(socket == 0 ? 1 : 5);
    }

    public int occupiedCargoSlots(int socket) {
        return data.get(socket == 0 ? 2 : 6);
    }

    public int totalCargoSlots(int socket) {
        return data.get(socket == 0 ? 3 : 7);
    }

    /**
     * Button ids 0 and 1 name a socket. Only a server player who can still use the menu and
     * controls the hearth may toggle it, and only for a field-deployable seal; the current upgrade
     * tier is passed along, and broadcastChanges pushes the new state out at once.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (!(player instanceof ServerPlayer serverPlayer) || blockEntity == null
                || id < 0 || id >= 2 || !stillValid(player)
                || !blockEntity.canControl(player)) {
            return false;
        }
        CompanionDefinition definition = blockEntity.definitionAt(id);
        if (definition == null || !definition.fieldDeployable()) return false;
        CompanionService.toggleInstalledAtHearth(serverPlayer, definition, blockEntity.upgradeTierAt(id));
        broadcastChanges();
        return true;
    }

    /**
     * Shift-click handler: returning EMPTY tells the caller that nothing moved and ends its repeat
     * loop, while returning the copy of the original stack lets it try again.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack source = slot.getItem();
        ItemStack original = source.copy();

        // Hearth slot to player: honours the slot's pickup rules and, with reverse set, fills from
        // the hotbar end backwards.
        if (index < BLOCK_SLOT_COUNT) {
            if (!slot.mayPickup(player)
                    || !moveItemStackTo(source, PLAYER_INVENTORY_START, HOTBAR_END, true))
                return ItemStack.EMPTY;
        } else {
            // Player slot to hearth: a deployable seal goes to socket 0 if its companion slot is
            // COMBAT and to socket 1 otherwise; any item with an upgrade tier above 0 goes to the
            // first free upgrade slot whose socket holds a seal; anything else stays put.
            CompanionDefinition definition = CompanionRegistry.findBySeal(source);
            int target;
            if (definition != null && definition.fieldDeployable()) {
                target = definition.slot() == CompanionSlot.COMBAT ? 0 : 1;
            } else if (CompanionUpgradeItem.tier(source) > 0) {
                target = firstEmptyUpgradeSlot();
            } else {
                return ItemStack.EMPTY;
            }
            // An occupied target is refused rather than merged into. The hearth is claimed for the
            // menu's player before the move.
            if (target < 0 || getSlot(target).hasItem()) return ItemStack.EMPTY;
            if (blockEntity != null) blockEntity.claim(menuPlayer);
            if (!moveItemStackTo(source, target, target + 1, false)) return ItemStack.EMPTY;
        }

        // An emptied source slot is cleared through setByPlayer so that hearth slots run their
        // claim and sync hooks; a partial move only marks the slot changed.
        if (source.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // An unchanged count means nothing moved, e.g. the inventory was full, so EMPTY stops the
        // loop.
        if (source.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, source);
        return original;
    }

    /**
     * On top of the vanilla distance and block checks, the server also requires control of the
     * hearth, so the menu closes once control is lost; the client skips that test.
     */
    @Override
    public boolean stillValid(Player player) {
        if (!stillValid(access, player, MegaCompanionsContent.SOUL_HEARTH.get())) return false;
        return blockEntity == null || player.level().isClientSide() || blockEntity.canControl(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        hearth.stopOpen(player);
    }

    /**
     * The main inventory uses inventory indices 9 to 35 in three rows of 18-pixel cells, and the
     * hotbar uses 0 to 8 placed 58 pixels below the top row; e.g. row 1, column 2 is index 2 + 9 +
     * 9 = 20 at (left + 36, top + 18).
     */
    private void addPlayerInventory(Inventory inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, left + column * 18, top + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, left + column * 18, top + 58));
        }
    }

    /**
     * Seal socket slot whose container index equals its socket number.
     */
    private final class HearthSealSlot extends Slot {
        private final int socket;

        private HearthSealSlot(Container container, int socket, int x, int y) {
            super(container, socket, x, y);
            this.socket = socket;
        }

        /**
         * Requires control, a deployable seal and the matching socket: socket 0 takes only COMBAT
         * seals and socket 1 only the rest, e.g. a COMBAT seal offered to socket 1 gives false ==
         * true and is refused.
         */
        @Override
        public boolean mayPlace(ItemStack stack) {
            if (blockEntity != null && !blockEntity.canControl(menuPlayer)) return false;
            CompanionDefinition definition = CompanionRegistry.findBySeal(stack);
            return definition != null && definition.fieldDeployable()
                    && (socket == 0) == (definition.slot() == CompanionSlot.COMBAT);
        }

        /**
         * A seal stays locked while its companion is active or while an upgrade sits in the paired
         * slot, so the upgrade has to come out first.
         */
        @Override
        public boolean mayPickup(Player player) {
            return (blockEntity == null || blockEntity.canControl(player)) && !SoulHearthMenu.this.isActive(socket)
                    && !getSlot(SoulHearthBlockEntity.upgradeSlotFor(socket)).hasItem();
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        /**
         * Claims the hearth before storing, so any change a player makes sets ownership.
         */
        @Override
        public void setByPlayer(ItemStack newStack, ItemStack oldStack) {
            if (blockEntity != null) blockEntity.claim(menuPlayer);
            super.setByPlayer(newStack, oldStack);
        }
    }

    /**
     * Upgrade slot; sealSocket is the seal socket it belongs to.
     */
    private final class HearthUpgradeSlot extends Slot {
        private final int sealSocket;

        private HearthUpgradeSlot(Container container, int slot, int sealSocket, int x, int y) {
            super(container, slot, x, y);
            this.sealSocket = sealSocket;
        }

        /**
         * An upgrade fits only once a seal fills the paired socket, and only items with a tier
         * above 0 qualify.
         */
        @Override
        public boolean mayPlace(ItemStack stack) {
            return (blockEntity == null || blockEntity.canControl(menuPlayer))
                    && definitionAt(sealSocket) != null && CompanionUpgradeItem.tier(stack) > 0;
        }

        /**
         * On the server, removal also needs canUseInventoryTier at tier 0 for the socket's
         * companion; clients, and sockets without a seal, skip that test.
         */
        @Override
        public boolean mayPickup(Player player) {
            CompanionDefinition definition = definitionAt(sealSocket);
            return (blockEntity == null || blockEntity.canControl(player))
                    && (definition == null || !(player instanceof ServerPlayer serverPlayer)
                    || CompanionService.canUseInventoryTier(serverPlayer, definition, 0));
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        /**
         * The sync runs after super stores the stack, so that upgradeTierAt reads the newly placed
         * item.
         */
        @Override
        public void setByPlayer(ItemStack newStack, ItemStack oldStack) {
            if (blockEntity != null) blockEntity.claim(menuPlayer);
            super.setByPlayer(newStack, oldStack);
            if (blockEntity != null && menuPlayer instanceof ServerPlayer serverPlayer) {
                CompanionDefinition definition = blockEntity.definitionAt(sealSocket);
                if (definition != null) {
                    CompanionService.synchronizeInstalledUpgrade(serverPlayer, definition,
                            blockEntity.upgradeTierAt(sealSocket));
                }
            }
        }
    }

    /**
     * Tries socket 0 first and returns that socket's upgrade slot index, or -1 when no socket with
     * a seal has a free upgrade slot.
     */
    private int firstEmptyUpgradeSlot() {
        for (int socket = 0; socket < 2; socket++) {
            int upgradeSlot = SoulHearthBlockEntity.upgradeSlotFor(socket);
            if (definitionAt(socket) != null && !getSlot(upgradeSlot).hasItem()) {
                return upgradeSlot;
            }
        }
        return -1;
    }
}
