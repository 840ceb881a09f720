// Stand-in for Minecraft's ItemCooldowns: per-item use cooldowns of a player, counted in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) {
        return getCooldownPercent(item) > 0.0F;
    }

    /** 1 just after the cooldown started, falling to 0 when it ends. */
    public float getCooldownPercent(Item item) {
        int[] window = cooldowns.get(item);
        if (window == null) return 0.0F;
        float total = window[1] - window[0];
        float left = window[1] - tickCount;
        return total <= 0 ? 0.0F : Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void addCooldown(Item item, int ticks) {
        cooldowns.put(item, new int[] {tickCount, tickCount + ticks});
    }

    public void removeCooldown(Item item) {
        cooldowns.remove(item);
    }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(window -> window[1] <= tickCount);
    }
}
