/*
 * Registers journal recipe illustrations for the bait and feather bundle quests, and forwards
 * Stymphalian bird gameplay events to the quest system as activations or external triggers.
 */
package com.elneren.megadragons.runtime;

import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.api.QuestJournalIllustrations;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class StymphalianBirdQuests {
    public static final ResourceLocation BAIT = id("bird_bait");
    public static final ResourceLocation KILL = id("bird_hunt");
    public static final ResourceLocation BUNDLE = id("bird_feather_bundle");
    public static final ResourceLocation ENCOUNTER = id("bird_encounter_seen");
    public static final ResourceLocation PLACED = id("bird_bait_placed");
    public static final ResourceLocation KILLED = id("bird_killed");

    public static void register() {
        QuestJournalIllustrations.registerRecipe(BAIT,
                new QuestJournalIllustrations.Recipe(
                        "guide.megadragons.bird.bait.title",
                        "guide.megadragons.bird.bait.caption",
                        "minecraft:crafting",
                        "megadragons:bird_bait"));
        QuestJournalIllustrations.registerRecipe(BUNDLE,
                new QuestJournalIllustrations.Recipe(
                        "guide.megadragons.bird.bundle.title",
                        "guide.megadragons.bird.bundle.caption",
                        "minecraft:crafting",
                        "iceandfire:stymphalian_feather_bundle"));
    }

    /**
     * The bait quest is activated only if the player does not already have it, so repeated
     * encounters do not activate it again. If bait is already down, the placement trigger fires
     * right after activation.
     */
    public static void encounter(ServerPlayer player, boolean alreadyPlaced) {
        if (!QuestProgress.hasQuest(player, BAIT)) {
            QuestActivationAuthority.activate(player,
                    new QuestActivationIntent.World(BAIT, ENCOUNTER));
        }
        if (alreadyPlaced) {
            baitPlaced(player);
        }
    }

    /**
     * Fires the PLACED trigger for this player; encounter calls it too when bait was already
     * placed.
     */
    public static void baitPlaced(ServerPlayer player) {
        QuestService.onExternalTrigger(player, PLACED);
    }

    public static void killed(ServerPlayer player) {
        QuestService.onExternalTrigger(player, KILLED);
    }

    /**
     * Every id this class creates uses the megadragons namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("megadragons", path);
    }

    private StymphalianBirdQuests() {
    }
}
