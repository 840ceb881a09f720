/*
 * Backs the screen of a soul workpost block: two block slots (a worker seal at index 0, an upgrade
 * at index 1), then the player's 27 main and 9 hotbar slots, plus the block entity's synced data
 * values. The server builds it straight from the block entity; the client rebuilds it from a block
 * position sent over the network. Slot rules, shift-click routing and the take-seal button all ask
 * the block entity for permission when one is present, and placing items claims the block entity
 * for the player who opened the menu.
 */
package com.elneren.megacompanions.content;

import com.elneren.megacompanions.api.CompanionDefinition;
import com.elneren.megacompanions.api.CompanionRegistry;
import com.elneren.megacompanions.api.CompanionWorkKind;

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
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class SoulWorkpostMenu extends AbstractContainerMenu {
    public static final int BLOCK_SLOT_COUNT = 2;
    /**
     * Menu slot layout: 0–1 block slots, 2–28 main inventory, 29–37 hotbar; HOTBAR_END (38) is
     * exclusive.
     */
    private static final int PLAYER_INVENTORY_START = BLOCK_SLOT_COUNT;
    private static final int PLAYER_INVENTORY_END = PLAYER_INVENTORY_START + 27;
    private static final int HOTBAR_END = PLAYER_INVENTORY_END + 9;
    /**
     * Indexed by synced data value 0, so the order must match the indices the block entity writes;
     * there are 23 keys, valid indices 0–22.
     */
    private static final String[] ACTIVITY_KEYS = {
        "unassigned", "starting", "moving", "working", "completed", "no_storage",
        "no_path", "no_seeds", "no_garden_target", "waiting_growth", "no_furnace",
        "no_forge_task", "storage_full", "mob_griefing", "no_gather_target",
        "no_quarry", "foreign_quarry", "quarry_full",
        "no_farm", "foreign_farm", "farm_full", "structure_incomplete", "quarry_mode_locked"
    };

    private final Container workpost;
    private final ContainerData data;
    private final ContainerLevelAccess access;
    /**
     * Null on the client when no workpost block entity is found at the sent position; every
     * permission check then treats the player as allowed.
     */
    @Nullable private final SoulWorkpostBlockEntity blockEntity;
    private final Player menuPlayer;

    /**
     * Server-side constructor: the block entity serves as both the slot container and the
     * permission owner, and level access is anchored at its position for range checks.
     */
    public SoulWorkpostMenu(int containerId, Inventory inventory,
                            SoulWorkpostBlockEntity workpost, ContainerData data) {
        this(
            containerId, inventory, workpost, data,
            ContainerLevelAccess.create(workpost.getLevel(), workpost.getBlockPos()),
            workpost
        );
    }

    private SoulWorkpostMenu(int containerId, Inventory inventory, Container workpost,
                             ContainerData data, ContainerLevelAccess access,
                             @Nullable SoulWorkpostBlockEntity blockEntity) {
        super(MegaCompanionsContent.SOUL_WORKPOST_MENU.get(), containerId);
        // Throws if the container has fewer than 2 slots or the data has fewer than DATA_COUNT
        // values.
        checkContainerSize(workpost, BLOCK_SLOT_COUNT);
        checkContainerDataCount(data, SoulWorkpostBlockEntity.DATA_COUNT);
        this.workpost = workpost;
        this.data = data;
        this.access = access;
        this.blockEntity = blockEntity;
        this.menuPlayer = inventory.player;

        // Slot order is fixed: installedDefinition and upgradeTier read slots 0 and 1 by index.
        addSlot(new WorkerSealSlot(workpost, 0, 18, 38));
        addSlot(new WorkerUpgradeSlot(workpost, 1, 42, 38));
        addPlayerInventory(inventory, 44, 103);
        addDataSlots(data);
        // Paired with stopOpen in removed.
        workpost.startOpen(inventory.player);
    }

    public static SoulWorkpostMenu fromNetwork(int containerId, Inventory inventory,
                                               RegistryFriendlyByteBuf buffer) {
        BlockPos pos = buffer.readBlockPos();
        BlockEntity candidate = inventory.player.level().getBlockEntity(pos);
        SoulWorkpostBlockEntity workpost = candidate instanceof SoulWorkpostBlockEntity value
            ? value : null;
        // A blank two-slot container keeps the slot layout identical to the server's even without
        // a block entity, so slot sync still lines up.
        Container container = workpost == null ? new SimpleContainer(BLOCK_SLOT_COUNT) : workpost;
        return new SoulWorkpostMenu(
            containerId, inventory, container, new SimpleContainerData(SoulWorkpostBlockEntity.DATA_COUNT),
            ContainerLevelAccess.create(inventory.player.level(), pos), workpost
        );
    }

    public CompanionDefinition installedDefinition() {
        return CompanionRegistry.findBySeal(getSlot(0).getItem());
    }

    public int upgradeTier() {
        return CompanionUpgradeItem.tier(getSlot(1).getItem());
    }

    public boolean hasUpgrade() {
        return upgradeTier() > 0;
    }

    public String activityKey() {
        // Out-of-range values fall back to "starting": for example −1 or 23 both yield "starting",
        // while 5 yields "no_storage".
        int index = data.get(0);
        return index >= 0 && index < ACTIVITY_KEYS.length ? ACTIVITY_KEYS[index] : "starting";
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Acts only on button 0, only on the server, and only for a player who may still use and
        // control this workpost.
        if (id != 0 || !(player instanceof ServerPlayer serverPlayer)
            || blockEntity == null || !stillValid(player) || !blockEntity.canControl(player)) {
            return false;
        }
        boolean taken = blockEntity.takeSealToPlayer(serverPlayer);
        // Pushes the slot change caused by removing the seal to the client right away.
        broadcastChanges();
        return taken;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack source = slot.getItem();
        ItemStack original = source.copy();
        // Items from block slots go to the player range 2–38, filled from the end so the hotbar is
        // tried first.
        if (index < BLOCK_SLOT_COUNT) {
            if (!moveItemStackTo(source, PLAYER_INVENTORY_START, HOTBAR_END, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            CompanionDefinition definition = CompanionRegistry.findBySeal(source);
            int target;
            if (isBaseWorker(definition)) {
                target = 0;
                // The canInstall check runs only server-side; on the client only the empty-slot
                // and worker-type checks apply.
                if (getSlot(target).hasItem()
                    || (blockEntity != null && player instanceof ServerPlayer serverPlayer
                        && !blockEntity.canInstall(serverPlayer, source))) {
                    return ItemStack.EMPTY;
                }
            } else if (CompanionUpgradeItem.tier(source) > 0
                && installedDefinition() != null
                && !hasUpgrade()) {
                target = 1;
            } else {
                return ItemStack.EMPTY;
            }
            if (blockEntity != null) blockEntity.claim(menuPlayer);
            // The target slot holds one item, so from a stack of 3 seals one moves and 2 stay; the
            // next shift-click pass then finds slot 0 occupied and returns empty.
            if (!moveItemStackTo(source, target, target + 1, false)) {
                return ItemStack.EMPTY;
            }
        }
        if (source.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // An unchanged count means nothing moved; returning empty stops the caller's repeat loop.
        if (source.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, source);
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // Fails once the block at the position is no longer a soul workpost or the player is out
        // of range.
        if (!stillValid(access, player, MegaCompanionsContent.SOUL_WORKPOST.get())) return false;
        // Control is rechecked only on the server, so losing control closes the menu there.
        return blockEntity == null || player.level().isClientSide() || blockEntity.canControl(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        workpost.stopOpen(player);
    }

    private void addPlayerInventory(Inventory inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main inventory uses container indices 9–35 in three 18-pixel rows; the hotbar
                // (indices 0–8) sits 58 pixels below the top, leaving a 4-pixel gap after the
                // 54-pixel grid.
                addSlot(new Slot(inventory, column + row * 9 + 9,
                    left + column * 18, top + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, left + column * 18, top + 58));
        }
    }

    /**
     * A base worker has a work kind other than NONE and is not field-deployable; a null definition
     * (not a seal) fails.
     */
    private static boolean isBaseWorker(CompanionDefinition definition) {
        return definition != null
            && definition.workKind() != CompanionWorkKind.NONE
            && !definition.fieldDeployable();
    }

    private final class WorkerSealSlot extends Slot {
        private WorkerSealSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            CompanionDefinition definition = CompanionRegistry.findBySeal(stack);
            if (!isBaseWorker(definition)) return false;
            // When the menu's player is not a server player, or there is no block entity, only the
            // worker-type rule applies.
            return !(menuPlayer instanceof ServerPlayer serverPlayer)
                || blockEntity == null || blockEntity.canInstall(serverPlayer, stack);
        }

        @Override
        public boolean mayPickup(Player player) {
            // The seal stays locked while slot 1 holds an upgrade, so the upgrade has to be
            // removed first.
            return (blockEntity == null || blockEntity.canControl(player)) && !hasUpgrade();
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public void setByPlayer(ItemStack newStack, ItemStack oldStack) {
            // Claims the block entity for the opening player before the stack is stored.
            if (blockEntity != null) blockEntity.claim(menuPlayer);
            super.setByPlayer(newStack, oldStack);
        }
    }

    private final class WorkerUpgradeSlot extends Slot {
        private WorkerUpgradeSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // An upgrade needs a seal already in slot 0 and a stack whose tier is above 0.
            return (blockEntity == null || blockEntity.canControl(menuPlayer))
                && installedDefinition() != null
                && CompanionUpgradeItem.tier(stack) > 0;
        }

        @Override
        public boolean mayPickup(Player player) {
            return blockEntity == null || blockEntity.canControl(player);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public void setByPlayer(ItemStack newStack, ItemStack oldStack) {
            if (blockEntity != null) blockEntity.claim(menuPlayer);
            super.setByPlayer(newStack, oldStack);
        }
    }
}
