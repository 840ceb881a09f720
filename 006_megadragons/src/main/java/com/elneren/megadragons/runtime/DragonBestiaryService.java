/*
 * Keeps each player's client bestiary in step with the dragon encounter record held in
 * DragonWorldData. Encounters and progress changes push a fresh snapshot to every online player.
 * An encounter that changes the encountered mask also broadcasts an unlock message. On login, two
 * migrations clear retired quest state before the player's snapshot is sent. requestOpen sends the
 * snapshot before the open packet, so the client holds current data when the screen is asked to
 * open.
 */
package com.elneren.megadragons.runtime;

import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.PartyQuestData;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megadragons.network.DragonBestiarySnapshotPayload;
import com.elneren.megadragons.network.OpenDragonBestiaryPayload;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DragonBestiaryService {
    private static final String LEGACY_OPENED_KEY = "megadragons_bestiary_opened";
    private static final String RADA_INVESTIGATION_MIGRATED = "megadragons_rada_investigation_v1_migrated";
    private static final ResourceLocation LEGACY_TUTORIAL_QUEST = id("open_dragon_bestiary");
    private static final ResourceLocation FIRST_INVESTIGATION_QUEST = id("first_appearance");

    private DragonBestiaryService() {}

    static void onEncounter(ServerLevel level, DragonEncounterProfile profile) {
        DragonWorldData data = DragonWorldData.get(level);
        // The mask is captured before marking so the comparison below can tell whether this
        // encounter changed it. For example, with a previous mask of 0b01, a new bit gives 0b11,
        // the masks differ, and every player gets the message. Re-meeting a known dragon leaves
        // the mask unchanged and sends no message.
        int previousEncounteredMask = data.encounteredMask();
        // Bestiary data is shared by the whole world; any discovery updates
        // every connected player's catalogue.
        data.markEncountered(profile.rosterIndex());
        // Players are synced on every encounter, even when nothing new was recorded.
        syncAll(level);
        if (data.encounteredMask() != previousEncounteredMask) {
            for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
                player.displayClientMessage(Component.translatable(
                    "message.megadragons.bestiary.unlocked"), false);
            }
        }
    }

    static void onProgressChanged(ServerLevel level) {
        syncAll(level);
    }

    public static void onLogin(ServerPlayer player) {
        migrateLegacyBestiaryTutorial(player);
        migratePrematureFirstInvestigation(player);
        sync(player);
    }

    private static void migrateLegacyBestiaryTutorial(ServerPlayer player) {
        // Presence is checked before removal because it only decides whether the player gets the
        // lesson_removed notice. The clearing steps below run on every login regardless, covering
        // the personal quest record, the party quest record and the old opened flag.
        boolean removed = QuestProgress.questIds(player).contains(LEGACY_TUTORIAL_QUEST);
        QuestProgress.removeQuest(player, LEGACY_TUTORIAL_QUEST);
        PartyQuestData.get(player.serverLevel())
            .removeQuest(PartyContext.partyId(player), LEGACY_TUTORIAL_QUEST);
        player.getPersistentData().remove(LEGACY_OPENED_KEY);
        if (removed) {
            QuestService.syncAll(player,
                "@megacore.translate:message.megadragons.bestiary.lesson_removed");
        }
    }

    private static void migratePrematureFirstInvestigation(ServerPlayer player) {
        // The flag is set at the end even when nothing is removed, so this check runs at most once
        // per player.
        if (player.getPersistentData().getBoolean(RADA_INVESTIGATION_MIGRATED)) return;
        DragonWorldData data = DragonWorldData.get(player.serverLevel());
        // The quest is removed only if it is active, still at progress 0, and bit 0 of the world
        // mask is clear. For example, a mask of 0b10 has bit 0 clear, so such a quest would be
        // dropped.
        boolean removed = QuestProgress.status(player, FIRST_INVESTIGATION_QUEST) == QuestStatus.ACTIVE
            && QuestProgress.current(player, FIRST_INVESTIGATION_QUEST) == 0
            && (data.encounteredMask() & 1) == 0;
        if (removed) {
            QuestProgress.removeQuest(player, FIRST_INVESTIGATION_QUEST);
            QuestService.syncAll(player,
                "@megacore.translate:message.megadragons.hunt.requires_weapon");
        }
        player.getPersistentData().putBoolean(RADA_INVESTIGATION_MIGRATED, true);
    }

    public static void requestOpen(ServerPlayer player) {
        sync(player);
        PacketDistributor.sendToPlayer(player, new OpenDragonBestiaryPayload());
    }

    public static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, snapshot(player));
    }

    private static void syncAll(ServerLevel level) {
        // The loop covers every player on the server, but each snapshot is read from the receiving
        // player's own level, not from the level passed in.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) sync(player);
    }

    private static DragonBestiarySnapshotPayload snapshot(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        DragonWorldData data = DragonWorldData.get(level);
        // The player is used only to find its level; the payload carries world data alone.
        return new DragonBestiarySnapshotPayload(
            data.encounteredMask(), data.currentDragonIndex());
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("megadragons", path);
    }
}
