// Stand-in for Minecraft's GrindstoneMenu: gives back a single input item as it is (no enchantments here).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class GrindstoneMenu extends ItemCombinerMenu {
    public GrindstoneMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(null, containerId, inventory, access);
    }

    @Override
    public void createResult() {
        resultSlots.setItem(0, computeResult(inputSlots.getItem(0), inputSlots.getItem(1)));
    }

    /** One input alone comes back as a single copy; two inputs or none give nothing. */
    private ItemStack computeResult(ItemStack top, ItemStack bottom) {
        if (top.isEmpty() == bottom.isEmpty()) return ItemStack.EMPTY;
        return (top.isEmpty() ? bottom : top).copyWithCount(1);
    }

    @Override
    protected boolean mayPickup(Player player, boolean hasStack) {
        return hasStack;
    }

    @Override
    protected void onTake(Player player, ItemStack stack) {
        inputSlots.setItem(0, ItemStack.EMPTY);
        inputSlots.setItem(1, ItemStack.EMPTY);
    }
}
