/*
 * Brings a player's stored course state up to the current curriculum. reconcile always runs three
 * passes: reconcileCurriculum, reconcileSequence and reconcileOnboarding. The first and last are
 * guarded by one-shot flags in SpiritCourse.data (curriculum_v4 and onboarding_v3). After these
 * passes, players below story_version 2 get a one-time legacy conversion. That conversion
 * completes lessons whose legacy quests were all completed, reactivates at most one lesson the
 * player had accepted, writes story_version 2, and then reruns reconcileSequence.
 * reconcileOnboarding requires story_version 2, so it waits for a later call after the legacy
 * conversion.
 */
package com.elneren.megamalum;

import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestCompletionIntent;
import com.elneren.megacore.quest.QuestCompletionResult;
import com.elneren.megacore.quest.QuestMigrationAuthority;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

final class CourseMigration {
	/**
	 * Every activation and completion in this class is issued as a Migration intent under this one
	 * authority.
	 */
	private static final QuestMigrationAuthority AUTHORITY = QuestMigrationAuthority.MALUM_NATIVE_STORY;

	private CourseMigration() {
	}

	/**
	 * Qualified ids pass through unchanged. The three listed ids keep their bare name, and any
	 * other id gets a "course_" prefix. For example, "well" becomes megamalum:course_well, while
	 * "discuss_well" stays megamalum:discuss_well.
	 */
	static ResourceLocation legacyKey(String id) {
		if (id.contains(":")) {
			return CourseLesson.key(id);
		}
		return CourseLesson.key(Set.of("first_pages", "discuss_well", "well_experiment").contains(id)
				? id : "course_" + id);
	}

	/**
	 * An empty list gives false, so a lesson with no legacy_done entries is never completed from
	 * legacy progress.
	 */
	static boolean allProven(List<String> ids, Predicate<String> completed) {
		return !ids.isEmpty() && ids.stream().allMatch(completed);
	}

	static void reconcile(ServerPlayer player) {
		CompoundTag data = SpiritCourse.data(player);
		reconcileCurriculum(player, data);
		reconcileSequence(player);
		reconcileOnboarding(player, data);
		// The three passes above run on every call. The legacy conversion below runs only for
		// eligible players still below story_version 2.
		if (data.getInt("story_version") >= 2 || !MalumIntro.eligible(player)) {
			return;
		}
		// The old pending kit is kept under retired_kit_pending and removed from its original key.
		if (data.contains("pending")) {
			data.put("retired_kit_pending", data.getCompound("pending").copy());
			data.remove("pending");
		}
		// This skips lessons already ever completed. It completes the others only when every one
		// of their legacy_done quests was ever completed, activating the quest first if the player
		// has no record of it.
		for (CourseLesson lesson : SpiritCourse.LESSONS) {
			if (QuestProgress.everCompleted(player, lesson.questId())
					|| !allProven(lesson.legacyDone(), id -> QuestProgress.everCompleted(player, legacyKey(id)))) {
				continue;
			}
			if (!QuestProgress.hasQuest(player, lesson.questId())) {
				QuestActivationAuthority.activate(player,
						new QuestActivationIntent.Migration(lesson.questId(), AUTHORITY));
			}
			QuestCompletionResult result = QuestService.completeQuest(player,
					new QuestCompletionIntent.Migration(lesson.questId(), AUTHORITY));
			// Any other result throws before story_version is written. The whole conversion then
			// repeats on the next reconcile.
			if (result != QuestCompletionResult.COMPLETED && result != QuestCompletionResult.ALREADY_COMPLETED) {
				throw new IllegalStateException("Cannot preserve Malum outcome " + lesson.id() + ": " + result);
			}
		}
		// This finds the first lesson in list order that has no quest and whose legacy_active
		// quests include an ACTIVE one, and activates it. The break stops after the first
		// successful activation. A failed activation moves on to later lessons.
		for (CourseLesson lesson : SpiritCourse.LESSONS) {
			if (QuestProgress.hasQuest(player, lesson.questId())) {
				continue;
			}
			boolean wasAccepted = lesson.legacyActive().stream().anyMatch(id ->
					QuestProgress.hasQuest(player, legacyKey(id))
							&& QuestProgress.status(player, legacyKey(id)) == QuestStatus.ACTIVE);
			if (wasAccepted && QuestActivationAuthority.activate(player,
					new QuestActivationIntent.Migration(lesson.questId(), AUTHORITY))) {
				break;
			}
		}
		// The version is written only after both loops finish without throwing.
		data.putInt("story_version", 2);
		if (QuestProgress.everCompleted(player, MalumIntro.QUEST)) {
			data.putBoolean("read_intro", true);
		}
		// Runs again because the loop above may have activated a lesson that is not the current
		// one.
		reconcileSequence(player);
	}

	private static void reconcileCurriculum(ServerPlayer player, CompoundTag data) {
		if (data.getBoolean("curriculum_v4") || !MalumIntro.eligible(player)) {
			return;
		}
		// A device lesson counts as demonstrated when any one of its listed lessons was ever
		// completed, is awaiting NPC turn-in, or was recorded as ready by reconcileSequence.
		Map<String, List<String>> proofs = Map.of(
				"story_totem_base", List.of("story_healing", "story_soulwood", "story_sapling"),
				"story_brazier", List.of("story_pact", "story_unbinding"),
				"story_copper", List.of("story_metal", "story_control", "story_wind"));
		for (var entry : proofs.entrySet()) {
			CourseLesson lesson = SpiritCourse.find(entry.getKey());
			if (QuestProgress.everCompleted(player, lesson.questId())) {
				continue;
			}
			boolean proven = entry.getValue().stream().anyMatch(id ->
					QuestProgress.everCompleted(player, CourseLesson.key(id))
							|| QuestService.isAwaitingNpcTurnIn(player, CourseLesson.key(id))
							|| CourseSequence.wasReady(data, id));
			if (!proven) {
				continue;
			}
			if (!QuestProgress.hasQuest(player, lesson.questId())) {
				QuestActivationAuthority.activate(player,
						new QuestActivationIntent.Migration(lesson.questId(), AUTHORITY));
			}
			QuestCompletionResult result = QuestService.completeQuest(player,
					new QuestCompletionIntent.Migration(lesson.questId(), AUTHORITY));
			if (result != QuestCompletionResult.COMPLETED && result != QuestCompletionResult.ALREADY_COMPLETED) {
				throw new IllegalStateException("Cannot preserve demonstrated device use: " + lesson.id()
						+ ": " + result);
			}
		}
		// The flag is set only after the loop, so a throw leaves it unset and the pass repeats.
		data.putBoolean("curriculum_v4", true);
	}

	static void reconcileSequence(ServerPlayer player) {
		if (!MalumIntro.eligible(player)) {
			return;
		}
		// Collects lessons that are non-optional, not completed, ACTIVE, and not the current next
		// lesson, in list order.
		List<CourseLesson> deferred = CourseSequence.deferred(SpiritCourse.LESSONS,
				id -> QuestProgress.everCompleted(player, CourseLesson.key(id)),
				id -> QuestProgress.status(player, CourseLesson.key(id)) == QuestStatus.ACTIVE);
		if (deferred.isEmpty()) {
			return;
		}
		CompoundTag data = SpiritCourse.data(player);
		// One inventory snapshot is shared by every acquire call below.
		List<ItemStack> inventory = CourseInventory.snapshot(player);
		boolean untracked = false;
		for (CourseLesson lesson : deferred) {
			// Obtain lessons may be credited from the inventory. Readiness is remembered when the
			// item was obtained or quest progress is at least 1, which later lets
			// reconcileCurriculum treat the lesson as proof.
			boolean obtained = lesson.kind().equals("obtain") && SpiritCourse.acquire(player, lesson, inventory);
			CourseSequence.rememberReady(data, lesson.id(),
					obtained || QuestProgress.current(player, lesson.questId()) >= 1);
			QuestProgress.setStatus(player, lesson.questId(), QuestStatus.LOCKED);
			QuestProgress.clearTarget(player, lesson.questId());
			// Records, before clearing, whether the tracked quest was one of the locked lessons.
			untracked |= lesson.questId().equals(QuestProgress.trackedQuestId(player));
			if (lesson.questId().equals(QuestProgress.trackedQuestId(player))) {
				QuestProgress.setTrackedQuest(player, null);
			}
		}
		// Tracking moves to the next lesson only if its quest is ACTIVE. When every non-optional
		// lesson is done, next returns "" and find is expected to give null.
		if (untracked) {
			CourseLesson next = SpiritCourse.find(CourseSequence.next(SpiritCourse.LESSONS,
					id -> QuestProgress.everCompleted(player, CourseLesson.key(id))));
			if (next != null && QuestProgress.status(player, next.questId()) == QuestStatus.ACTIVE) {
				QuestProgress.setTrackedQuest(player, next.questId());
			}
		}
		// Sync happens only when at least one lesson was deferred.
		QuestService.syncAll(player, "");
	}

	private static void reconcileOnboarding(ServerPlayer player, CompoundTag data) {
		if (data.getBoolean("onboarding_v3") || data.getInt("story_version") < 2) {
			return;
		}
		// The whole pass is skipped once story_ornate_ring was ever completed. Each of the five
		// lessons is locked when it is ACTIVE, not awaiting turn-in, and missing a completed
		// prerequisite. A lesson with an empty prerequisite list passes allMatch and is never
		// locked.
		if (!QuestProgress.everCompleted(player, CourseLesson.key("story_ornate_ring"))) {
			for (String id : List.of("story_ornate_ring", "story_jar", "story_crucible", "story_glass", "story_lights")) {
				CourseLesson lesson = SpiritCourse.find(id);
				if (lesson != null && QuestProgress.hasQuest(player, lesson.questId())
						&& QuestProgress.status(player, lesson.questId()) == QuestStatus.ACTIVE
						&& !QuestService.isAwaitingNpcTurnIn(player, lesson.questId())
						&& !lesson.prerequisites().stream().allMatch(p ->
						QuestProgress.everCompleted(player, CourseLesson.key(p)))) {
					QuestProgress.setStatus(player, lesson.questId(), QuestStatus.LOCKED);
					QuestProgress.clearTarget(player, lesson.questId());
					if (lesson.questId().equals(QuestProgress.trackedQuestId(player))) {
						QuestProgress.setTrackedQuest(player, null);
					}
				}
			}
		}
		data.putBoolean("onboarding_v3", true);
	}
}
