/*
 * Supplies world-target providers for seven ogre quest objectives; each provider decides where
 * guidance for its quest should point. A provider first tries the quest's live entity and binds it
 * to quest progress with an entity guidance intent. Failing that, it keeps an existing persistent
 * entity target or shows a route waypoint at a remembered or fallback location. The provider map
 * is built once at class load, and register passes every entry to the shared registry.
 */
package com.elneren.megabic.ogre;

import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.network.QuestGuidancePayload;
import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestGuidanceService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.QuestWorldTargetProvider;
import com.elneren.megacore.quest.api.QuestWorldTargetProviderRegistry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class OgreQuestWorldTargetProviders {
    /**
     * The icon and colour are used for every route waypoint that showFallback shows.
     */
    private static final ResourceLocation OGRE_ICON =
            ResourceLocation.parse("kingsandmonsters:textures/item/ogre_kings_crown.png");
    private static final int OGRE_COLOR = 0xFFFFC24B;
    /**
     * This map is built during class initialization, so a duplicate ID surfaces as
     * ExceptionInInitializerError on first use of the class.
     */
    private static final Map<ResourceLocation, QuestWorldTargetProvider> PROVIDERS = createProviders();

    private OgreQuestWorldTargetProviders() {
    }

    /**
     * Returns the key set of an unmodifiable map, so callers cannot change it.
     */
    public static Set<ResourceLocation> providerQuestIds() {
        return PROVIDERS.keySet();
    }

    /**
     * Map.copyOf keeps no insertion order, so the order in which providers are registered is
     * unspecified.
     */
    static void register() {
        PROVIDERS.forEach(QuestWorldTargetProviderRegistry::register);
    }

    /**
     * The same seven IDs must each have a branch in refresh; an ID added only here makes its
     * provider throw IllegalArgumentException on first use.
     */
    private static Map<ResourceLocation, QuestWorldTargetProvider> createProviders() {
        LinkedHashMap<ResourceLocation, QuestWorldTargetProvider> providers = new LinkedHashMap<>();
        add(providers, OgreRoadIntroIds.FIND_MERCHANT);
        add(providers, OgreRoadIntroIds.HEAR_TERMS);
        add(providers, OgreRoadIntroIds.RETURN_TO_MERCHANT);
        add(providers, OgreRoadIntroIds.ROYAL_TOLL);
        add(providers, OgreRoadIntroIds.BEHIND_OGRE_WALL);
        add(providers, OgreRoadIntroIds.ROYAL_DEFENCE);
        add(providers, OgreRoadIntroIds.PRICE_OF_THRONE);
        return Map.copyOf(providers);
    }

    private static void add(Map<ResourceLocation, QuestWorldTargetProvider> providers,
            ResourceLocation questId) {
        // putIfAbsent returns the existing provider when an ID repeats, and the check below turns
        // that into a failure.
        QuestWorldTargetProvider previous = providers.putIfAbsent(questId,
                (player, definition) -> {
                    if (refresh(player, definition, questId)) {
                        return QuestWorldTargetProvider.Result.RESOLVED;
                    }
                    // When no target is found, only the find-merchant quest reports PENDING; every
                    // other quest reports INVALIDATED.
                    return OgreRoadIntroIds.FIND_MERCHANT.equals(questId)
                            ? QuestWorldTargetProvider.Result.PENDING
                            : QuestWorldTargetProvider.Result.INVALIDATED;
                });
        if (previous != null) {
            throw new IllegalStateException("Duplicate ogre quest world-target provider " + questId);
        }
    }

    /**
     * Dispatches on quest ID. Returns true when guidance was published or an existing persistent
     * entity target still stands, and false when there is nothing to point at.
     */
    private static boolean refresh(ServerPlayer player, QuestDefinition definition, ResourceLocation questId) {
        if (OgreRoadIntroIds.FIND_MERCHANT.equals(questId)) {
            // This is computed before the lookups below, even when a live merchant makes it
            // unnecessary.
            QuestTarget plannedRoadTarget = OgreRoadIntroService.plannedMerchantTarget(player);
            // The entity ID prefers the UUID already bound in quest progress over the stored
            // merchant. The route fallback prefers the quest's stored target over the planned road
            // target.
            return entityOrFallback(
                    player,
                    definition,
                    questId,
                    firstNonNull(QuestProgress.targetEntityUuid(player, questId).orElse(null),
                            OgreRoadIntroState.merchant(player)),
                    OgreRoadIntroState.merchantTarget(player),
                    firstNonNull(QuestProgress.target(player, questId).orElse(null), plannedRoadTarget));
        }
        if (OgreRoadIntroIds.HEAR_TERMS.equals(questId)) {
            return entityOrFallback(
                    player,
                    definition,
                    questId,
                    OgreRoadIntroState.leader(player),
                    OgreRoadIntroState.leaderTarget(player),
                    OgreRoadIntroState.outpost(player));
        }
        // Both quests point at the same merchant, with the outpost as the route fallback.
        if (OgreRoadIntroIds.RETURN_TO_MERCHANT.equals(questId)
                || OgreRoadIntroIds.ROYAL_TOLL.equals(questId)) {
            return entityOrFallback(
                    player,
                    definition,
                    questId,
                    OgreRoadIntroState.merchant(player),
                    OgreRoadIntroState.merchantTarget(player),
                    OgreRoadIntroState.outpost(player));
        }
        // No entity is involved here; only the fort's primary anchor is shown, placed in the
        // overworld's dimension.
        if (OgreRoadIntroIds.BEHIND_OGRE_WALL.equals(questId)) {
            return fortFallback(player, questId);
        }
        if (OgreRoadIntroIds.ROYAL_DEFENCE.equals(questId)) {
            return OgreRoyalTrialGuidanceService.refreshWorldTarget(player);
        }
        if (OgreRoadIntroIds.PRICE_OF_THRONE.equals(questId)) {
            // The king is searched for in the overworld only. A dead or missing king falls through
            // to the persistent target, then to the position remembered in the kingdom data.
            Entity king = OgreKingQuestService.findKing(player.getServer().overworld());
            if (king != null && king.isAlive()) {
                return bind(player, definition, questId, king);
            }
            if (QuestProgress.persistentEntityTarget(player, questId).isPresent()) {
                return true;
            }
            QuestTarget rememberedKing = OgreKingdomData.get(player.getServer().overworld()).kingTarget();
            if (rememberedKing == null) {
                return false;
            }
            showFallback(player, questId, rememberedKing);
            return true;
        }
        // Reached only for an ID that has a provider but no branch above.
        throw new IllegalArgumentException("Unknown ogre quest world-target provider " + questId);
    }

    private static boolean entityOrFallback(
            ServerPlayer player,
            QuestDefinition definition,
            ResourceLocation questId,
            UUID entityId,
            QuestTarget rememberedEntity,
            QuestTarget routeFallback) {
        // The order is: live entity, then existing persistent target, then remembered position,
        // then route fallback.
        Entity entity = findLoaded(player, entityId);
        if (entity != null && entity.isAlive()) {
            return bind(player, definition, questId, entity);
        }
        if (QuestProgress.persistentEntityTarget(player, questId).isPresent()) {
            return true;
        }
        // Example: the merchant is unloaded, no remembered merchant target exists and an outpost
        // is stored, so a waypoint appears at the outpost and the method returns true. With no
        // outpost either, it returns false.
        QuestTarget fallback = chooseUnloadedEntityTarget(rememberedEntity, routeFallback);
        if (fallback == null) {
            return false;
        }
        showFallback(player, questId, fallback);
        return true;
    }

    /**
     * A remembered entity position wins over the route fallback whenever both exist.
     */
    static QuestTarget chooseUnloadedEntityTarget(QuestTarget rememberedEntity, QuestTarget routeFallback) {
        return rememberedEntity != null ? rememberedEntity : routeFallback;
    }

    /**
     * Records the entity's UUID, type key and current block position in quest progress, then
     * publishes a single entity target for guidance; always returns true.
     */
    private static boolean bind(
            ServerPlayer player,
            QuestDefinition definition,
            ResourceLocation questId,
            Entity entity) {
        BlockPos pos = entity.blockPosition();
        QuestProgress.bindTargetEntity(
                player,
                questId,
                entity.getUUID(),
                BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()),
                new QuestTarget(
                        entity.level().dimension().location(),
                        pos.getX(),
                        pos.getY(),
                        pos.getZ()));
        // Both the network ID and the UUID are sent, and the coordinates are the block position
        // read above, so progress and guidance match.
        QuestGuidanceService.publishEntityIntent(player, questId, List.of(new QuestGuidancePayload.EntityTarget(
                entity.getId(),
                entity.getUUID(),
                entity.getDisplayName().getString(),
                definition.objectiveHudText(),
                entity.level().dimension().location().toString(),
                pos.getX(),
                pos.getY(),
                pos.getZ(),
                true,
                false)));
        return true;
    }

    /**
     * Returns false when the server has no primary fort anchor.
     */
    private static boolean fortFallback(ServerPlayer player, ResourceLocation questId) {
        BlockPos fort = OgreKingQuestService.fortAnchor(player.getServer(), LocationAnchorRole.PRIMARY);
        if (fort == null) {
            return false;
        }
        showFallback(player, questId, new QuestTarget(player.getServer().overworld().dimension().location(),
                fort.getX(), fort.getY(), fort.getZ()));
        return true;
    }

    private static void showFallback(ServerPlayer player, ResourceLocation questId, QuestTarget target) {
        QuestBlockTargetService.showRouteWaypoint(
                player,
                questId,
                target,
                OGRE_ICON,
                OGRE_COLOR,
                "");
    }

    /**
     * Searches every server level and returns the first match. Returns null for a null ID or when
     * no level returns the entity, which sends callers to their fallbacks.
     */
    private static Entity findLoaded(ServerPlayer player, UUID entityId) {
        if (entityId == null) {
            return null;
        }
        for (ServerLevel level : player.getServer().getAllLevels()) {
            Entity entity = level.getEntity(entityId);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Both overloads return the first argument unless it is null.
     */
    private static UUID firstNonNull(UUID first, UUID second) {
        return first == null ? second : first;
    }

    private static QuestTarget firstNonNull(QuestTarget first, QuestTarget second) {
        return first == null ? second : first;
    }
}
