/*
 * Turns quest definitions into immutable activation rules, checks each rule's authorities, and
 * indexes which quests continue from which. build adds auto_start prerequisites and location
 * repair migrations to each rule, then passes the rules to buildRules. buildRules validates each
 * rule, builds the map from predecessor to successors, and rejects cycles before the graph is
 * created. After construction both maps are read-only lookups.
 */
package com.elneren.megacore.quest;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Builds and validates the normal quest activation authorities. */
public final class QuestActivationGraph {
    /**
     * Rules keyed by quest id, kept in the order they were given to buildRules.
     */
    private final Map<ResourceLocation, QuestActivationRule> rules;
    /**
     * Maps a predecessor quest id to the quests that list it as an internal predecessor; a quest
     * nobody continues from has no entry.
     */
    private final Map<ResourceLocation, List<ResourceLocation>> successors;

    private QuestActivationGraph(Map<ResourceLocation, QuestActivationRule> rules,
            Map<ResourceLocation, List<ResourceLocation>> successors) {
        // Both maps are copied into fresh LinkedHashMaps before wrapping, so input order is kept
        // and the caller's maps can't change the graph afterwards.
        this.rules = Collections.unmodifiableMap(new LinkedHashMap<>(rules));
        this.successors = Collections.unmodifiableMap(new LinkedHashMap<>(successors));
    }

    public static QuestActivationGraph build(Collection<QuestDefinition> definitions) {
        List<QuestActivationRule> rules = new ArrayList<>();
        for (QuestDefinition definition : definitions) {
            Set<ResourceLocation> internalPredecessors =
                    new LinkedHashSet<>(definition.activation().internalPredecessors());
            // An auto_start quest gains its prerequisite as an internal predecessor, which makes
            // it an internal-transition quest; if the same definition also names an offer NPC or
            // world triggers, buildRules rejects it for declaring two authorities.
            if (definition.autoStart()) {
                if (definition.prerequisite() == null) {
                    throw new IllegalArgumentException(
                            "auto_start quest must declare a prerequisite: " + definition.id());
                }
                internalPredecessors.add(definition.prerequisite());
            }

            Set<ResourceLocation> migrations =
                    new LinkedHashSet<>(definition.activation().migrationOperations());
            // A structure-tagged location always adds both location repair migrations on top of
            // any declared ones, and the set drops them if they were already declared.
            if (definition.location() != null && definition.location().structureTag() != null) {
                migrations.add(QuestMigrationAuthority.LOCATION_TRANSITION_REPAIR.id());
                migrations.add(QuestMigrationAuthority.UNSEEDED_LOCATION_REPAIR.id());
            }
            rules.add(new QuestActivationRule(
                    definition.id(),
                    definition.offerNpc(),
                    Set.copyOf(definition.activation().worldTriggers()),
                    Set.copyOf(internalPredecessors),
                    Set.copyOf(migrations),
                    definition.repeatable()));
        }
        return buildRules(rules);
    }

    public static QuestActivationGraph buildRules(Collection<QuestActivationRule> sourceRules) {
        Map<ResourceLocation, QuestActivationRule> rules = new LinkedHashMap<>();
        for (QuestActivationRule rule : sourceRules) {
            // put returns the earlier rule for a repeated id, so a second rule for the same quest
            // fails instead of silently replacing the first.
            if (rules.put(rule.questId(), rule) != null) {
                throw new IllegalArgumentException("Duplicate quest activation rule: " + rule.questId());
            }
        }
        Map<ResourceLocation, List<ResourceLocation>> successors = new LinkedHashMap<>();
        for (QuestActivationRule rule : rules.values()) {
            // Counts the normal authority kinds present: an NPC role, any world trigger, any
            // internal predecessor. Example: an NPC plus two triggers gives 2 and is rejected, and
            // none gives 0 and is rejected too. Migrations are not counted.
            int normalAuthorities = (rule.npcRoleId() == null ? 0 : 1)
                    + (rule.worldTriggers().isEmpty() ? 0 : 1)
                    + (rule.internalPredecessors().isEmpty() ? 0 : 1);
            if (normalAuthorities != 1) {
                throw new IllegalArgumentException(
                        "Quest must declare exactly one normal activation authority: " + rule.questId());
            }
            if (rule.repeatable() && rule.npcRoleId() == null) {
                throw new IllegalArgumentException("Repeatable quest must be owned by an NPC: " + rule.questId());
            }
            for (ResourceLocation migration : rule.migrationOperations()) {
                if (QuestMigrationAuthority.fromId(migration).isEmpty()) {
                    throw new IllegalArgumentException(
                            "Unknown code-owned migration authority " + migration + " for " + rule.questId());
                }
            }
            for (ResourceLocation predecessor : rule.internalPredecessors()) {
                // Predecessors are checked against the full rule map filled by the first loop, so
                // a predecessor may appear later in the input than the quest that follows it.
                if (predecessor.equals(rule.questId()) || !rules.containsKey(predecessor)) {
                    throw new IllegalArgumentException(
                            "Unknown or self-referential internal predecessor " + predecessor
                                    + " for " + rule.questId());
                }
                // Records the edge predecessor to this quest; a quest with several predecessors
                // appears in several successor lists.
                successors.computeIfAbsent(predecessor, ignored -> new ArrayList<>()).add(rule.questId());
            }
        }
        // Freezes each successor list so callers of successors() get an unmodifiable list.
        successors.replaceAll((ignored, ids) -> List.copyOf(ids));
        validateAcyclic(rules, successors);
        return new QuestActivationGraph(rules, successors);
    }

    /**
     * Runs a topological sort (Kahn's algorithm): it starts from quests with no internal
     * predecessors and releases a successor once all of its predecessors have been visited.
     */
    private static void validateAcyclic(
            Map<ResourceLocation, QuestActivationRule> rules,
            Map<ResourceLocation, List<ResourceLocation>> successors) {
        Map<ResourceLocation, Integer> incoming = new LinkedHashMap<>();
        // A quest's in-degree is its number of internal predecessors; since those form a set, this
        // matches how many successor lists name it.
        rules.values().forEach(rule -> incoming.put(rule.questId(), rule.internalPredecessors().size()));
        ArrayDeque<ResourceLocation> ready = new ArrayDeque<>();
        incoming.forEach((questId, count) -> {
            if (count == 0) {
                ready.addLast(questId);
            }
        });
        int visited = 0;
        while (!ready.isEmpty()) {
            ResourceLocation questId = ready.removeFirst();
            visited++;
            for (ResourceLocation successor : successors.getOrDefault(questId, List.of())) {
                // Every successor id came from the rules map, so computeIfPresent always finds an
                // entry and returns a non-null count to unbox.
                int remaining = incoming.computeIfPresent(successor, (ignored, count) -> count - 1);
                if (remaining == 0) {
                    ready.addLast(successor);
                }
            }
        }
        // Quests on a cycle, or downstream of one, never reach zero. Example: if A and B name each
        // other, both stay at 1, nothing is queued, visited is 0 against 2 rules, and the build
        // fails.
        if (visited != rules.size()) {
            throw new IllegalArgumentException("Quest activation graph contains an internal-transition cycle");
        }
    }

    public Optional<QuestActivationRule> rule(ResourceLocation questId) {
        return Optional.ofNullable(rules.get(questId));
    }

    /**
     * Returns an empty list for unknown ids and for quests nothing continues from.
     */
    public List<ResourceLocation> successors(ResourceLocation predecessorId) {
        return successors.getOrDefault(predecessorId, List.of());
    }

    /**
     * Returns a new unmodifiable list of the rules in input order.
     */
    public List<QuestActivationRule> rules() {
        return List.copyOf(rules.values());
    }
}
