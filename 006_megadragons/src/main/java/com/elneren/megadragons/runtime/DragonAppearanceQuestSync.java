/*
 * Every 10 server ticks, builds a phase string for each online player whose appearance quest for
 * the current encounter profile is active. When that string differs from the one stored last, the
 * player's quests are resynced. Players with no profile or an inactive quest lose their entry, and
 * offline players are pruned after the loop. clear empties the map.
 */
package com.elneren.megadragons.runtime;

import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megadragons.MegaDragons;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class DragonAppearanceQuestSync {
    private DragonAppearanceQuestSync() {
    }

    private static final Map<UUID, String> APPEARANCE_PHASES = new HashMap<>();

    static void clear() {
        APPEARANCE_PHASES.clear();
    }

    static void tick(MinecraftServer server) {
        if (server.getTickCount() % 10 != 0) {
            return;
        }
        DragonWorldData data = DragonWorldData.get(server.overworld());
        DragonEncounterProfile profile = data.currentProfile();
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            online.add(player.getUUID());
            if (profile == null || QuestProgress.status(player, profile.appearanceQuest()) != QuestStatus.ACTIVE) {
                APPEARANCE_PHASES.remove(player.getUUID());
                continue;
            }
            // An example phase is "id/true/false/false": profile id, encounter active, retreating,
            // evidence preparing.
            String phase = profile.id() + "/"
                + DragonQuestWorldTargetProviders.encounterActive(data, profile) + '/'
                + data.retreating() + '/'
                + DragonEvidenceService.preparing(profile);
            // put returns the previous phase, or null for a player seen for the first time. null
            // never equals the new string, so the first sighting also syncs.
            if (!phase.equals(APPEARANCE_PHASES.put(player.getUUID(), phase))) {
                QuestService.syncAll(player, "");
                MegaDragons.LOGGER.info("Dragon appearance projection player={} quest={} phase={}",
                    player.getScoreboardName(), profile.appearanceQuest(), phase);
            }
        }
        // Drops entries for players who are no longer online.
        APPEARANCE_PHASES.keySet().retainAll(online);
    }
}
