/*
 * Wraps another NPC role and adds the Malum course to it: the intro book offer, per-lesson accept
 * and report options, the awakening choice and quest markers, and it passes anything it does not
 * recognise to the delegate. Lesson choice ids carry the lesson id after a prefix, and quest
 * actions are rewritten into those ids, so both paths share the same checks. Course state is
 * reconciled and then evaluated before dialogue or choices read it.
 */
package com.elneren.megamalum;

import com.elneren.megacore.npc.DelegatingNpcRole;
import com.elneren.megacore.npc.NpcActionResult;
import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.npc.NpcQuestMarker;
import com.elneren.megacore.npc.NpcRole;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;

import java.util.ArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Adds the Malum course options, markers and quest actions to Torvin's role. */
final class TorvinMalumRole extends DelegatingNpcRole {
    static final String RECOVER = "megamalum_encyclopedia";
    /**
     * These prefixes are joined with a lesson id to form choice ids; for example, ACCEPT plus
     * "first_pages" gives "megamalum_accept_first_pages".
     */
    private static final String ACCEPT = "megamalum_accept_";
    private static final String REPORT = "megamalum_report_";

    TorvinMalumRole(NpcRole delegate) { super(delegate); }
    /**
     * True only for eligible players who have not started the intro, lack the book, or lack the
     * intro quest; any one of these is enough to offer the book again.
     */
    private boolean offerBook(ServerPlayer player) {
        return MalumIntro.eligible(player) && (!MalumIntro.state(player).started() || !MalumIntro.hasBook(player)
            || !QuestProgress.hasQuest(player, MalumIntro.QUEST));
    }

    @Override
    public NpcDialogue dialogue(ServerPlayer player) {
        CourseMigration.reconcile(player);
        SpiritCourse.evaluate(player);
        NpcDialogue original = super.dialogue(player);
        ArrayList<NpcDialogue.Option> options = new ArrayList<>(original.options());
        if (offerBook(player)) {
            // If the player already holds the quest, this is a plain recovery choice; otherwise it
            // is a quest option that accepts the intro quest.
            NpcDialogue.Option option = QuestProgress.hasQuest(player, MalumIntro.QUEST)
                ? new NpcDialogue.Option(RECOVER, "dialogue.megamalum.recover", false)
                : NpcDialogue.Option.quest(RECOVER, "dialogue.megamalum.introduce",
                    NpcDialogue.QuestAction.ACCEPT, MalumIntro.QUEST, false);
            // Inserts the option ahead of the current last option, so the delegate's final option
            // stays at the end; Math.max keeps the index at 0 when the list is empty.
            options.add(Math.max(0, options.size() - 1), option);
        }
        for (CourseLesson lesson : SpiritCourse.LESSONS) {
            NpcDialogue.Option option = null;
            // Reporting is checked before offering, so each lesson yields at most one option; the
            // lesson with id first_pages never gets an accept option here.
            if (SpiritCourse.canReport(player, lesson)) {
                option = NpcDialogue.Option.quest(REPORT + lesson.id(), lesson.textKey() + ".turn_in",
                    NpcDialogue.QuestAction.TURN_IN, lesson.questId(), false);
            } else if (!lesson.id().equals("first_pages") && SpiritCourse.canOffer(player, lesson)) {
                option = NpcDialogue.Option.quest(ACCEPT + lesson.id(), lesson.textKey() + ".accept",
                    NpcDialogue.QuestAction.ACCEPT, lesson.questId(), false);
            }
            if (option != null) options.add(Math.max(0, options.size()
                - 1), option);
        }
        if (SpiritCourse.canAwaken(player)) options.add(Math.max(0, options.size()
            - 1), new NpcDialogue.Option("megamalum_awaken", "dialogue.megamalum.awaken", false));
        return new NpcDialogue(original.bodyKey(), options);
    }

    @Override
    public NpcActionResult handleChoice(ServerPlayer player, String choiceId) {
        CourseMigration.reconcile(player);
        SpiritCourse.evaluate(player);
        if (choiceId.startsWith(ACCEPT)) {
            CourseLesson lesson = SpiritCourse.find(choiceId.substring(ACCEPT.length()));
            return lesson != null && SpiritCourse.accept(player, lesson)
                ? NpcActionResult.success(NpcActionResult.Effect.ACCEPTED, lesson.questId()) : unavailable();
        }
        if (choiceId.startsWith(REPORT)) {
            CourseLesson lesson = SpiritCourse.find(choiceId.substring(REPORT.length()));
            if (lesson == null || !SpiritCourse.canReport(player, lesson) || !QuestService.turnInQuestFromNpc(player, lesson.questId(), MalumIntro.TORVIN))
                return unavailable();
            player.sendSystemMessage(Component.translatable(lesson.textKey() + ".report"));
            return NpcActionResult.success(NpcActionResult.Effect.COMPLETED, lesson.questId());
        }
        if (choiceId.equals("megamalum_awaken")) {
            // Read before awaken runs, so the effect shows whether the awakening quest was active
            // before the call: COMPLETED if it was, UPDATED otherwise.
            boolean questActive = SpiritCourse.at(player, "story_awakening");
            return SpiritCourse.awaken(player)
                ? NpcActionResult.success(questActive ? NpcActionResult.Effect.COMPLETED
                    : NpcActionResult.Effect.UPDATED, CourseLesson.key("story_awakening"))
                : NpcActionResult.failure("message.megamalum.awaken_requirements");
        }
        if (choiceId.equals(RECOVER)) {
            // Checks offerBook again at choice time, so the choice fails as unavailable once the
            // conditions that showed it no longer hold.
            return offerBook(player) && MalumIntro.beginOrRecover(player)
                ? NpcActionResult.success(NpcActionResult.Effect.UPDATED, MalumIntro.QUEST) : unavailable();
        }
        NpcActionResult result = super.handleChoice(player, choiceId);
        // After the delegate's oath choice succeeds, the intro is started as well; its boolean
        // result is ignored and the delegate's result is returned.
        if (choiceId.equals("swear_oath") && result.status() == NpcActionResult.Status.SUCCESS)
            MalumIntro.beginOrRecover(player);
        return result;
    }

    /**
     * A marker from the delegate wins; only when it is NONE does a reportable lesson give
     * SIDE_TURN_IN, which takes priority over SIDE_AVAILABLE for an offerable book or lesson.
     */
    private NpcQuestMarker extend(NpcQuestMarker original, ServerPlayer player) {
        if (original != NpcQuestMarker.NONE) return original;
        if (SpiritCourse.LESSONS.stream().anyMatch(lesson -> SpiritCourse.canReport(player, lesson)))
            return NpcQuestMarker.SIDE_TURN_IN;
        return offerBook(player) || SpiritCourse.LESSONS.stream().anyMatch(lesson -> SpiritCourse.canOffer(player, lesson))
            ? NpcQuestMarker.SIDE_AVAILABLE : original;
    }

    @Override public NpcQuestMarker questMarker(ServerPlayer player) { return extend(super.questMarker(player), player); }
    @Override public NpcQuestMarker questMarker(ServerPlayer player, Entity viewer) {
        return extend(super.questMarker(player, viewer), player);
    }

    private static NpcActionResult unavailable() {
        return NpcActionResult.failure("screen.megacore.dialogue.failure_unavailable");
    }

    @Override
    public NpcActionResult handleQuestAction(ServerPlayer player, NpcDialogue.QuestAction action, ResourceLocation questId) {
        if (action == NpcDialogue.QuestAction.ACCEPT && questId.equals(MalumIntro.QUEST))
            return MalumIntro.beginOrRecover(player) ? NpcActionResult.success(NpcActionResult.Effect.ACCEPTED, questId) : unavailable();
        // Any action other than ACCEPT is mapped to the REPORT prefix, so quest actions pass
        // through the same checks as dialogue choices.
        for (CourseLesson lesson : SpiritCourse.LESSONS) if (questId.equals(lesson.questId()))
            return handleChoice(player, (action == NpcDialogue.QuestAction.ACCEPT ? ACCEPT : REPORT) + lesson.id());
        return super.handleQuestAction(player, action, questId);
    }
}
