/*
 * Keeps per-quest readiness predicates registered at runtime and combines them with a location
 * readiness check when a player's activation is tested. The map is static and concurrent, and each
 * quest id may have at most one predicate. isSatisfied passes only when the quest's own predicate,
 * if any, accepts the player and any required location is ready.
 */
package com.elneren.megacore.quest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Registry of readiness predicates for quest activation. */
public final class QuestActivationReadiness {
    private static final Map<ResourceLocation, Predicate<ServerPlayer>> CONDITIONS = new ConcurrentHashMap<>();

    private QuestActivationReadiness() {
    }

    public static void register(ResourceLocation quest, Predicate<ServerPlayer> condition) {
        // putIfAbsent checks and inserts in one atomic step, so a second registration for the same
        // quest throws and keeps the first predicate.
        if (CONDITIONS.putIfAbsent(quest, condition) != null) {
            throw new IllegalStateException("Duplicate quest readiness owner: " + quest);
        }
    }

    static boolean isSatisfied(
            ServerPlayer player,
            QuestDefinition definition) {
        Predicate<ServerPlayer> condition = CONDITIONS.get(definition.id());
        // A quest with no registered predicate passes this stage.
        if (condition != null && !condition.test(player)) {
            return false;
        }

        // The required location can belong to a different quest, whose planned location must be
        // ready.
        ResourceLocation locationQuestId = definition.activationRequiresReadyLocation();
        if (locationQuestId == null) {
            return true;
        }
        QuestDefinition locationQuest = QuestRepository.get(locationQuestId).orElse(null);
        // An unknown location quest, or one without a location, counts as not ready.
        if (locationQuest == null || locationQuest.location() == null) {
            return false;
        }
        ResourceKey<Level> dimension = ResourceKey.create(
                Registries.DIMENSION,
                locationQuest.location().dimension());
        // If the location's dimension is not loaded on this server, getLevel returns null and the
        // quest is not ready.
        ServerLevel level = player.getServer().getLevel(dimension);
        return level != null && WorldQuestLocationPlanning.isReady(level, locationQuestId);
    }
}
