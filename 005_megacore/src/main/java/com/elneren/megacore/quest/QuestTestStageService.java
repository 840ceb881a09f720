/*
 * Puts a player's quest journal into a test stage and undoes it again. A test-stage definition is
 * looked up by act and stage. Then the progress of every quest the activation could touch is
 * backed up and those quests are cleared. Each prerequisite is then completed from the root of the
 * chain down, and the target is activated last. A rejection after the backup restores it and sends
 * a status message to the player; success syncs every participant with an empty message. restore
 * reverts a test stage from the same backup that activate saves.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.api.AuthoredQuestLocationRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class QuestTestStageService {
    private QuestTestStageService() {
    }

    /**
     * An unknown act/stage pair becomes a null definition, which the private overload turns into a
     * null result.
     */
    public static @Nullable ActivationResult activate(ServerPlayer player, int act, int stage) {
        return activate(player, QuestTestStageRepository.get(act, stage).orElse(null));
    }

    /**
     * Every refusal returns null, so callers cannot tell which check failed. All checks up to the
     * backup run before any saved state changes.
     */
    private static @Nullable ActivationResult activate(ServerPlayer player, @Nullable QuestTestStageDefinition stageDefinition) {
        if (stageDefinition == null) {
            return null;
        }
        QuestDefinition target = QuestRepository.get(stageDefinition.questId()).orElse(null);
        if (target == null || target.location() == null || !target.usesPartyProgressRuntime()) {
            return null;
        }
        List<QuestDefinition> prerequisiteChain = prerequisiteChain(target);
        QuestActivationIntent.TestStage targetIntent = new QuestActivationIntent.TestStage(
                target.id(), stageDefinition.act(), stageDefinition.stage());
        // An empty chain means either a prerequisite cycle or a prerequisite id missing from the
        // repository (see prerequisiteChain).
        if (prerequisiteChain.isEmpty() || !QuestActivationAuthority.canActivate(player, targetIntent)) {
            return null;
        }

        // The scope is built from three parts: every quest on the target's page, the whole
        // prerequisite chain, and everything transitively downstream of either. The same set
        // drives both the backup and the clearing below, so every cleared quest is part of what
        // restore brings back.
        List<QuestDefinition> chapterDefinitions = QuestRepository.all().stream().filter(definition ->
                definition.pageId().equals(target.pageId())).toList();
        Set<ResourceLocation> backupScope = new HashSet<>();
        chapterDefinitions.stream().map(QuestDefinition::id).forEach(backupScope::add);
        prerequisiteChain.stream().map(QuestDefinition::id).forEach(backupScope::add);
        includeDependentQuests(backupScope, QuestRepository.all());
        // Personal weapon claim quests are dropped from the scope, so they are neither backed up
        // nor cleared.
        backupScope.removeIf(QuestDefinition::isPersonalWeaponClaim);
        // Nothing has been cleared yet at this point, so returning after the message leaves the
        // journal as it was.
        if (!QuestProgress.saveTestBackup(player, List.copyOf(backupScope))) {
            QuestService.syncAll(player,
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u0436\u0443\u0440\u043d\u0430\u043b\u0430 \u043c\u0438\u0440\u0430");
            return null;
        }

        for (ServerPlayer member : participants(player)) {
            QuestEncounterHudService.close(member);
        }
        // Keeps repository order through the LinkedHashMap and keeps the first definition when an
        // id appears twice.
        List<QuestDefinition> clearedDefinitions = QuestRepository.all().stream()
                .filter(definition -> backupScope.contains(definition.id()))
                .collect(Collectors.toMap(QuestDefinition::id, definition -> definition,
                        (first, ignored) -> first, LinkedHashMap::new))
                .values().stream().toList();
        // For each cleared quest, its reward seal, owned target and progress entry are removed.
        for (QuestDefinition definition : clearedDefinitions) {
            QuestRewardChestService.removeSeal(player, definition.id());
            QuestTargetingService.discardOwnedQuestTarget(player, definition.id());
            QuestProgress.removeQuest(player, definition.id());
        }
        // Only the target's saved location is cleared; the locations of other cleared quests are
        // left as they are.
        clearSavedLocation(player, target);

        // The chain runs root first and target last. Earlier quests are completed through the
        // test-stage prerequisite intent, and quests that do not use the party progress runtime
        // are skipped.
        for (QuestDefinition definition : prerequisiteChain) {
            if (!definition.usesPartyProgressRuntime()) {
                continue;
            }
            boolean targetDefinition = definition.id().equals(target.id());
            if (targetDefinition) {
                // Restoring the backup here undoes both the clearing and any prerequisites already
                // completed in this loop.
                if (!QuestActivationAuthority.activate(player, targetIntent)) {
                    QuestProgress.restoreTestBackup(player);
                    QuestService.syncAll(player,
                            "\u0422\u0435\u0441\u0442\u043e\u0432\u044b\u0439 \u044d\u0442\u0430\u043f \u043e\u0442\u043a\u043b\u043e\u043d\u0451\u043d activation authority; \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043e");
                    return null;
                }
                continue;
            }
            QuestCompletionResult completion = completePrerequisite(player, definition.id(), stageDefinition.act(), stageDefinition.stage());
            if (completion != QuestCompletionResult.COMPLETED) {
                QuestProgress.restoreTestBackup(player);
                QuestService.syncAll(player,
                        "\u0422\u0435\u0441\u0442\u043e\u0432\u044b\u0439 \u044d\u0442\u0430\u043f \u043e\u0442\u043a\u043b\u043e\u043d\u0451\u043d completion authority; \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043e");
                return null;
            }
        }
        for (ServerPlayer member : participants(player)) {
            QuestService.syncAll(member, "");
        }
        return new ActivationResult(stageDefinition.act(), stageDefinition.stage(), stageDefinition.name(), target.id());
    }

    /**
     * Grows the scope in place until a full pass adds nothing. Example: scope {A} with definitions
     * listed as C (prerequisite B), then B (prerequisite A). Pass one adds B, pass two adds C, and
     * pass three adds nothing and stops. The loop ends because the scope only grows and is bounded
     * by the definitions.
     */
    static void includeDependentQuests(Set<ResourceLocation> scope, Collection<QuestDefinition> definitions) {
        boolean changed;
        do {
            changed = false;
            for (QuestDefinition definition : definitions) {
                if (definition.prerequisite() != null && scope.contains(definition.prerequisite())) {
                    changed |= scope.add(definition.id());
                }
            }
        } while (changed);
    }

    /**
     * Returns QuestService's result unchanged; the act and stage travel inside the intent.
     */
    public static QuestCompletionResult completePrerequisite(ServerPlayer player, ResourceLocation questId, int act, int stage) {
        return QuestService.completeQuest(player, new QuestCompletionIntent.TestStagePrerequisite(questId, act, stage));
    }

    /**
     * Does nothing when the quest has no location or its dimension is not loaded. Authored
     * locations are cleared per player through the registry, and other locations through
     * level-wide planning.
     */
    private static void clearSavedLocation(ServerPlayer player, QuestDefinition definition) {
        QuestLocationDefinition location = definition.location();
        if (location == null) {
            return;
        }
        ResourceKey<Level> dimensionKey = ResourceKey.create(Registries.DIMENSION, location.dimension());
        ServerLevel level = player.getServer().getLevel(dimensionKey);
        if (level == null) {
            return;
        }
        if (location.authoredLocation() != null) {
            AuthoredQuestLocationRegistry.clearSavedLocation(level, player, definition);
        } else {
            WorldQuestLocationPlanning.clear(level, definition);
        }
    }

    /**
     * Seals and owned targets of the backed-up quests are removed before the restore. On success
     * every participant is re-initialised; with no backup, a message is sent and false is
     * returned.
     */
    public static boolean restore(ServerPlayer player) {
        for (ServerPlayer member : participants(player)) {
            QuestEncounterHudService.close(member);
        }
        for (ResourceLocation questId : QuestProgress.testBackupScope(player)) {
            QuestRewardChestService.removeSeal(player, questId);
            QuestTargetingService.discardOwnedQuestTarget(player, questId);
        }
        if (!QuestProgress.restoreTestBackup(player)) {
            QuestService.syncAll(player,
                    "\u0421\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u043e\u0433\u043e \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u044f \u0434\u043e \u0442\u0435\u0441\u0442\u043e\u0432 \u043d\u0435\u0442");
            return false;
        }
        for (ServerPlayer member : participants(player)) {
            QuestService.initializePlayer(member);
        }
        return true;
    }

    /**
     * Starts from a copy of the online party members, so appending the actor when absent leaves
     * PartyContext's collection untouched.
     */
    private static List<ServerPlayer> participants(ServerPlayer actor) {
        List<ServerPlayer> result = new ArrayList<>(PartyContext.onlineMembers(actor.getServer()));
        if (!result.contains(actor)) {
            result.add(actor);
        }
        return result;
    }

    /**
     * Follows prerequisite links from the target up to a root, then reverses them. Example: C
     * requires B, B requires A, and A requires nothing. The walk collects [C, B, A] and returns
     * [A, B, C]. A repeated id or an unresolvable prerequisite yields an empty list, and the
     * returned list is immutable.
     */
    private static List<QuestDefinition> prerequisiteChain(QuestDefinition target) {
        List<QuestDefinition> reversed = new ArrayList<>();
        Set<ResourceLocation> visited = new HashSet<>();
        QuestDefinition current = target;
        while (current != null) {
            if (!visited.add(current.id())) {
                return List.of();
            }
            reversed.add(current);
            ResourceLocation prerequisiteId = current.prerequisite();
            if (prerequisiteId == null) {
                break;
            }
            current = QuestRepository.get(prerequisiteId).orElse(null);
            if (current == null) {
                return List.of();
            }
        }
        Collections.reverse(reversed);
        return List.copyOf(reversed);
    }

    /**
     * Returned on success so the caller can report the act, stage, stage name and target quest id.
     */
    public record ActivationResult(int act, int stage, String name, ResourceLocation questId) {
    }
}
