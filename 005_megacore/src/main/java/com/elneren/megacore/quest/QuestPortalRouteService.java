/*
 * Works out where a player should be guided for a quest that has a registered portal route. It
 * takes the step from QuestPortalRoutePolicy, then finds and verifies the portal endpoint for that
 * step. Being inside a route's destination means being in the same dimension as its return portal
 * and within the registered instance bounds around it. resolve returns null when there is no route
 * or no portal to show.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.quest.api.OwnedInstanceRegistry;
import com.elneren.megacore.quest.api.QuestPortalRouteRegistry;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

final class QuestPortalRouteService {
    private QuestPortalRouteService() {}

    record Navigation(QuestPortalRoutePolicy.Step step, QuestPortalEndpoint endpoint) {}

    static Navigation resolve(ServerPlayer player, QuestDefinition definition) {
        QuestPortalRouteRegistry.Route route = QuestPortalRouteRegistry.forQuest(definition.id());
        if (route == null) {
            return null;
        }
        QuestTarget destinationReturn = route.returnPortal().apply(player);
        boolean inside = contains(player, destinationReturn);
        // When the player is outside this quest's destination, the first route in
        // QuestPortalRouteRegistry.all() whose return portal contains the player counts as the
        // dungeon they are in.
        QuestPortalRouteRegistry.Route currentRoute = inside ? route
                : QuestPortalRouteRegistry.all().stream()
                .filter(other -> contains(player, other.returnPortal().apply(player)))
                .findFirst().orElse(null);
        // The quest counts as finished while it awaits its NPC turn-in. insideOtherDungeon is true
        // only when the player is not inside this quest's own destination.
        QuestPortalRoutePolicy.Step step = QuestPortalRoutePolicy.select(
                QuestService.isAwaitingNpcTurnIn(player, definition.id()),
                inside, currentRoute != null && !inside);
        if (step == QuestPortalRoutePolicy.Step.OBJECTIVE || step == QuestPortalRoutePolicy.Step.NONE) {
            return null;
        }
        if (step == QuestPortalRoutePolicy.Step.ENTRY) {
            return verified(player, PortalEndpointRole.ENTRY, route,
                    route.entry().apply(player));
        }
        // Inside the destination, a stored EXIT endpoint within the same instance bounds is used
        // instead of the route's return portal, but only if verified still finds it.
        QuestPortalEndpoint stored = QuestProgress.portalEndpoint(player, definition.id()).orElse(null);
        if (inside && stored != null && stored.role() == PortalEndpointRole.EXIT
                && contains(player, stored.target())) {
            QuestPortalEndpoint exit = QuestPortalEndpointService.verified(
                    player.serverLevel(), stored);
            if (exit != null) {
                return new Navigation(QuestPortalRoutePolicy.Step.EXIT, exit);
            }
        }
        // Only the EXIT step reaches this line. The policy returns EXIT only when the player is
        // inside this destination or another one, so currentRoute is non-null here.
        return verified(player, PortalEndpointRole.RETURN, currentRoute,
                currentRoute.returnPortal().apply(player));
    }

    private static Navigation verified(ServerPlayer player, PortalEndpointRole role,
                                       QuestPortalRouteRegistry.Route route, QuestTarget target) {
        // A null target or a failed check still returns a Navigation with the step set and a null
        // endpoint. Every role other than ENTRY maps to the EXIT step.
        QuestPortalEndpoint endpoint = target == null ? null
                : QuestPortalEndpointService.verified(player.serverLevel(),
                        new QuestPortalEndpoint(role, route.portalBlock(), target));
        return new Navigation(role == PortalEndpointRole.ENTRY
                ? QuestPortalRoutePolicy.Step.ENTRY
                : QuestPortalRoutePolicy.Step.EXIT, endpoint);
    }

    static boolean contains(ServerPlayer player, QuestTarget interior) {
        // A null interior, a different dimension, or missing instance bounds all give false.
        if (interior == null || !interior.dimension().equals(player.level().dimension().location())) {
            return false;
        }
        AABB bounds = OwnedInstanceRegistry.bounds(player.serverLevel(), interior);
        return bounds != null && bounds.contains(player.position());
    }
}
