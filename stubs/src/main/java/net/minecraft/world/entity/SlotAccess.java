// Stand-in for Minecraft's SlotAccess: read and replace one stack held somewhere (a slot, the cursor).
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

public interface SlotAccess {
    ItemStack get();

    boolean set(ItemStack stack);
}
