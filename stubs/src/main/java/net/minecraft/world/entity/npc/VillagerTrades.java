// Stand-in for Minecraft's VillagerTrades: the trade offers a profession lists per level.
package net.minecraft.world.entity.npc;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public final class VillagerTrades {
    /** Each profession's trade lists by level (1 to 5), as the mods left them when the server's data last loaded. */
    public static final java.util.Map<VillagerProfession, it.unimi.dsi.fastutil.ints.Int2ObjectMap<java.util.List<ItemListing>>> TRADES =
            new java.util.concurrent.ConcurrentHashMap<>();

    private VillagerTrades() {
    }

    /** One trade a villager can offer. */
    public interface ItemListing {
    }

    /** Sells numberOfItems of the item for emeraldCost emeralds. */
    public record ItemsForEmeralds(Item item, int emeraldCost, int numberOfItems, int maxUses, int villagerXp,
            float priceMultiplier) implements ItemListing {
        public ItemsForEmeralds(Item item, int emeraldCost, int numberOfItems, int villagerXp) {
            this(item, emeraldCost, numberOfItems, 12, villagerXp, 0.05F);
        }
    }

    /** Buys cost of the item for emeraldAmount emeralds. */
    public record EmeraldForItems(Item item, int cost, int maxUses, int villagerXp, int emeraldAmount)
            implements ItemListing {
        public EmeraldForItems(ItemLike item, int cost, int maxUses, int villagerXp, int emeraldAmount) {
            this(item.asItem(), cost, maxUses, villagerXp, emeraldAmount);
        }
    }

    /** Sells the item enchanted at random, priced from baseEmeraldCost. */
    public record EnchantedItemForEmeralds(Item item, int baseEmeraldCost, int maxUses, int villagerXp)
            implements ItemListing {
    }
}
