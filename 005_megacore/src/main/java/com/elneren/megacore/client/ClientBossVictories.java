/*
 * Holds the player's latest boss victory list from the server and turns it into bestiary entries.
 * apply replaces the whole list and clear empties it. entries() builds one entry per victory in
 * the shared collection, with a count line and a first-victory date line.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.BestiarySyncPayload;
import com.elneren.megacore.network.BossVictoryPayload;
import com.elneren.megacore.notification.BossVictoryData;
import com.elneren.megacore.quest.QuestMarkerText;

import java.time.Instant;
import java.time.ZoneId;
import java.util.List;

/**
 * Client copy of the player's boss victories, projected as bestiary entries.
 */
public final class ClientBossVictories {
    /**
     * Collection id that groups these entries in the bestiary.
     */
    public static final String COLLECTION = "megacore:personal_victories";
    private static List<BossVictoryData.Victory> victories = List.of();

    private ClientBossVictories() {
    }

    public static void apply(BossVictoryPayload payload) {
        victories = payload.victories();
    }

    public static void clear() {
        victories = List.of();
    }

    public static List<BestiarySyncPayload.Entry> entries() {
        // The date uses the system default time zone, so the same firstAt instant can show as
        // different calendar days on clients in different zones.
        return victories.stream().map(victory -> new BestiarySyncPayload.Entry(
                victory.id(), COLLECTION, "screen.megacore.victories",
                -1, 0xFFD6A84B, "creature", "boss", 0, victory.title(),
                QuestMarkerText.compose("screen.megacore.victories.count",
                        Integer.toString(victory.count())),
                QuestMarkerText.compose("screen.megacore.victories.date",
                        Instant.ofEpochMilli(victory.firstAt())
                                .atZone(ZoneId.systemDefault())
                                .toLocalDate().toString()),
                "minecraft:nether_star", victory.portrait(), true, true, true)).toList();
    }
}
