// Stand-in for Minecraft's AbstractContainerMenu: slots, data slots, the carried stack and clicks.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    protected static void checkContainerSize(Container container, int minSize) {
        if (container.getContainerSize() < minSize) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + minSize);
        }
    }

    protected static void checkContainerDataCount(ContainerData data, int minSize) {
        if (data.getCount() < minSize) {
            throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + minSize);
        }
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> items = NonNullList.create();
        for (Slot slot : slots) items.add(slot.getItem());
        return items;
    }

    public boolean clickMenuButton(Player player, int id) { return false; }

    /** Sends changed data slots to the client (here: reads each slot and records it as sent); a changed item slot moves the state id on. */
    public void broadcastChanges() {
        for (DataSlot slot : dataSlots) slot.checkAndClearUpdateFlag();
        boolean changed = false;
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem();
            if (i == sent.size()) sent.add(ItemStack.EMPTY);
            if (ItemStack.matches(sent.get(i), stack)) continue;
            sent.set(i, stack.copy());
            changed = true;
        }
        if (changed) stateId = (stateId + 1) & 32767;
    }

    /**
     * Minecraft sends every slot and data value here whether changed or not; this stub only does
     * what broadcastChanges does, so unchanged slots are skipped.
     */
    public void sendAllDataToRemote() { broadcastChanges(); }

    /** The item slots as last sent, and the state id a client click is checked against. */
    private final List<ItemStack> sent = new java.util.ArrayList<>();
    private int stateId;

    public int getStateId() { return stateId; }

    /** Sends the whole menu state to the client, as broadcastChanges does for changes. */
    public void broadcastFullState() { broadcastChanges(); }

    public void setData(int index, int value) { dataSlots.get(index).set(value); }

    /**
     * Unlike Minecraft, which drops the carried stack when the player is dead or disconnected,
     * this stub always puts it back into the inventory.
     */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    public ItemStack getCarried() { return carried; }

    /** Gives the container's stacks back to the player (dropped when they do not fit) and empties it. */
    protected void clearContainer(Player player, net.minecraft.world.Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.removeItemNoUpdate(slot);
            if (!stack.isEmpty() && !player.getInventory().add(stack)) player.drop(stack, false);
        }
    }

    public void setCarried(ItemStack stack) { this.carried = stack; }

    /**
     * The stateId argument is ignored in this stub, while Minecraft also stores it as the menu's
     * state id.
     */
    public void setItem(int slotId, int stateId, ItemStack stack) { getSlot(slotId).set(stack); }

    /** PICKUP (take/place/swap with the carried stack; button 1 takes or places half/one), QUICK_MOVE, SWAP with a hotbar slot, THROW. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (slotId < 0 || slotId >= slots.size()) {
            if (slotId == -999 && clickType == ClickType.PICKUP && !carried.isEmpty()) {
                player.drop(button == 0 ? carried : carried.split(1), true);
                if (button == 0) carried = ItemStack.EMPTY;
            }
            return;
        }
        Slot slot = slots.get(slotId);
        switch (clickType) {
            case PICKUP -> {
                ItemStack inSlot = slot.getItem();
                if (carried.isEmpty()) {
                    if (!inSlot.isEmpty() && slot.mayPickup(player)) {
                        int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                        ItemStack taken = slot.remove(amount);
                        carried = taken;
                        slot.onTake(player, taken);
                    }
                } else if (inSlot.isEmpty()) {
                    if (slot.mayPlace(carried)) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    if (slot.mayPlace(carried)) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                } else if (slot.mayPlace(carried) && slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack previous = inSlot;
                    slot.set(carried);
                    carried = previous;
                    slot.onTake(player, previous);
                }
                if (carried.isEmpty()) carried = ItemStack.EMPTY;
            }
            case QUICK_MOVE -> {
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
            }
            case SWAP -> {
                ItemStack hotbar = player.getInventory().getItem(button);
                ItemStack inSlot = slot.getItem();
                if (hotbar.isEmpty() && inSlot.isEmpty()) return;
                if (hotbar.isEmpty()) {
                    if (slot.mayPickup(player)) {
                        player.getInventory().setItem(button, inSlot);
                        slot.set(ItemStack.EMPTY);
                        slot.onTake(player, inSlot);
                    }
                } else if (inSlot.isEmpty()) {
                    if (slot.mayPlace(hotbar)) {
                        int max = slot.getMaxStackSize(hotbar);
                        slot.set(hotbar.getCount() > max ? hotbar.split(max) : hotbar);
                        if (hotbar.getCount() <= max || hotbar.isEmpty()) player.getInventory().setItem(button, ItemStack.EMPTY);
                    }
                } else if (slot.mayPickup(player) && slot.mayPlace(hotbar)) {
                    slot.set(hotbar);
                    player.getInventory().setItem(button, inSlot);
                    slot.onTake(player, inSlot);
                }
            }
            case THROW -> {
                if (carried.isEmpty() && slot.hasItem() && slot.mayPickup(player)) {
                    ItemStack thrown = slot.remove(button == 0 ? 1 : slot.getItem().getCount());
                    slot.onTake(player, thrown);
                    player.drop(thrown, true);
                }
            }
            // QUICK_CRAFT, CLONE and PICKUP_ALL do nothing in this stub, unlike Minecraft, which
            // handles drag-splitting, creative cloning and double-click collecting.
            default -> {
            }
        }
    }

    /** Moves the stack into slots [start, end), merging first, then empty slots; reverse walks from the end. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (!target.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    int max = slot.getMaxStackSize(target);
                    int total = target.getCount() + stack.getCount();
                    if (total <= max) {
                        stack.setCount(0);
                        target.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (target.getCount() < max) {
                        stack.shrink(max - target.getCount());
                        target.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        if (!stack.isEmpty()) {
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }
}
