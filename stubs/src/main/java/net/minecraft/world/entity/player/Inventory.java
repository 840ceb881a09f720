// Stand-in for Minecraft's player Inventory: 36 main slots, 4 armor, 1 offhand, and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    public net.minecraft.network.chat.Component getDisplayName() {
        return net.minecraft.network.chat.Component.translatable("container.inventory");
    }

    public ItemStack getSelected() { return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY; }

    @Override
    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    @Override
    public boolean isEmpty() {
        for (List<ItemStack> list : compartments) for (ItemStack stack : list) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return list.get(slot);
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        return stack.isEmpty() ? ItemStack.EMPTY : stack.split(amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    /** Merges the stack into matching slots, then the first free ones; the stack shrinks by what fit. */
    public boolean add(ItemStack stack) { return add(-1, stack); }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot >= 0) {
            if (!items.get(slot).isEmpty()) return false;
            items.set(slot, stack.copyAndClear());
            return true;
        }
        // Merges only into main slots, in order, and never into the offhand, while Minecraft first
        // tries the selected slot and then the offhand.
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack existing = items.get(i);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack)) {
                int moved = Math.min(stack.getCount(), getMaxStackSize(existing) - existing.getCount());
                if (moved > 0) {
                    existing.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            // With no free slot this returns false even after a partial merge, and in creative it
            // returns true but leaves the stack as it was; Minecraft reports any partial add as
            // true and empties the stack in creative.
            if (free < 0) return player != null && player.getAbilities().instabuild;
            int moved = Math.min(stack.getCount(), getMaxStackSize(stack));
            items.set(free, stack.split(moved));
        }
        setChanged();
        return true;
    }

    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty() && player != null) player.drop(stack, false);
    }

    @Override
    public int countItem(Item item) {
        int count = 0;
        for (List<ItemStack> list : compartments) for (ItemStack stack : list) if (stack.is(item)) count += stack.getCount();
        return count;
    }

    public boolean contains(java.util.function.Predicate<ItemStack> predicate) {
        for (List<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty() && predicate.test(s)) return true;
        return false;
    }

    public boolean contains(ItemStack stack) {
        for (List<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }

    /**
     * Does nothing here, while Minecraft counts each change.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) { return player == this.player && !player.isRemoved(); }

    @Override
    public void clearContent() {
        for (List<ItemStack> list : compartments) list.clear();
    }

    /**
     * Empty here, while Minecraft ticks each stored stack.
     */
    public void tick() {
    }

    /** Each stack with its slot: main 0–35, armor 100–103, offhand 150. */
    public net.minecraft.nbt.ListTag save(net.minecraft.nbt.ListTag list) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.isEmpty()) continue;
            net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
            tag.putByte("Slot", (byte) (i < 36 ? i : i < 40 ? i - 36 + 100 : 150));
            list.add(stack.save(player.registryAccess(), tag));
        }
        return list;
    }

    public void load(net.minecraft.nbt.ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag tag = list.getCompound(i);
            int slot = tag.getByte("Slot") & 255;
            // Unmatched slot bytes are not skipped here: 36 to 40 and 104 reach armor or the
            // offhand, and 150 or more reach the offhand, while Minecraft skips any byte outside 0
            // to 35, 100 to 103 and 150.
            setItem(slot < 100 ? slot : slot < 150 ? slot - 100 + 36 : 40, ItemStack.parseOptional(player.registryAccess(), tag));
        }
    }
}
