/*
 * Defines the tier 1-3 core item and the static formulas that turn a companion definition plus a
 * tier into health, damage, pickup radius, inventory size and work time. Tier 0, which tier(stack)
 * returns for any other item, leaves base values unchanged. The tooltip recomputes the same
 * bonuses from the item's own tier.
 */
package com.elneren.megacompanions.content;

import com.elneren.megacompanions.api.CompanionDefinition;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** A companion tier core, tiers 1 to 3. */
public final class CompanionUpgradeItem extends Item {
    /**
     * Nine slots, one extra carrier row.
     */
    private static final int CARRIER_CAPACITY_BONUS = 9;

    private final int tier;

    public CompanionUpgradeItem(int tier, Properties properties) {
        super(properties);
        if (tier < 1 || tier > 3) throw new IllegalArgumentException("Companion upgrade tier must be 1..3");
        this.tier = tier;
    }

    public int tier() {
        return tier;
    }

    public static int tier(ItemStack stack) {
        // Any non-core stack, including an empty one, counts as tier 0.
        return stack.getItem() instanceof CompanionUpgradeItem upgrade ? upgrade.tier() : 0;
    }

    public static double maxHealth(CompanionDefinition definition, int tier) {
        // +2 health per tier, so tier 3 adds 6; negative tiers count as 0.
        return definition.maxHealth() + Math.max(0, tier) * 2.0D;
    }

    public static double attackDamage(CompanionDefinition definition, int tier) {
        // Non-combat companions gain nothing; otherwise +0.5 per tier, so tier 2 adds 1.0.
        return definition.attackDamage() + (definition.nonCombat() ? 0.0D : Math.max(0, tier) * 0.5D);
    }

    public static double pickupRadius(CompanionDefinition definition, int tier) {
        // Only companions with an inventory get the +0.25 per tier radius bonus.
        return definition.pickupRadius() + (definition.inventorySlots() > 0 ? Math.max(0, tier) * 0.25D : 0.0D);
    }

    /** Adds one carrier row from tier 2 on. */
    public static int inventorySlots(CompanionDefinition definition, int tier) {
        // Companions without an inventory stay at 0 at every tier; a base of 9 becomes 18 at tier
        // 2 or 3.
        if (definition.inventorySlots() <= 0) return 0;
        return definition.inventorySlots() + (tier >= 2 ? CARRIER_CAPACITY_BONUS : 0);
    }

    public static int maximumInventorySlots(CompanionDefinition definition) {
        // Equals the tier 2+ value of inventorySlots.
        return definition.inventorySlots() <= 0 ? 0 : definition.inventorySlots() + CARRIER_CAPACITY_BONUS;
    }

    /** Shortens work by 10% per tier (rounded), never below 20 ticks. */
    public static int workDuration(int baseTicks, int tier) {
        // Tier is clamped to 0-3; adding 50 rounds half up, so base 150 at tier 2 gives
        // (12000+50)/100 = 120, and base 20 at tier 3 gives 14, raised to 20.
        int percent = 100 - Math.max(0, Math.min(3, tier)) * 10;
        return Math.max(20, (baseTicks * percent + 50) / 100);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
            TooltipFlag tooltipFlag) {
        // Locale.ROOT keeps a dot as the decimal mark; tier 3 shows 6 and "1.5".
        tooltip.add(Component.translatable("tooltip.megacompanions.companion_core.guard",
                tier * 2, String.format(Locale.ROOT, "%.1f", tier * 0.5D))
                .withStyle(ChatFormatting.RED));
        // Tier 2 and above choose the capacity text; both keys receive the same radius and bonus
        // arguments.
        tooltip.add(Component.translatable(tier >= 2
                        ? "tooltip.megacompanions.companion_core.carrier.capacity"
                        : "tooltip.megacompanions.companion_core.carrier",
                String.format(Locale.ROOT, "%.2f", tier * 0.25D), CARRIER_CAPACITY_BONUS)
                .withStyle(ChatFormatting.AQUA));
        // Tier times 10 is the percentage workDuration removes.
        tooltip.add(Component.translatable("tooltip.megacompanions.companion_core.worker", tier * 10)
                .withStyle(ChatFormatting.GREEN));
        tooltip.add(Component.translatable("tooltip.megacompanions.companion_core.socket")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
