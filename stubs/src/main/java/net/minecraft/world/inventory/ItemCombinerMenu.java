// Stand-in for Minecraft's ItemCombinerMenu: two input slots and a result slot above the player inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class ItemCombinerMenu extends AbstractContainerMenu {
    protected final ContainerLevelAccess access;
    protected final Player player;
    protected final SimpleContainer inputSlots = new SimpleContainer(2);
    protected final SimpleContainer resultSlots = new SimpleContainer(1);

    protected ItemCombinerMenu(MenuType<?> type, int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(type, containerId);
        this.access = access;
        this.player = inventory.player;
        addSlot(new Slot(inputSlots, 0, 27, 47) {
            @Override
            public void setChanged() {
                super.setChanged();
                slotsChanged();
            }
        });
        addSlot(new Slot(inputSlots, 1, 76, 47) {
            @Override
            public void setChanged() {
                super.setChanged();
                slotsChanged();
            }
        });
        addSlot(new Slot(resultSlots, 0, 134, 47) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public boolean mayPickup(Player taker) {
                return ItemCombinerMenu.this.mayPickup(taker, hasItem());
            }

            @Override
            public void onTake(Player taker, ItemStack stack) {
                ItemCombinerMenu.this.onTake(taker, stack);
            }
        });
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 8 + column * 18, 142));
    }

    protected abstract boolean mayPickup(Player player, boolean hasStack);

    protected abstract void onTake(Player player, ItemStack stack);

    public abstract void createResult();

    private void slotsChanged() {
        createResult();
    }

    /** Shift-click moves the result or an input into the inventory, and inventory items into the inputs. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index == 2) {
            if (!slot.mayPickup(player) || !player.getInventory().add(stack)) return ItemStack.EMPTY;
            onTake(player, original);
        } else if (index < 2) {
            if (!player.getInventory().add(stack)) return ItemStack.EMPTY;
        } else {
            int target = inputSlots.getItem(0).isEmpty() ? 0 : inputSlots.getItem(1).isEmpty() ? 1 : -1;
            if (target < 0) return ItemStack.EMPTY;
            slots.get(target).set(stack.copy());
            stack.setCount(0);
        }
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return original;
    }

    /** Closing hands the inputs back to the player. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        // Inputs are returned even with ContainerLevelAccess.NULL, whereas Minecraft returns them
        // through the access, which does nothing for NULL.
        clearContainer(player, inputSlots);
    }

    @Override
    public boolean stillValid(Player player) {
        // Always true here, whereas Minecraft checks through the access that the block is still
        // there and the player is within reach.
        return true;
    }
}
