/*
 * Reports whether any online player has one of a dragon profile's quests ACTIVE. It scans each
 * player and each quest id, stopping at the first match, and returns false when nobody is online.
 * The appearance check looks only at the appearance quest. The lair check also counts the lair and
 * defeat quests, so it stays true through the later stages.
 */
package com.elneren.megadragons.runtime;

import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestStatus;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class DragonQuestActivation {
    private DragonQuestActivation() {}

    static boolean appearanceActive(MinecraftServer server, DragonEncounterProfile profile) {
        return hasActiveOnlinePlayer(server, profile.appearanceQuest());
    }

    static boolean physicalLairRequired(MinecraftServer server, DragonEncounterProfile profile) {
        return hasActiveOnlinePlayer(server, profile.appearanceQuest(),
                profile.lairQuest(), profile.defeatQuest());
    }

    /**
     * Player order is the outer loop; any single ACTIVE status decides the result.
     */
    private static boolean hasActiveOnlinePlayer(MinecraftServer server, ResourceLocation... questIds) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            for (ResourceLocation questId : questIds) {
                if (QuestProgress.status(player, questId) == QuestStatus.ACTIVE) return true;
            }
        }
        return false;
    }
}
