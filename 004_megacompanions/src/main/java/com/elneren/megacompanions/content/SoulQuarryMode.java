/*
 * Quarry modes, each pairing a save key with the item it yields, a tick count and its own output
 * slot index from 0 to 2, so each mode's output is stored apart.
 */
package com.elneren.megacompanions.content;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public enum SoulQuarryMode {
    STONE("stone", Items.COBBLESTONE, 100, 0),
    COAL("coal", Items.COAL, 220, 1),
    IRON("iron", Items.RAW_IRON, 1_180, 2);

    private final String key;
    private final Item output;
    private final int workTicks;
    private final int slot;

    SoulQuarryMode(String key, Item output, int workTicks, int slot) {
        this.key = key;
        this.output = output;
        this.workTicks = workTicks;
        this.slot = slot;
    }

    public String key() {
        return key;
    }

    public Item output() {
        return output;
    }

    public ItemStack createOutput() {
        return new ItemStack(output);
    }

    public int workTicks() {
        return workTicks;
    }

    public int slot() {
        return slot;
    }

    /**
     * Unknown keys fall back to STONE, so a bad saved value still gives a usable mode.
     */
    public static SoulQuarryMode byKey(String key) {
        for (SoulQuarryMode mode : values()) {
            if (mode.key.equals(key)) return mode;
        }
        return STONE;
    }
}
