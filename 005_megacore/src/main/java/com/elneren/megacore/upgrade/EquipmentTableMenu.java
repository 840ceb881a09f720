/*
 * Server-authoritative menu for the equipment table: a weapon slot, a material slot and the player
 * inventory, plus eight synced integers describing the table state. Every broadcastChanges first
 * refreshes that state, converting scrolls and stones to whetstones and recomputing odds, sockets
 * and an error code that indexes ERRORS, and then advances any running sharpen timer. Client
 * buttons arrive through act together with the revision the client saw, and stale revisions are
 * dropped. Tab switches, rune installs and extractions run at once, while a sharpen starts a
 * 30-tick SharpeningProcess that calls perform only if the inputs stay unchanged.
 */
package com.elneren.megacore.upgrade;

import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.enhancement.EnhancementItems;
import com.elneren.megacore.enhancement.EnhancementRules;
import com.elneren.megacore.enhancement.EnhancementService;
import com.elneren.megacore.enhancement.EnhancementStoneItem;
import com.elneren.megacore.loot.RpgWeaponData;
import com.elneren.megacore.loot.RpgWeaponService;
import com.elneren.megacore.loot.RuneRules;
import com.elneren.megacore.loot.WeaponLevelScrollItem;
import com.elneren.megacore.loot.WeaponProgressService;
import com.elneren.megacore.loot.WeaponRuneItem;
import com.elneren.megacore.quest.CampaignPowerService;
import com.elneren.megacore.quest.CampaignUpgradeRecoveryService;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;

public final class EquipmentTableMenu extends AbstractContainerMenu {
    /**
     * These action and tab codes are shared with act: 0 and 1 select a tab, 3 applies, and 4 to 7
     * extract rune sockets 0 to 3.
     */
    public static final int SHARPEN = 0;
    public static final int RUNES = 1;
    public static final int APPLY = 3;
    public static final int EXTRACT_FIRST = 4;

    /**
     * Indexed by the error code that preview stores in data slot 4; index 0 means the current
     * action can proceed.
     */
    public static final String[] ERRORS = {
            "ready", "weapon", "material", "maximum", "sockets_full",
            "chapter", "scroll", "recovery", "inventory_full", "class", "armor_recovery"
    };

    /**
     * Slot 0 holds the item being upgraded and slot 1 the stone or rune; removed hands both back
     * to the player.
     */
    private final SimpleContainer input = new SimpleContainer(2);
    // 0 tab, 1 revision, 2 chance, 3 failure level, 4 error, 5 result, 6 active sockets, 7 process remaining
    private final ContainerData state = new SimpleContainerData(8);
    private final Player owner;
    private final BlockPos pos;
    /**
     * Copies of the inputs as last seen by refresh. They are compared with matches, so any change
     * in count or components bumps the revision.
     */
    private ItemStack observedWeapon = ItemStack.EMPTY;
    private ItemStack observedMaterial = ItemStack.EMPTY;
    /**
     * True only while perform runs. authorizes checks it, and refresh keeps the result code while
     * it is set.
     */
    private boolean transacting;
    private boolean closed;
    private final SharpeningProcess sharpening = new SharpeningProcess();
    /**
     * Snapshots taken when a sharpen starts; updateProcess cancels the timer if either slot no
     * longer matches them.
     */
    private ItemStack pendingWeapon = ItemStack.EMPTY;
    private ItemStack pendingMaterial = ItemStack.EMPTY;

    /**
     * Client-side factory for the menu type; it reads the block position the block wrote when
     * opening the menu.
     */
    public static EquipmentTableMenu fromNetwork(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        return new EquipmentTableMenu(id, inventory, buffer.readBlockPos());
    }

    public EquipmentTableMenu(int id, Inventory inventory, BlockPos pos) {
        super(EquipmentTableContent.MENU.get(), id);
        owner = inventory.player;
        this.pos = pos.immutable();
        // Both input slots refuse changes while a sharpen counts down, so the snapshotted stacks
        // cannot be swapped mid-process; the weapon slot holds a single item.
        addSlot(new Slot(input, 0, 68, 65) {
            @Override public boolean mayPlace(ItemStack stack) {
                return !processing() && (EnhancementService.isEnhanceable(stack)
                        || RpgWeaponService.isDevelopingWeapon(stack));
            }
            @Override public int getMaxStackSize() { return 1; }
            @Override public boolean mayPickup(Player player) { return !processing(); }
        });
        addSlot(new Slot(input, 1, 132, 65) {
            @Override public boolean mayPlace(ItemStack stack) {
                return !processing() && isMaterial(stack);
            }
            @Override public boolean mayPickup(Player player) { return !processing(); }
        });
        // Menu slots 2 to 28 map to inventory slots 9 to 35, and menu slots 29 to 37 map to hotbar
        // slots 0 to 8; quickMoveStack relies on this order.
        for (int row = 0; row < 3; row++) for (int column = 0; column < 9; column++)
            addSlot(new Slot(inventory, column + row * 9 + 9, 73 + column * 18, 148 + row * 18));
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 73 + column * 18, 206));
        addDataSlots(state);
    }

    public static boolean isMaterial(ItemStack stack) {
        return stack.getItem() instanceof EnhancementStoneItem || stack.getItem() instanceof WeaponRuneItem;
    }

    public ItemStack weapon() { return input.getItem(0); }
    public ItemStack material() { return input.getItem(1); }
    public int tab() { return state.get(0); }
    public int revision() { return state.get(1); }
    public int chance() { return state.get(2); }
    public int failureLevel() { return state.get(3); }
    public int error() { return state.get(4); }
    public int result() { return state.get(5); }
    public int activeSockets() { return state.get(6); }
    public int processRemaining() { return state.get(7); }
    public boolean processing() { return processRemaining() > 0; }

    // Revision counter wraps within 15 bits
    private void advance() { state.set(1, revision() + 1 & 0x7FFF); }

    /**
     * Lets item code confirm it was invoked by this table's own transaction. The player must have
     * this menu open and be inside perform, and the given stacks must be the very objects in the
     * slots, compared by reference rather than by contents.
     */
    public static boolean authorizes(ServerPlayer player, ItemStack material, ItemStack target) {
        return player.containerMenu instanceof EquipmentTableMenu table
                        && table.transacting && table.owner == player
                        && table.material() == material && table.weapon() == target && table.stillValid(player);
    }

    @Override
    public boolean stillValid(Player player) {
        // Also applies vanilla's reach-distance check and confirms that the block at pos is still
        // an equipment table.
        return player == owner && stillValid(ContainerLevelAccess.create(player.level(), pos), player, EquipmentTableContent.TABLE.get());
    }

    /**
     * Runs on every broadcast, so its conversions and previews follow slot changes without needing
     * a slot listener.
     */
    private void refresh() {
        if (!(owner instanceof ServerPlayer player)) return;
        if (hasClass(player)) WeaponProgressService.bindWeapon(player, weapon());
        if (material().getItem() instanceof WeaponLevelScrollItem)
            input.setItem(1, WeaponLevelScrollItem.toWhetstone(material(), player));
        // Any enhancement stone other than a whetstone is replaced in place; transmuteCopy keeps
        // the count, so 5 stones become 5 whetstones.
        if (material().getItem() instanceof EnhancementStoneItem
                && !material().is(EnhancementItems.WHETSTONE.get())) input.setItem(1,
                material().transmuteCopy(EnhancementItems.WHETSTONE.get(), material().getCount()));
        int previousError = error(), previousChance = chance(), previousSlots = activeSockets();
        // Chance and failure level are cleared first because preview writes them only on the paths
        // that reach them.
        state.set(2, 0);
        state.set(3, 0);
        state.set(6, RpgWeaponService.isDevelopingWeapon(weapon())
                ? CampaignPowerService.effectiveRuneSlots(player, weapon()) : 0);
        state.set(4, preview(player));
        // A change to the inputs, or to the derived error, chance or socket count, invalidates
        // what the client displayed. The result is cleared and the revision bumped, so act rejects
        // any click built on the old view.
        if (!ItemStack.matches(observedWeapon, weapon())
                || !ItemStack.matches(observedMaterial, material())
                || previousError != error() || previousChance != chance()
                || previousSlots != activeSockets()) {
            // During perform the inputs change at the same moment the result is written; skipping
            // the reset keeps that result visible.
            if (!transacting) state.set(5, 0);
            observedWeapon = weapon().copy();
            observedMaterial = material().copy();
            advance();
        }
    }

    private static boolean hasClass(ServerPlayer player) {
        return ClassService.getPlayerClass(player).isSelectable();
    }

    /**
     * Returns an ERRORS index after checks in a fixed order, so a player without a class always
     * sees 9, even with an empty weapon slot.
     */
    private int preview(ServerPlayer player) {
        if (!hasClass(player)) return 9;
        if (weapon().isEmpty()) return 1;
        if (tab() == SHARPEN) {
            if (!EnhancementService.isEnhanceable(weapon())) return 1;
            int level = EnhancementService.getLevel(weapon());
            if (level >= 20) return 3;
            // Chance and failure level are set before the material check, so the odds show before
            // a stone is placed.
            state.set(2, EnhancementRules.chancePercent(level));
            state.set(3, EnhancementRules.failureLevel(level, false));
            if (!(material().getItem() instanceof EnhancementStoneItem)) return 2;
            if (EnhancementService.isArmor(weapon()) && CampaignUpgradeRecoveryService.isBound(material())) return 10;
            if (CampaignUpgradeRecoveryService.enhancementUseError(player, material(), level) != null) return 7;
            return 0;
        }
        if (!RpgWeaponService.isDevelopingWeapon(weapon())) return 1;
        var data = RpgWeaponService.ensureInitialized(weapon());
        if (tab() == RUNES) {
            state.set(2, 100);
            // Sockets are full when the installed runes reach the unlocked count; for example, 2
            // runes with 2 active sockets returns 4, and with 0 active sockets every weapon counts
            // as full.
            if (data.affixes().size() >= activeSockets()) return 4;
            return material().getItem() instanceof WeaponRuneItem ? 0 : 2;
        }
        return 2;
    }

    /**
     * Entry point for client button presses. Action 2 and anything outside 0 to 7 are ignored.
     */
    public void act(ServerPlayer player, int expectedRevision, int action) {
        if (closed || player != owner || player.containerMenu != this || !stillValid(player)
                || action < 0 || action > 7 || action == 2) return;
        // While a sharpen runs, every action only resends state. Otherwise refresh runs first so
        // the revision reflects the current slots before it is compared.
        if (processing()) {
            broadcastChanges();
            return;
        } else refresh();
        // A mismatch means the client acted on an outdated view; resending the state lets it retry
        // with the new revision.
        if (revision() != expectedRevision) {
            broadcastChanges();
            return;
        }
        // Bumping the revision now makes a repeat of the same packet fail the revision check.
        advance();
        if (action <= 1) {
            state.set(0, action);
            state.set(5, 0);
            broadcastChanges();
            return;
        }
        if (!hasClass(player)) return;
        // Sharpening is deferred: copies of both inputs are kept and the timer started, and
        // updateProcess later runs perform if nothing changed. Rune actions fall through to
        // perform at once.
        if (action == APPLY && tab() == SHARPEN && error() == 0) {
            pendingWeapon = weapon().copy();
            pendingMaterial = material().copy();
            sharpening.start(player.level().getGameTime());
            state.set(7, SharpeningProcess.DURATION_TICKS);
            state.set(5, 0);
            broadcastChanges();
            return;
        }
        perform(player, action);
    }

    /**
     * Sets transacting so that authorizes accepts the stacks passed to applyTo. The casts depend
     * on preview: error 0 on the sharpen tab means the material is an EnhancementStoneItem, and on
     * the runes tab a WeaponRuneItem.
     */
    private void perform(ServerPlayer player, int action) {
        transacting = true;
        try {
        if (action >= EXTRACT_FIRST) {
            if (tab() == RUNES) extract(player, action - EXTRACT_FIRST);
        } else if (error() == 0) {
            int before = EnhancementService.getLevel(weapon());
            boolean attempted = switch (tab()) {
                case SHARPEN -> ((EnhancementStoneItem) material().getItem())
                        .applyTo(player, material(), weapon());
                case RUNES -> ((WeaponRuneItem) material().getItem())
                        .applyTo(player, material(), weapon());
                default -> false;
            };
            if (attempted) {
                // A rune install counts as a success whenever applyTo reports an attempt. A
                // sharpen counts only if the level rose, so 7 to 8 gives result 1, while staying
                // at 7 or dropping gives result 2.
                boolean success = tab() == RUNES
                        || EnhancementService.getLevel(weapon()) > before;
                state.set(5, success ? 1 : 2);
                WeaponProgressService.synchronizeInventory(player);
                if (success) NeoForge.EVENT_BUS.post(new EquipmentUpgradeEvent(
                        player, tab() == SHARPEN
                        ? EquipmentUpgradeEvent.Kind.SHARPEN
                        : EquipmentUpgradeEvent.Kind.RUNE_INSTALL));
            }
        }
        } finally {
            // The nested finally clears transacting even if the broadcast throws, so authorizes
            // stops passing once the transaction ends.
            try {
                input.setChanged();
                broadcastChanges();
            } finally { transacting = false; }
        }
    }

    private void extract(ServerPlayer player, int socket) {
        if (!RpgWeaponService.isDevelopingWeapon(weapon())) return;
        var data = RpgWeaponService.ensureInitialized(weapon());
        // socket is zero-based and must index an installed rune; out-of-range values do nothing.
        if (socket < 0 || socket >= data.affixes().size()) return;
        var returned = WeaponRuneItem.fromRoll(data.affixes().get(socket));
        // Only extract when the main inventory can take the returned rune
        boolean space = false;
        // Slots 0 to 35 are the hotbar and main inventory, so armor and offhand are not
        // considered. A slot qualifies if it is empty or holds the same rune with room left.
        for (int slot = 0; slot < 36; slot++) {
            var existing = player.getInventory().getItem(slot);
            if (existing.isEmpty() || ItemStack.isSameItemSameComponents(existing, returned)
                    && existing.getCount() < existing.getMaxStackSize()) {
                space = true;
                break;
            }
        }
        if (!space) {
            // Result 4 reports a blocked extraction, and the weapon is left untouched.
            state.set(5, 4);
            return;
        }
        // Only the affix list changes; item level, rarity and failure count are carried over.
        RpgWeaponService.setData(weapon(), new RpgWeaponData(
                data.itemLevel(), data.rarity(), RuneRules.extract(data.affixes(), socket),
                data.levelFailures()));
        WeaponProgressService.capture(player, weapon());
        player.getInventory().add(returned);
        WeaponProgressService.synchronizeInventory(player);
        state.set(5, 3);
        NeoForge.EVENT_BUS.post(new EquipmentUpgradeEvent(
                player, EquipmentUpgradeEvent.Kind.RUNE_EXTRACT));
    }

    /**
     * Called from every broadcast. The timer is cancelled if the menu closed, the player died or
     * left, the tab or error changed, or either input differs from its snapshot.
     */
    private void updateProcess() {
        if (!(owner instanceof ServerPlayer player) || !sharpening.running()) return;
        long now = player.level().getGameTime();
        boolean valid = !closed && player.isAlive()
                && player.containerMenu == this && stillValid(player) && tab() == SHARPEN
                && error() == 0 && ItemStack.matches(pendingWeapon, weapon())
                && ItemStack.matches(pendingMaterial, material());
        // Held at 1 or more while running, so processing() stays true until the callback clears
        // it. The client sees the countdown, for example 30 at the start and 18 twelve ticks
        // later.
        state.set(7, Math.max(1, sharpening.remaining(now)));
        // update stops the timer before running this callback, so the broadcast inside perform
        // finds it idle and does not re-enter.
        sharpening.update(now, valid, () -> {
            state.set(7, 0);
            advance();
            perform(player, APPLY);
        });
        if (!sharpening.running()) {
            // A cancelled sharpen resets the countdown and result and bumps the revision; a
            // completed one already cleared the countdown inside the callback.
            if (!valid) {
                state.set(7, 0);
                state.set(5, 0);
                advance();
            }
            // The snapshots are released whether the attempt ran or was cancelled.
            pendingWeapon = ItemStack.EMPTY;
            pendingMaterial = ItemStack.EMPTY;
        }
    }

    /**
     * refresh runs before the timer check so updateProcess compares against the current error and
     * slots, and both run before vanilla sends the changes.
     */
    @Override public void broadcastChanges() {
        refresh();
        updateProcess();
        super.broadcastChanges();
    }

    @Override public void clicked(int slotId, int button, ClickType type, Player player) {
        // Slot clicks are dropped while the menu is closed or a sharpen is running, in addition to
        // the slot-level guards.
        if (!closed && !processing()) super.clicked(slotId, button, type, player);
    }

    /**
     * Closing cancels any pending sharpen without an attempt and, on the server, returns both
     * input stacks to the player.
     */
    @Override public void removed(Player player) {
        closed = true;
        sharpening.cancel();
        state.set(7, 0);
        pendingWeapon = ItemStack.EMPTY;
        pendingMaterial = ItemStack.EMPTY;
        super.removed(player);
        if (!player.level().isClientSide) clearContainer(player, input);
    }

    /**
     * Routes shift-clicks. Table slots go to the inventory, filling from the hotbar end first.
     * Materials go to the material slot, and other items go to the weapon slot only if it accepts
     * them. Returns a copy of the original stack, or EMPTY when nothing moved.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (closed || processing() || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), copy = stack.copy();
        if (index < 2) {
            if (!moveItemStackTo(stack, 2, slots.size(), true)) return ItemStack.EMPTY;
        } else if (isMaterial(stack)) {
            if (!moveItemStackTo(stack, 1, 2, false)) return ItemStack.EMPTY;
        } else if (!slots.get(0).mayPlace(stack) || !moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, stack);
        return copy;
    }
}
