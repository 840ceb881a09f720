/*
 * Builds one immutable table from quest id to the world-target provider that tells the quest
 * system where a player should go. Each encounter profile gets three entries: appearance, defeat
 * and egg recovery. The companion quests and the Stymphalian bird kill quest are added too. A
 * provider either binds and publishes a live entity target or shows a route waypoint to a block
 * anchor. It returns PENDING when the target is not available yet, and INVALIDATED when the
 * quest's target no longer applies. register hands the whole table to Megacore's registry.
 * Encounter state is read from DragonWorldData of the overworld on every refresh.
 */
package com.elneren.megadragons.runtime;

import com.elneren.megacore.network.QuestGuidancePayload;
import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestGuidanceService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.QuestWorldTargetProvider;
import com.elneren.megacore.quest.api.QuestWorldTargetProvider.Result;
import com.elneren.megacore.quest.api.QuestWorldTargetProviderRegistry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Immutable dragon-quest world-target implementations registered through Megacore's provider registry. */
public final class DragonQuestWorldTargetProviders {
    private static final ResourceLocation DRAGON_ICON = id("textures/item/dragon_summoning_staff.png");
    /**
     * ARGB value with full alpha.
     */
    private static final int DRAGON_COLOR = 0xFFFF6A3D;
    private static final List<ResourceLocation> COMPANION_PROVIDER_QUESTS = List.of(
            DragonCompanionService.INCUBATION_QUEST, DragonCompanionService.HATCH_QUEST,
            DragonCompanionService.SELECT_QUEST, DragonCompanionService.YOUNG_QUEST,
            DragonCompanionService.FEED_HATCHLING_QUEST, DragonCompanionService.ADULT_QUEST,
            DragonCompanionService.FEED_YOUNG_QUEST);
    /**
     * Built once in static initialisation; a duplicate quest id makes class loading fail through
     * put.
     */
    private static final Map<ResourceLocation, QuestWorldTargetProvider> PROVIDERS = createProviders();

    private DragonQuestWorldTargetProviders() {}

    public static Set<ResourceLocation> providerQuestIds() {
        return PROVIDERS.keySet();
    }

    /**
     * The LinkedHashMap is only a staging area for duplicate checks; a null quest id would make
     * Map.copyOf throw.
     */
    private static Map<ResourceLocation, QuestWorldTargetProvider> createProviders() {
        var providers = new LinkedHashMap<ResourceLocation, QuestWorldTargetProvider>();
        for (DragonEncounterProfile profile : DragonEncounterProfile.values()) {
            put(providers, profile.appearanceQuest(), new QuestWorldTargetProvider() {
                @Override
                public Result refresh(ServerPlayer player, QuestDefinition definition) {
                    return refreshAppearanceTarget(player, definition, profile);
                }

                // Objective text and HUD text share one computation, so both follow the encounter
                // state in the same way.
                public String objectiveText(ServerPlayer player, QuestDefinition definition) {
                    return appearanceText(player, definition, profile);
                }

                public String objectiveHudText(ServerPlayer player, QuestDefinition definition) {
                    return appearanceText(player, definition, profile);
                }
            });
            // The defeat and recovery providers are lambdas supplying only the refresh method.
            put(providers, profile.defeatQuest(),
                    (player, definition) -> refreshDefeatTarget(player, definition, profile));
            put(providers, profile.recoveryQuest(), (player, definition) -> refreshEggTarget(player, profile));
        }
        for (ResourceLocation questId : COMPANION_PROVIDER_QUESTS) {
            // Each lambda captures its own loop questId and passes the quest's HUD text to the
            // companion service.
            put(providers, questId, (player, definition) -> DragonCompanionService.refreshQuestWorldTarget(
                    player, questId, definition.objectiveHudText()));
        }
        put(providers, StymphalianBirdQuests.KILL, (player, definition) -> {
            var bird = StymphalianEncounters.activeBird(player);
            // With no active bird for this player the kill quest's target is invalidated, not left
            // pending.
            if (bird == null) return Result.INVALIDATED;
            QuestProgress.bindTargetEntity(player, definition.id(), bird.getUUID(),
                    BuiltInRegistries.ENTITY_TYPE.getKey(bird.getType()), target(bird));
            publishEntity(player, definition, bird);
            return Result.RESOLVED;
        });
        return Map.copyOf(providers);
    }

    /**
     * Registration order follows the copied map.
     */
    public static void register() { PROVIDERS.forEach(QuestWorldTargetProviderRegistry::register); }

    /**
     * Active only in the WORLD_ATTACK phase of this exact profile.
     */
    static boolean encounterActive(DragonWorldData data, DragonEncounterProfile profile) {
        return data.currentProfile() == profile && data.phase() == DragonEncounterPhase.WORLD_ATTACK;
    }

    static String appearanceText(ServerPlayer player, QuestDefinition definition, DragonEncounterProfile profile) {
        var data = DragonWorldData.get(player.getServer().overworld());
        // While evidence is still being prepared, the approaching text wins over every encounter
        // state.
        return DragonEvidenceService.preparing(profile)
                ? "@megacore.translate:objective.megadragons.dragon_approaching"
                : appearanceText(encounterActive(data, profile), data.retreating(),
                definition.objectiveHudText());
    }

    /**
     * Example: not active gives the quest's own text; active and retreating gives await_retreat;
     * active and not retreating gives fight_or_escape.
     */
    static String appearanceText(boolean encounterActive, boolean retreating, String approachText) {
        return !encounterActive ? approachText
                : retreating ? "@megacore.translate:objective.megadragons.await_retreat"
                : "@megacore.translate:objective.megadragons.fight_or_escape";
    }

    private static Result refreshAppearanceTarget(ServerPlayer player,
            QuestDefinition definition, DragonEncounterProfile profile) {
        ServerLevel level = player.getServer().overworld();
        DragonWorldData data = DragonWorldData.get(level);
        if (encounterActive(data, profile)) {
            // getEntity yields null for an unloaded dragon, which is treated as PENDING rather
            // than lost.
            Entity dragon = data.activeDragon() == null ? null : level.getEntity(data.activeDragon());
            if (dragon == null) return Result.PENDING;
            // A dead, unmanaged or different-profile dragon means the recorded encounter no longer
            // matches this quest.
            if (!dragon.isAlive() || !IceAndFireDragonAdapter.isManaged(dragon)
                    || IceAndFireDragonAdapter.profile(dragon) != profile) {
                return Result.INVALIDATED;
            }
            QuestProgress.bindTargetEntity(player, definition.id(), dragon.getUUID(),
                    BuiltInRegistries.ENTITY_TYPE.getKey(dragon.getType()), target(dragon));
            publishEntity(player, definition, dragon, appearanceText(player, definition, profile));
            return Result.RESOLVED;
        }

        // No active encounter: route to the preparation anchor, else to the planned evidence anchor.
        BlockPos anchor = DragonEvidenceService.preparationAnchor(profile);
        if (anchor == null) {
            anchor = DragonEvidencePlanningService.readyAnchor(level, profile);
        }
        if (anchor == null) return Result.PENDING;
        // Drops any earlier entity binding and targeting intent so guidance switches cleanly from
        // dragon to waypoint.
        QuestProgress.clearTargetEntityBinding(player, definition.id());
        QuestGuidanceService.clearTargetingIntent(player);
        QuestBlockTargetService.showRouteWaypoint(player, definition.id(), target(level, anchor),
                DRAGON_ICON, DRAGON_COLOR, appearanceText(player, definition, profile));
        return Result.RESOLVED;
    }

    private static void put(Map<ResourceLocation, QuestWorldTargetProvider> providers,
            ResourceLocation questId, QuestWorldTargetProvider provider) {
        // putIfAbsent returns the earlier provider, so a second registration for one quest id
        // throws.
        if (providers.putIfAbsent(questId, provider) != null) {
            throw new IllegalStateException("Duplicate dragon quest world-target provider " + questId);
        }
    }

    private static Result refreshEggTarget(ServerPlayer player, DragonEncounterProfile profile) {
        // Once this lineage's egg is collected the recovery target is gone for good.
        if (DragonWorldData.get(player.getServer().overworld()).eggCollected(profile.lineage())) {
            return Result.INVALIDATED;
        }
        return result(DragonEggQuestTargetService.refresh(player, profile));
    }

    private static Result refreshDefeatTarget(ServerPlayer player, QuestDefinition definition,
            DragonEncounterProfile profile) {
        ServerLevel overworld = player.getServer().overworld();
        DragonWorldData data = DragonWorldData.get(overworld);
        // A different or absent current profile invalidates the defeat target.
        if (data.currentProfile() != profile) return Result.INVALIDATED;
        Entity dragon = data.activeDragon() == null ? null : overworld.getEntity(data.activeDragon());
        // Beyond the appearance checks, the dragon's registered entity type must also equal the
        // profile's type.
        if (dragon != null && dragon.isAlive() && IceAndFireDragonAdapter.isManaged(dragon)
                && IceAndFireDragonAdapter.profile(dragon) == profile
                && profile.entityType().equals(BuiltInRegistries.ENTITY_TYPE.getKey(dragon.getType()))) {
            // Binds under the defeat quest id from the profile, not from the definition passed in.
            QuestProgress.bindTargetEntity(player, profile.defeatQuest(), dragon.getUUID(),
                    BuiltInRegistries.ENTITY_TYPE.getKey(dragon.getType()), target(dragon));
            publishEntity(player, definition, dragon);
            return Result.RESOLVED;
        }
        Entity stale = dragon;
        // A dragon that exists but failed the checks invalidates instead of falling back to a
        // waypoint.
        if (stale != null) return Result.INVALIDATED;
        BlockPos dungeon = data.eventAnchor();
        // The active event's anchor takes precedence; the planned lair anchor is used only when no
        // event anchor is set.
        if (dungeon == null) dungeon = DragonLairPlanningService.readyAnchor(overworld, profile);
        if (dungeon == null) return Result.INVALIDATED;
        QuestBlockTargetService.showRouteWaypoint(player, profile.defeatQuest(),
                target(overworld, dungeon), DRAGON_ICON, DRAGON_COLOR, "");
        return Result.RESOLVED;
    }

    private static Result result(boolean resolved) {
        // Maps the egg service's boolean so false never becomes PENDING.
        return resolved ? Result.RESOLVED : Result.INVALIDATED;
    }

    private static QuestTarget target(Entity entity) {
        // Uses the entity's block position, so coordinates are whole blocks in its own dimension.
        return new QuestTarget(entity.level().dimension().location(), entity.blockPosition().getX(),
                entity.blockPosition().getY(), entity.blockPosition().getZ());
    }

    private static void publishEntity(ServerPlayer player, QuestDefinition definition, Entity entity) {
        publishEntity(player, definition, entity, definition.objectiveHudText());
    }

    private static void publishEntity(ServerPlayer player, QuestDefinition definition,
            Entity entity, String action) {
        var target = entity.blockPosition();
        // Publishes a single-entry list, so each call replaces the intent with this one entity.
        QuestGuidanceService.publishEntityIntent(player, definition.id(), List.of(
                new QuestGuidancePayload.EntityTarget(entity.getId(), entity.getUUID(),
                        entity.getDisplayName().getString(), action,
                        entity.level().dimension().location().toString(),
                        target.getX(), target.getY(), target.getZ(), true, true)));
    }

    private static QuestTarget target(ServerLevel level, BlockPos pos) {
        return new QuestTarget(level.dimension().location(), pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Every texture id here lives in the megadragons namespace.
     */
    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("megadragons", path); }
}
