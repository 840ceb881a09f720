/*
 * Runs the incubator screen on both sides: menu slot 0 holds one egg, slots 1 to 36 mirror the
 * player's inventory, and five synced data values drive the progress, heat, ready and countdown
 * readouts. On the server the menu wraps the real block entity. On the client, fromNetwork
 * rebuilds the menu from a block position and falls back to a blank one-slot container when no
 * incubator is found there. Inserting an egg by click or shift-click claims the incubator through
 * the block entity, and the server-side validity check also requires the player to be allowed to
 * control it.
 */
package com.elneren.megadragons.content;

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

/** Incubator menu with a single egg slot above the player inventory. */
public final class DragonIncubatorMenu extends AbstractContainerMenu {
    /**
     * Menu slot indices: 0 is the egg, 1 to 27 the main inventory, and 28 to 36 the hotbar;
     * HOTBAR_END is exclusive.
     */
    private static final int BLOCK_SLOT_COUNT = 1;
    private static final int PLAYER_INVENTORY_START = 1;
    private static final int PLAYER_INVENTORY_END = 28;
    private static final int HOTBAR_END = 37;
    private final Container incubator;
    private final ContainerData data;
    private final ContainerLevelAccess access;
    @Nullable
    private final DragonIncubatorBlockEntity blockEntity;
    /**
     * Kept because EggSlot's mayPlace and setByPlayer receive no player argument.
     */
    private final Player menuPlayer;

    public DragonIncubatorMenu(int containerId, Inventory inventory, DragonIncubatorBlockEntity incubator,
                               ContainerData data) {
        // The block entity serves as both the slot container and the ownership authority.
        this(containerId, inventory, incubator, data,
            ContainerLevelAccess.create(incubator.getLevel(), incubator.getBlockPos()), incubator);
    }

    private DragonIncubatorMenu(int containerId, Inventory inventory, Container incubator, ContainerData data,
                                ContainerLevelAccess access, @Nullable DragonIncubatorBlockEntity blockEntity) {
        super(MegaDragonContent.DRAGON_INCUBATOR_MENU.get(), containerId);
        // Fails fast if the container or data has fewer entries than the layout needs.
        checkContainerSize(incubator, BLOCK_SLOT_COUNT);
        checkContainerDataCount(data, DragonIncubatorBlockEntity.DATA_COUNT);
        this.incubator = incubator;
        this.data = data;
        this.access = access;
        this.blockEntity = blockEntity;
        this.menuPlayer = inventory.player;
        // Adding the egg slot first fixes it at index 0, which quickMoveStack relies on.
        addSlot(new EggSlot(incubator, 0, 27, 47));
        addPlayerInventory(inventory, 40, 111);
        // On the client these are blank SimpleContainerData values until the server syncs the real
        // ones.
        addDataSlots(data);
        // Paired with stopOpen in removed so the container sees a balanced open/close count.
        incubator.startOpen(inventory.player);
    }

    public static DragonIncubatorMenu fromNetwork(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        BlockPos pos = buffer.readBlockPos();
        BlockEntity candidate = inventory.player.level().getBlockEntity(pos);
        // Any other block entity, or none, leaves incubator null, so the menu still gets a
        // one-slot container and keeps the same slot layout as the server.
        DragonIncubatorBlockEntity incubator = candidate instanceof DragonIncubatorBlockEntity value ? value : null;
        return new DragonIncubatorMenu(containerId, inventory, incubator == null
            ? new SimpleContainer(BLOCK_SLOT_COUNT) : incubator,
            new SimpleContainerData(DragonIncubatorBlockEntity.DATA_COUNT),
            ContainerLevelAccess.create(inventory.player.level(), pos), incubator);
    }

    /** Incubation progress, 0-100. */
    public int progressPercent() { return Math.clamp(data.get(0) * 100 / Math.max(1, data.get(1)), 0, 100); }

    /**
     * Clamped to the tiers 0 to 2 even if the synced value is out of range.
     */
    public int heatTier() { return Math.clamp(data.get(2), 0, 2); }

    public boolean ready() { return data.get(3) != 0; }

    public int remainingSeconds() { return Math.max(0, data.get(4)); }

    /** Button 0 hatches the egg. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Because of short-circuit order, hatch runs only for button 0, on the server, with a
        // resolved block entity the player may still use; the client always gets false.
        return id == 0 && player instanceof ServerPlayer serverPlayer
            && blockEntity != null && stillValid(player) && blockEntity.hatch(serverPlayer);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack source = slot.getItem();
        ItemStack original = source.copy();
        // Shift-clicking the egg slot sends the egg into the player inventory, filling from the
        // hotbar end backward, but only if this player may take it.
        if (index < BLOCK_SLOT_COUNT) {
            if (!slot.mayPickup(player) || !moveItemStackTo(source, PLAYER_INVENTORY_START, HOTBAR_END, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // A client-side player is never a ServerPlayer, so insertion by shift-click happens
            // only on the server, and only once canInsert and claim both succeed.
            if (!(player instanceof ServerPlayer serverPlayer) || blockEntity == null
                || !blockEntity.canInsert(serverPlayer, source) || !blockEntity.claim(serverPlayer)) {
                return ItemStack.EMPTY;
            }
            // Creative players' unowned eggs are bound to them before the move, so the copy stored
            // in the incubator already carries an owner.
            if (BoundDragonEggItem.owner(source) == null && player.getAbilities().instabuild) {
                BoundDragonEggItem.bind(source, player.getUUID(), 0L);
            }
            // Targets only slot 0, whose size cap of one means at most a single egg leaves the
            // source stack.
            if (!moveItemStackTo(source, 0, BLOCK_SLOT_COUNT, false)) return ItemStack.EMPTY;
        }
        if (source.isEmpty()) {
            // For the egg slot this goes through EggSlot.setByPlayer with an empty stack, which
            // still claims but skips onEggInserted.
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // An unchanged count means nothing moved; returning EMPTY reports that no transfer
        // happened.
        if (source.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, source);
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // The vanilla check covers block type and reach; the owner check runs only on the server,
        // and a null block entity skips it.
        return stillValid(access, player, MegaDragonContent.DRAGON_INCUBATOR.get())
            && (blockEntity == null || player.level().isClientSide() || blockEntity.canControl(player));
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        incubator.stopOpen(player);
    }

    private void addPlayerInventory(Inventory inventory, int left, int top) {
        // Inventory indices 9 to 35 form the three main rows; for example, row 1, column 2 is
        // index 20, drawn at x 76, y 129.
        for (int row = 0; row < 3; row++) for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column + row * 9 + 9, left + column * 18, top + row * 18));
        }
        // The hotbar uses inventory indices 0 to 8, placed 58 pixels below the top, which leaves a
        // 4-pixel gap after the three 18-pixel rows.
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, left + column * 18, top + 58));
    }

    private final class EggSlot extends Slot {
        private EggSlot(Container container, int slot, int x, int y) { super(container, slot, x, y); }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // With a resolved block entity, placement requires a server-side player, so the client
            // never predicts it; in the client fallback, any bound egg is accepted.
            return blockEntity == null ? BoundDragonEggItem.isBoundEgg(stack)
                : menuPlayer instanceof ServerPlayer serverPlayer && blockEntity.canInsert(serverPlayer, stack);
        }
        @Override
        public boolean mayPickup(Player player) { return blockEntity == null || blockEntity.canControl(player); }
        /**
         * Caps the egg slot at one item, whatever the stack's own limit.
         */
        @Override
        public int getMaxStackSize() { return 1; }

        /**
         * Binds an unowned egg placed by a creative player and claims the incubator before the stack is set,
         * then notifies the block entity once a non-empty egg has been inserted.
         */
        @Override
        public void setByPlayer(ItemStack newStack, ItemStack oldStack) {
            // Binding and claiming happen before super.setByPlayer so that the stack is owned and
            // the incubator claimed by the time the slot holds it.
            if (blockEntity != null && menuPlayer instanceof ServerPlayer serverPlayer) {
                if (!newStack.isEmpty() && BoundDragonEggItem.owner(newStack) == null
                    && menuPlayer.getAbilities().instabuild) {
                    BoundDragonEggItem.bind(newStack, menuPlayer.getUUID(), 0L);
                }
                blockEntity.claim(serverPlayer);
            }
            super.setByPlayer(newStack, oldStack);
            // Runs after the stack is stored, and never for removals, which pass an empty stack.
            if (blockEntity != null && menuPlayer instanceof ServerPlayer serverPlayer && !newStack.isEmpty()) {
                blockEntity.onEggInserted(serverPlayer);
            }
        }
    }
}
