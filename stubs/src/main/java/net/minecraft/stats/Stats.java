// Stand-in for Minecraft's Stats: the statistics this project awards.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class Stats {
    public static final StatType<Item> ITEM_USED = new StatType<>("used");
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>("custom");
    /**
     * Minecraft types this constant as a ResourceLocation, not a Stat.
     */
    public static final Stat<ResourceLocation> INTERACT_WITH_BREWINGSTAND =
            CUSTOM.get(ResourceLocation.withDefaultNamespace("interact_with_brewingstand"));

    private Stats() {
    }
}
