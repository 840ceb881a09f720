package com.elneren.megacore.loot;

import com.elneren.megacore.enhancement.EnhancementItems;
import com.elneren.megacore.quest.CampaignUpgradeRecoveryService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Legacy weapon level scroll; the equipment table turns it into basic whetstones. */
public final class WeaponLevelScrollItem extends Item {
    private final WeaponScrollTier tier;

    public WeaponLevelScrollItem(Properties properties, WeaponScrollTier tier) {
        super(properties);
        this.tier = tier;
    }

    public WeaponScrollTier tier() {
        return tier;
    }

    /** Same count and components as the scroll; a campaign-bound weapon scroll stays bound, as enhancement. */
    public static ItemStack toWhetstone(ItemStack scroll, ServerPlayer player) {
        ItemStack whetstone = scroll.transmuteCopy(EnhancementItems.WHETSTONE.get(), scroll.getCount());
        CampaignUpgradeRecoveryService.migrateLegacyWeaponMaterial(player, whetstone);
        return whetstone;
    }
}
