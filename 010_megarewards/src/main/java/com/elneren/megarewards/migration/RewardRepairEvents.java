/*
 * Once a second for each server player, asks the quest reward chest service to repair four quest
 * rewards. Each repair pairs a megacore quest id with the loot table named as broken. The specs
 * are fixed when the class loads, and register adds the tick listener to the game event bus.
 */
package com.elneren.megarewards.migration;

import com.elneren.megacore.quest.QuestRewardChestService;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class RewardRepairEvents {
    /**
     * The same repair code is passed with every call, for all four specs.
     */
    private static final int INVALID_COMMON_SCROLL_TABLE_REPAIR = 1;

    private static final List<RepairSpec> REPAIRS = List.of(
            repair("missing_watch_02_gatekeeper", "megabic", "chests/gatekeeper_reward"),
            repair("missing_watch_06_supreme_summoner", "megabic", "chests/supreme_summoner_reward"),
            repair("missing_watch_10_mother_spider", "megacore", "chests/spider_lair_reward"),
            repair("missing_watch_12_dire_hound_leader", "megacore", "chests/hound_sanctuary_reward")
    );

    private RewardRepairEvents() {
    }

    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(RewardRepairEvents::onPlayerTick);
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server players get through, and only on ticks divisible by 20. At tickCount 40 the
        // repairs run, while 41 returns, so the loop runs about once a second per player.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) {
            return;
        }

        for (RepairSpec repair : REPAIRS) {
            QuestRewardChestService.repairCompleted(player, repair.questId(), repair.brokenLootTable(), INVALID_COMMON_SCROLL_TABLE_REPAIR);
        }
    }

    /**
     * Quest ids always use the megacore namespace, while the loot namespace varies. The mother
     * spider spec gives megacore:missing_watch_10_mother_spider and
     * megacore:chests/spider_lair_reward.
     */
    private static RepairSpec repair(String questPath, String lootNamespace, String lootPath) {
        return new RepairSpec(
                ResourceLocation.fromNamespaceAndPath("megacore", questPath),
                ResourceLocation.fromNamespaceAndPath(lootNamespace, lootPath)
        );
    }

    private record RepairSpec(ResourceLocation questId, ResourceLocation brokenLootTable) {
    }
}
