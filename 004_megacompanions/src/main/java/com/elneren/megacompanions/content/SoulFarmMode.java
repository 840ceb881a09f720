/*
 * Lists the farm's four crop modes, each with a save key, the crop it yields, the item paid to
 * unlock it, a work tick count and its output slot. Each mode's unlock bit comes from its ordinal,
 * and the farm stores the ordinal in its crop property, so reordering the constants would change
 * the meaning of saved masks and states.
 */
package com.elneren.megacompanions.content;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public enum SoulFarmMode {
    WHEAT("wheat", Items.WHEAT, Items.WHEAT_SEEDS, 180, 0),
    CARROT("carrot", Items.CARROT, Items.CARROT, 280, 1),
    POTATO("potato", Items.POTATO, Items.POTATO, 280, 2),
    BEETROOT("beetroot", Items.BEETROOT, Items.BEETROOT_SEEDS, 180, 3);

    private final String key;
    private final Item output;
    private final Item unlockItem;
    private final int workTicks;
    private final int slot;

    SoulFarmMode(String key, Item output, Item unlockItem, int workTicks, int slot) {
        this.key = key;
        this.output = output;
        this.unlockItem = unlockItem;
        this.workTicks = workTicks;
        this.slot = slot;
    }

    public String key() {
        return key;
    }

    public Item output() {
        return output;
    }

    public Item unlockItem() {
        return unlockItem;
    }

    public ItemStack createOutput() {
        return new ItemStack(output);
    }

    public ItemStack createUnlockItem() {
        return new ItemStack(unlockItem);
    }

    public int workTicks() {
        return workTicks;
    }

    public int slot() {
        return slot;
    }

    /**
     * One bit per ordinal: WHEAT 1, CARROT 2, POTATO 4, BEETROOT 8.
     */
    public int unlockBit() {
        return 1 << ordinal();
    }

    public static SoulFarmMode byKey(String key) {
        for (SoulFarmMode mode : values()) {
            if (mode.key.equals(key)) {
                return mode;
            }
        }
        // An unknown or missing key falls back to WHEAT, so loading never yields null.
        return WHEAT;
    }
}
