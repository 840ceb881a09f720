/*
 * Keeps quest portal routes keyed by route id, plus a second index from each bound quest id to its
 * route, so forQuest goes straight from a quest to its portal block and its entry and return
 * target functions. Both maps are concurrent, so lookups need no extra locking.
 */
package com.elneren.megacore.quest.api;

import com.elneren.megacore.quest.QuestTarget;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class QuestPortalRouteRegistry {
    private static final Map<ResourceLocation, Route> ROUTES = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Route> QUESTS = new ConcurrentHashMap<>();

    private QuestPortalRouteRegistry() {
    }

    public static void register(ResourceLocation routeId,
                                ResourceLocation portalBlock,
                                Function<ServerPlayer, QuestTarget> entry,
                                Function<ServerPlayer, QuestTarget> returnPortal,
                                ResourceLocation... quests) {
        Route route = new Route(routeId, portalBlock, entry, returnPortal);
        // The route id is claimed before any quest binding, so if a later binding throws as a
        // duplicate, the route and the quests bound before it stay registered.
        if (ROUTES.putIfAbsent(routeId, route) != null) {
            throw new IllegalStateException("Duplicate quest portal route " + routeId);
        }
        for (ResourceLocation quest : quests) {
            // A quest can be bound to only one route across all registrations.
            if (QUESTS.putIfAbsent(quest, route) != null) {
                throw new IllegalStateException("Duplicate quest portal binding " + quest);
            }
        }
    }

    public static Route forQuest(ResourceLocation questId) {
        // Null when the quest has no route.
        return QUESTS.get(questId);
    }

    public static Collection<Route> all() {
        // Snapshot copy; routes registered afterward do not appear in it.
        return List.copyOf(ROUTES.values());
    }

    public record Route(
            ResourceLocation id,
            ResourceLocation portalBlock,
            Function<ServerPlayer, QuestTarget> entry,
            Function<ServerPlayer, QuestTarget> returnPortal) {
    }
}
