// Stand-in for Lodestone's LodestoneBlockEntityInventory: a block entity's fixed slots, each holding up to a limit.
package team.lodestar.lodestone.systems.blockentity;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class LodestoneBlockEntityInventory implements IItemHandlerModifiable {
    private final NonNullList<ItemStack> stacks;
    private final int allowedItemSize;

    public LodestoneBlockEntityInventory(int slotCount, int allowedItemSize) {
        this.stacks = NonNullList.withSize(slotCount, ItemStack.EMPTY);
        this.allowedItemSize = allowedItemSize;
    }

    @Override
    public int getSlots() {
        return stacks.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks.get(slot);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        stacks.set(slot, stack);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        ItemStack current = stacks.get(slot);
        if (stack.isEmpty() || (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack))) return stack;
        // Unlike NeoForge's ItemStackHandler, which Lodestone's inventory builds on, the amount is
        // capped only by the slot limit and not also by the item's max stack size, and no
        // contents-changed callback runs.
        int moved = Math.min(stack.getCount(), getSlotLimit(slot) - current.getCount());
        if (moved <= 0) return stack;
        if (!simulate) stacks.set(slot, stack.copyWithCount(current.getCount() + moved));
        return stack.copyWithCount(stack.getCount() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack current = stacks.get(slot);
        int moved = Math.min(amount, current.getCount());
        if (moved <= 0) return ItemStack.EMPTY;
        if (!simulate) stacks.set(slot, current.copyWithCount(current.getCount() - moved));
        return current.copyWithCount(moved);
    }

    @Override
    public int getSlotLimit(int slot) {
        return allowedItemSize;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }
}
