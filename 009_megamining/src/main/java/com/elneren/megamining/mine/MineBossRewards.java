/*
 * Retires leftover mining boss reward entries that were never won. Once every 20 server ticks, it
 * walks every loaded level's reward snapshot and retires each entry keyed under "mining/" that is
 * neither a victory nor terminal.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.quest.BossRewardChests;

import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Retires unwon, non-terminal legacy mining reward markers. */
final class MineBossRewards {
    private MineBossRewards() {
    }

    static void retireUnwonLegacyRewards(MinecraftServer server) {
        // Only ticks divisible by 20 do the scan, so tick 40 scans and tick 41 returns at once.
        if (server.getTickCount() % 20 != 0) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (Map.Entry<String, BossRewardChests.Reward> entry : BossRewardChests.get(level).snapshot().entrySet()) {
                BossRewardChests.Reward reward = entry.getValue();
                if (entry.getKey().startsWith("mining/")
                        && !reward.victory() && !reward.terminal()) {
                    BossRewardChests.retire(level, entry.getKey());
                }
            }
        }
    }
}
