// Stand-in for Minecraft's AnvilMenu: repairs with material and renames the left item for levels of experience.
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AnvilMenu extends ItemCombinerMenu {
    private final DataSlot cost = DataSlot.standalone();
    private String itemName;
    public int repairItemCountCost;

    public AnvilMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public AnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(null, containerId, inventory, access);
        addDataSlot(cost);
    }

    /**
     * The left item repaired by the material on the right (a quarter of its durability per material)
     * and/or renamed; the level cost is the prior-work cost of both inputs plus one per material and
     * one for a rename. From 40 levels on there is no result unless the player builds instantly.
     */
    @Override
    public void createResult() {
        ItemStack left = inputSlots.getItem(0);
        ItemStack right = inputSlots.getItem(1);
        cost.set(0);
        repairItemCountCost = 0;
        if (left.isEmpty()) {
            resultSlots.setItem(0, ItemStack.EMPTY);
            return;
        }
        ItemStack result = left.copy();
        int levels = 0;
        int prior = left.getOrDefault(DataComponents.REPAIR_COST, 0) + right.getOrDefault(DataComponents.REPAIR_COST, 0);
        if (!right.isEmpty()) {
            // A right item that is not a repair material gives no result here, whereas Minecraft
            // also combines two of the same item or applies an enchanted book.
            if (!left.isDamageableItem() || !left.getItem().isValidRepairItem(left, right) || !left.isDamaged()) {
                resultSlots.setItem(0, ItemStack.EMPTY);
                broadcastChanges();
                return;
            }
            int step = Math.max(1, left.getMaxDamage() / 4);
            int used = 0;
            while (used < right.getCount() && result.getDamageValue() > 0) {
                result.setDamageValue(result.getDamageValue() - step);
                used++;
            }
            repairItemCountCost = used;
            levels += used;
        }
        if (itemName != null && !itemName.isBlank() && !itemName.equals(left.getHoverName().getString())) {
            result.set(DataComponents.CUSTOM_NAME, Component.literal(itemName));
            levels++;
        }
        if (levels == 0) {
            resultSlots.setItem(0, ItemStack.EMPTY);
            broadcastChanges();
            return;
        }
        // The result keeps the left item's REPAIR_COST unchanged here, whereas Minecraft raises it
        // on the result for the next use.
        cost.set(prior + levels);
        boolean instabuild = player != null && player.getAbilities().instabuild;
        resultSlots.setItem(0, cost.get() >= 40 && !instabuild ? ItemStack.EMPTY : result);
        broadcastChanges();
    }

    public boolean setItemName(String name) {
        itemName = name;
        createResult();
        return true;
    }

    public int getCost() {
        return cost.get();
    }

    @Override
    protected boolean mayPickup(Player player, boolean hasStack) {
        return hasStack && (player.getAbilities().instabuild || player.experienceLevel >= cost.get()) && cost.get() > 0;
    }

    @Override
    protected void onTake(Player player, ItemStack stack) {
        // The anvil is never damaged when the result is taken here, unlike Minecraft, which can
        // damage or break it.
        if (!player.getAbilities().instabuild) player.giveExperienceLevels(-cost.get());
        inputSlots.setItem(0, ItemStack.EMPTY);
        if (repairItemCountCost > 0) inputSlots.getItem(1).shrink(repairItemCountCost);
        repairItemCountCost = 0;
        cost.set(0);
    }
}
