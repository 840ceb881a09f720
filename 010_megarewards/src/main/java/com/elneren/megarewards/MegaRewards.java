/*
 * Mod entry point whose constructor runs once at load and registers the jewelry, reward-chest loot
 * and reward repair policies. Only the jewelry policy takes the mod event bus, which it needs for
 * its creative-tab listener.
 */
package com.elneren.megarewards;

import com.elneren.megarewards.jewelry.JewelryDisabledContentPolicy;
import com.elneren.megarewards.loot.RewardChestLootPolicy;
import com.elneren.megarewards.migration.RewardRepairEvents;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod(MegaRewards.MOD_ID)
public final class MegaRewards {
    public static final String MOD_ID = "megarewards";
    public static final Logger LOGGER = LogUtils.getLogger();

    public MegaRewards(IEventBus modEventBus) {
        JewelryDisabledContentPolicy.register(modEventBus);
        RewardChestLootPolicy.register();
        RewardRepairEvents.register();
    }
}
