/*
 * Drives a watch-commander NPC whose quest markers, dialogue and choice handling all depend on the
 * player's class and on whether the meet-smith quest is complete. questMarker picks the marker
 * shown for the NPC, dialogue and questDialogue build the options offered, and handleChoice maps
 * the chosen option id back to a quest turn-in or activation through QuestService and
 * QuestActivationAuthority. Option ids built in questDialogue carry the quest id after a prefix,
 * which handleChoice strips and parses again, so both sides must use the same prefixes.
 * onConversationStarted fires external triggers that quests can listen for. The role holds only
 * constant ids; all per-player state lives in the quest and class services.
 */
package com.elneren.megabic.npc;

import com.elneren.megabic.ogre.OgreRoadIntroIds;
import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.npc.NpcActionResult;
import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.npc.NpcDialogueTopics;
import com.elneren.megacore.npc.NpcQuestMarker;
import com.elneren.megacore.npc.NpcRole;
import com.elneren.megacore.npc.NpcWorkAnimation;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestCategory;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class WatchCommanderNpcRole implements NpcRole {
    static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("megabic", "watch_commander");
    /**
     * Prefix of side-quest accept ids: questDialogue appends the quest id, and handleChoice strips
     * the prefix to get that id back.
     */
    private static final String ACCEPT_SIDE_PREFIX = "accept_side:";
    private static final ResourceLocation FIRST_WATCH_QUEST = ResourceLocation.fromNamespaceAndPath("megacore", "first_corruption");
    /**
     * Fired on every conversation start, whatever the player's class or quest state.
     */
    private static final ResourceLocation MEET_COMMANDER_TRIGGER = ResourceLocation.fromNamespaceAndPath("megabic", "talked_to_watch_commander");
    private static final ResourceLocation MEET_COMMANDER_QUEST = ResourceLocation.fromNamespaceAndPath("megabic", "shelter_00_meet_commander");
    private static final ResourceLocation MEET_SMITH_QUEST = ResourceLocation.fromNamespaceAndPath("megabic", "shelter_01_meet_smith");
    private static final ResourceLocation RETURN_TO_COMMANDER_QUEST = ResourceLocation.fromNamespaceAndPath("megabic", "shelter_02_return_to_commander");
    private static final ResourceLocation RETURN_TO_COMMANDER_TRIGGER = ResourceLocation.fromNamespaceAndPath("megabic", "returned_to_watch_commander");
    private static final ResourceLocation DRAGON_INVESTIGATION_QUEST =
            ResourceLocation.fromNamespaceAndPath("megadragons", "first_appearance");
    /**
     * Membership here selects the retreat-report turn-in text and the dragon-hunt offer text built
     * from the quest path.
     */
    private static final List<ResourceLocation> DRAGON_HUNT_QUESTS = List.of(
            DRAGON_INVESTIGATION_QUEST,
            ResourceLocation.fromNamespaceAndPath("megadragons", "ashen_fang_appearance"),
            ResourceLocation.fromNamespaceAndPath("megadragons", "white_silence_appearance"),
            ResourceLocation.fromNamespaceAndPath("megadragons", "sapphire_sentinel_appearance"),
            ResourceLocation.fromNamespaceAndPath("megadragons", "copper_thunder_appearance"),
            ResourceLocation.fromNamespaceAndPath("megadragons", "black_crown_appearance"));
    /**
     * Used only on turn-in, to choose the victory-report text.
     */
    private static final List<ResourceLocation> DRAGON_VICTORY_QUESTS = List.of(
            ResourceLocation.fromNamespaceAndPath("megadragons", "recover_first_omen_egg"),
            ResourceLocation.fromNamespaceAndPath("megadragons", "recover_ashen_fang_egg"),
            ResourceLocation.fromNamespaceAndPath("megadragons", "recover_white_silence_egg"),
            ResourceLocation.fromNamespaceAndPath("megadragons", "recover_sapphire_sentinel_egg"),
            ResourceLocation.fromNamespaceAndPath("megadragons", "recover_copper_thunder_egg"),
            ResourceLocation.fromNamespaceAndPath("megadragons", "recover_black_crown_egg"));
    private static final ResourceLocation CURSED_PYRAMID_REPORT_QUEST =
            ResourceLocation.fromNamespaceAndPath("megacataclysm", "act2_06_ancient_remnant");

    @Override public ResourceLocation id() { return ID; }
    @Override public String nameKey() { return "npc.megabic.watch_commander"; }
    @Override public boolean slimArms() { return true; }
    @Override public int visualVariant() { return 1; }
    @Override public int accentColor() { return 0xC8B45B; }
    @Override public ItemStack heldItem() { return new ItemStack(Items.SPYGLASS); }
    @Override public NpcWorkAnimation workAnimation() { return NpcWorkAnimation.SURVEY; }

    /**
     * Checks run in a fixed order and the first match wins, so a main turn-in outranks a main
     * offer, which outranks a side turn-in, which outranks a side offer. A player without a class
     * sees no marker.
     */
    @Override
    public NpcQuestMarker questMarker(ServerPlayer player) {
        if (ClassService.getPlayerClass(player) == PlayerClass.NONE) return NpcQuestMarker.NONE;
        // Until the smith quest is complete, only the meet-commander turn-in or the smith offer
        // can show, and no other quests are checked.
        if (!QuestService.isCompleted(player, MEET_SMITH_QUEST)) {
            if (QuestProgress.status(player, MEET_COMMANDER_QUEST) == QuestStatus.ACTIVE)
                return NpcQuestMarker.MAIN_TURN_IN;
            return QuestActivationAuthority.canActivate(player,
                    new QuestActivationIntent.Npc(MEET_SMITH_QUEST, ID))
                    ? NpcQuestMarker.MAIN_AVAILABLE : NpcQuestMarker.NONE;
        }
        if (QuestService.hasReadyQuestForNpc(player, ID, QuestCategory.MAIN)) return NpcQuestMarker.MAIN_TURN_IN;
        // && binds tighter than ||, so this reads as meet-commander active, or smith complete and
        // return-to-commander active. Example: smith done and return quest active gives
        // MAIN_TURN_IN even when no quest reports ready.
        if (QuestProgress.status(player, MEET_COMMANDER_QUEST) == QuestStatus.ACTIVE
                || QuestService.isCompleted(player, MEET_SMITH_QUEST)
                && QuestProgress.status(player, RETURN_TO_COMMANDER_QUEST) == QuestStatus.ACTIVE) {
            return NpcQuestMarker.MAIN_TURN_IN;
        }
        if (QuestService.hasAvailableQuestForNpc(player, ID, QuestCategory.MAIN)) return NpcQuestMarker.MAIN_AVAILABLE;
        // No category filter here, so a ready quest of any category counts. Ready main quests
        // already returned above.
        if (QuestService.hasReadyQuestForNpc(player, ID)) return NpcQuestMarker.SIDE_TURN_IN;
        // Same precedence as above: any listed side quest, or smith complete and a side quest
        // available.
        return !availableSideQuests(player).isEmpty()
                || QuestService.isCompleted(player, MEET_SMITH_QUEST)
                && QuestService.hasAvailableQuestForNpc(player, ID, QuestCategory.SIDE)
                ? NpcQuestMarker.SIDE_AVAILABLE : NpcQuestMarker.NONE;
    }

    @Override
    public void onConversationStarted(ServerPlayer player) {
        QuestService.onExternalTrigger(player, MEET_COMMANDER_TRIGGER);
        // The return trigger fires only once the smith quest is done and the return quest is
        // active, so talking earlier does not advance it.
        if (QuestService.isCompleted(player, MEET_SMITH_QUEST)
                && QuestProgress.status(player, RETURN_TO_COMMANDER_QUEST) == QuestStatus.ACTIVE) {
            QuestService.onExternalTrigger(player, RETURN_TO_COMMANDER_TRIGGER);
        }
    }

    @Override
    public NpcDialogue dialogue(ServerPlayer player) {
        if (ClassService.getPlayerClass(player) == PlayerClass.NONE) {
            // Without a class the player gets only a leave option, and handleChoice's smith gate
            // rejects anything else.
            return closeOnly("dialogue.megabic.commander.choose_class");
        }
        // Offers only accept_smith (when activation is allowed) and leave, which are the two ids
        // handleChoice accepts before the smith quest is done.
        if (!QuestService.isCompleted(player, MEET_SMITH_QUEST)) {
            List<NpcDialogue.Option> options = new ArrayList<>();
            if (QuestActivationAuthority.canActivate(player, new QuestActivationIntent.Npc(MEET_SMITH_QUEST, ID)))
                options.add(NpcDialogue.Option.quest("accept_smith",
                        "dialogue.megabic.option.accept_smith", NpcDialogue.QuestAction.ACCEPT, MEET_SMITH_QUEST, false));
            options.add(new NpcDialogue.Option("leave", "dialogue.megabic.option.leave", true));
            return new NpcDialogue("dialogue.megabic.commander.prepare_at_smith", options);
        }
        // The ready list is unfiltered by category, so turn-ins of any category are offered.
        NpcDialogue quests = questDialogue(QuestService.readyQuestIdsForNpc(player, ID),
                QuestService.availableQuestIdsForNpc(player, ID, QuestCategory.MAIN), availableSideQuests(player));
        if (quests != null) return quests;
        // Fallback when questDialogue has nothing to show; the closing text depends on whether the
        // first watch quest is still active.
        return closeOnly(QuestProgress.status(player, FIRST_WATCH_QUEST) == QuestStatus.ACTIVE
                ? "dialogue.megabic.commander.watch_active" : "dialogue.megabic.commander.watch_complete");
    }

    /**
     * Returns null when no topic was added, so the caller can fall back to a close-only dialogue.
     */
    static NpcDialogue questDialogue(List<ResourceLocation> ready, List<ResourceLocation> main,
                                     List<ResourceLocation> side) {
        NpcDialogueTopics topics = new NpcDialogueTopics("dialogue.megabic.option.leave");
        for (ResourceLocation quest : ready) {
            // Example: megadragons:ashen_fang_appearance gives "dragon_retreat_report", so the
            // body key ends "commander.dragon_retreat_report", the option text ends
            // "option.turn_in_dragon_retreat_report", and the id is
            // "turn_in_report:megadragons:ashen_fang_appearance". A quest in no list uses body
            // "turn_in_report" and option "turn_in_report".
            String report = quest.equals(CURSED_PYRAMID_REPORT_QUEST) ? "cursed_pyramid_report"
                    : DRAGON_HUNT_QUESTS.contains(quest) ? "dragon_retreat_report"
                    : DRAGON_VICTORY_QUESTS.contains(quest) ? "dragon_victory_report" : "report";
            topics.add("dialogue.megabic.commander." + (report.equals("report") ? "turn_in_report" : report),
                    NpcDialogue.Option.quest("turn_in_report:" + quest,
                            "dialogue.megabic.option.turn_in_" + report, NpcDialogue.QuestAction.TURN_IN, quest, false));
        }
        for (ResourceLocation quest : main) {
            // The smith quest is offered only in dialogue's pre-smith branch, so it is never
            // repeated here.
            if (MEET_SMITH_QUEST.equals(quest)) continue;
            // The first watch quest gets the fixed id "accept_watch", which handleChoice checks on
            // its own. Other main quests carry their id after "accept_main:".
            boolean watch = FIRST_WATCH_QUEST.equals(quest);
            topics.add(watch ? "dialogue.megabic.commander.offer_watch"
                            : "dialogue.megabic.commander.offer_main",
                    NpcDialogue.Option.quest(watch ? "accept_watch" : "accept_main:" + quest,
                            watch ? "dialogue.megabic.option.accept_watch"
                                    : "dialogue.megabic.option.accept_main",
                            NpcDialogue.QuestAction.ACCEPT, quest, false));
        }
        for (ResourceLocation quest : side) {
            boolean dragon = DRAGON_HUNT_QUESTS.contains(quest);
            // Only the path is used, so megadragons:first_appearance gives
            // "dialogue.megabic.commander.dragon_hunt.first_appearance", and quests sharing a path
            // would share text.
            topics.add(dragon ? dragonHuntBodyKey(quest) : "dialogue.megabic.commander.offer_side",
                    NpcDialogue.Option.quest(ACCEPT_SIDE_PREFIX + quest,
                            dragon ? "dialogue.megabic.option.accept_dragon_hunt"
                                    : quest.equals(OgreRoadIntroIds.FIND_MERCHANT)
                                    ? "dialogue.megabic.commander.accept_ogre_road"
                                    : "dialogue.megabic.option.accept_side",
                            NpcDialogue.QuestAction.ACCEPT, quest, false));
        }
        return topics.isEmpty() ? null
                : topics.build("dialogue.megabic.commander.watch_complete");
    }

    private static final String ACCEPT_MAIN_PREFIX = "accept_main:";

    @Override public NpcActionResult handleChoice(ServerPlayer player, String choiceId) {
        // Before the smith quest is complete, any id other than accept_smith and leave fails here,
        // whatever menu it came from.
        if (!QuestService.isCompleted(player, MEET_SMITH_QUEST)
                && !"accept_smith".equals(choiceId) && !"leave".equals(choiceId))
            return unavailable();
        if (choiceId.startsWith("turn_in_report:")) {
            // tryParse returns null for a malformed id, which gives the failure result instead of
            // an exception. Whether the quest can be turned in is left to turnInQuestFromNpc.
            ResourceLocation report = ResourceLocation.tryParse(choiceId.substring(
                    "turn_in_report:".length()));
            return report != null && QuestService.turnInQuestFromNpc(player, report, ID)
                    ? NpcActionResult.success(NpcActionResult.Effect.COMPLETED, report)
                    : unavailable();
        }
        // Activation is checked again when the choice arrives, because the offer may have been
        // built under different quest state.
        if ("accept_smith".equals(choiceId) && !QuestService.isCompleted(player, MEET_SMITH_QUEST)
                && QuestActivationAuthority.canActivate(player,
                new QuestActivationIntent.Npc(MEET_SMITH_QUEST, ID))) {
            return QuestActivationAuthority.activate(player,
                    new QuestActivationIntent.Npc(MEET_SMITH_QUEST, ID))
                    ? NpcActionResult.success(NpcActionResult.Effect.ACCEPTED, MEET_SMITH_QUEST)
                    : unavailable();
        }
        // Requires the smith quest to be complete and activation to be allowed before activating
        // the first watch quest.
        if ("accept_watch".equals(choiceId) && QuestService.isCompleted(player, MEET_SMITH_QUEST)
                && QuestActivationAuthority.canActivate(player,
                new QuestActivationIntent.Npc(FIRST_WATCH_QUEST, ID))) {
            return QuestActivationAuthority.activate(player,
                    new QuestActivationIntent.Npc(FIRST_WATCH_QUEST, ID))
                    ? NpcActionResult.success(NpcActionResult.Effect.ACCEPTED, FIRST_WATCH_QUEST)
                    : unavailable();
        }
        if (choiceId.startsWith(ACCEPT_MAIN_PREFIX)) {
            ResourceLocation offeredQuest = ResourceLocation.tryParse(choiceId.substring(
                    ACCEPT_MAIN_PREFIX.length()));
            // There is no separate canActivate check here; activate's own result decides success.
            return offeredQuest != null && QuestActivationAuthority.activate(player,
                    new QuestActivationIntent.Npc(offeredQuest, ID))
                    ? NpcActionResult.success(NpcActionResult.Effect.ACCEPTED, offeredQuest)
                    : unavailable();
        }
        if (choiceId.startsWith(ACCEPT_SIDE_PREFIX)) {
            ResourceLocation offeredQuest = ResourceLocation.tryParse(choiceId.substring(
                    ACCEPT_SIDE_PREFIX.length()));
            return offeredQuest != null && QuestActivationAuthority.activate(player,
                    new QuestActivationIntent.Npc(offeredQuest, ID))
                    ? NpcActionResult.success(NpcActionResult.Effect.ACCEPTED, offeredQuest)
                    : unavailable();
        }
        // Leave gives no action. An id matching nothing above gets the same failure as a rejected
        // choice.
        return "leave".equals(choiceId) ? NpcActionResult.none() : unavailable();
    }

    private static NpcActionResult unavailable() {
        // Every rejected or failed choice returns this one failure key.
        return NpcActionResult.failure("screen.megacore.dialogue.failure_unavailable");
    }

    private static List<ResourceLocation> availableSideQuests(ServerPlayer player) {
        return QuestService.availableQuestIdsForNpc(player, ID, QuestCategory.SIDE);
    }

    private static String dragonHuntBodyKey(ResourceLocation questId) {
        // Builds the dragon-hunt body key from the quest path alone, dropping the namespace.
        return "dialogue.megabic.commander.dragon_hunt." + questId.getPath();
    }

    /**
     * Builds a dialogue whose only option is leave, with the same id and text key that
     * handleChoice answers with no action.
     */
    private static NpcDialogue closeOnly(String bodyKey) {
        return new NpcDialogue(bodyKey, List.of(new NpcDialogue.Option(
                "leave", "dialogue.megabic.option.leave", true)));
    }
}
