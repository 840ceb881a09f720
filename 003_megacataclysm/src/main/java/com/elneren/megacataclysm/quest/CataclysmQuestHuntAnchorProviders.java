/*
 * Builds a fixed table from Cataclysm quest ids to hunt-anchor providers, and register() hands
 * each one to the core registry. The three instance-service boss quests only offer the instance's
 * existing boss anchor, and only while the hunt has no last-good anchor of its own. The
 * stage-runtime quests first look for a matching living entity loaded in the player's allocated
 * cell and take the nearest one. Failing that, they fall back to the runtime's allocated boss
 * anchor or its recorded entity observations, under the same last-good rule. The table is built
 * once during static initialization, so a duplicate quest id makes class initialization fail with
 * IllegalStateException.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.QuestHuntAnchorProvider;
import com.elneren.megacore.quest.api.QuestHuntAnchorProviderRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public final class CataclysmQuestHuntAnchorProviders {
    /**
     * Entity ids that the observed-source providers below search for, in the Cataclysm namespace.
     */
    private static final ResourceLocation DEEPLING_PRIEST = id("cataclysm", "deepling_priest");
    private static final ResourceLocation DEEPLING_WARLOCK = id("cataclysm", "deepling_warlock");
    private static final ResourceLocation CORALSSUS = id("cataclysm", "coralssus");
    private static final ResourceLocation APTRGANGR = id("cataclysm", "aptrgangr");
    private static final ResourceLocation SOUL_FORGE_BOSS_QUEST = quest("act2_01_netherite_monstrosity");
    private static final ResourceLocation VOID_CITADEL_BOSS_QUEST = quest("act2_02_ender_guardian");
    private static final ResourceLocation ASHEN_ARENA_BOSS_QUEST = quest("act2_03_ignis");
    private static final ResourceLocation MECHANICAL_FACTORY_BOSS_QUEST = quest("act2_04_the_harbinger");
    private static final ResourceLocation SUNKEN_CITY_ATHAME_QUEST = quest("act2_05_obtain_athame");
    private static final ResourceLocation SUNKEN_CITY_CORAL_QUEST = quest("act2_05_obtain_coral_chunk");
    private static final ResourceLocation SUNKEN_CITY_BOSS_QUEST = quest("act2_05_the_leviathan");
    private static final ResourceLocation CURSED_PYRAMID_BOSS_QUEST = quest("act2_06_ancient_remnant");
    private static final ResourceLocation FROSTED_PRISON_KEY_QUEST = quest("act2_07_obtain_strange_key");
    private static final ResourceLocation FROSTED_PRISON_BOSS_QUEST = quest("act2_07_maledictus");
    private static final ResourceLocation ACROPOLIS_CLAWDIAN_QUEST = quest("act2_08_clawdian");
    private static final ResourceLocation ACROPOLIS_BOSS_QUEST = quest("act2_08_scylla");
    /**
     * Declared after every id constant because static fields initialize in textual order. Placed
     * above them, createProviders would read null ids, and Map.copyOf would throw
     * NullPointerException.
     */
    private static final Map<ResourceLocation, QuestHuntAnchorProvider> PROVIDERS = createProviders();

    private CataclysmQuestHuntAnchorProviders() {
    }

    /**
     * The key set comes from an unmodifiable map, so callers cannot change it, and its iteration
     * order is unspecified.
     */
    public static Set<ResourceLocation> providerQuestIds() {
        return PROVIDERS.keySet();
    }

    /**
     * Map.copyOf does not keep insertion order, so registration does not follow the order of the
     * add calls.
     */
    public static void register() {
        PROVIDERS.forEach(QuestHuntAnchorProviderRegistry::register);
    }

    private static Map<ResourceLocation, QuestHuntAnchorProvider> createProviders() {
        // Insertion order is only used while collecting; putIfAbsent in add is what catches
        // duplicate ids.
        LinkedHashMap<ResourceLocation, QuestHuntAnchorProvider> providers = new LinkedHashMap<>();
        // These three dungeons have no stage runtime here, so there is no loaded-entity lookup.
        // The instance's existing boss anchor is returned only while the quest has no hunt anchor
        // yet.
        add(providers, SOUL_FORGE_BOSS_QUEST, (player, definition) -> selectInitialObservedAnchor(
                QuestProgress.huntAnchor(player, definition.id()).isPresent(),
                SoulForgeInstanceService.existingBossAnchor(player)));
        add(providers, VOID_CITADEL_BOSS_QUEST, (player, definition) -> selectInitialObservedAnchor(
                QuestProgress.huntAnchor(player, definition.id()).isPresent(),
                VoidCitadelInstanceService.existingBossAnchor(player)));
        add(providers, ASHEN_ARENA_BOSS_QUEST, (player, definition) -> selectInitialObservedAnchor(
                QuestProgress.huntAnchor(player, definition.id()).isPresent(),
                AshenArenaInstanceService.existingBossAnchor(player)));
        add(providers, MECHANICAL_FACTORY_BOSS_QUEST, (player, definition) -> killAnchor(
                player, definition.id(), MechanicalFactoryStage.RUNTIME,
                Set.of(MechanicalFactoryStage.BOSS_ENTITY)));
        add(providers, SUNKEN_CITY_BOSS_QUEST, (player, definition) -> killAnchor(
                player, definition.id(), SunkenCityStage.RUNTIME, Set.of(SunkenCityStage.BOSS_ENTITY)));
        add(providers, CURSED_PYRAMID_BOSS_QUEST, (player, definition) -> killAnchor(
                player, definition.id(), CursedPyramidStage.RUNTIME, Set.of(CursedPyramidStage.BOSS_ENTITY)));
        add(providers, FROSTED_PRISON_BOSS_QUEST, (player, definition) -> killAnchor(
                player, definition.id(), FrostedPrisonStage.RUNTIME, Set.of(FrostedPrisonStage.BOSS_ENTITY)));
        // Ignores definition.id(); clawdianAnchor reads the hunt anchor under
        // AcropolisStage.CLAWDIAN_QUEST instead.
        add(providers, ACROPOLIS_CLAWDIAN_QUEST, (player, definition) -> clawdianAnchor(player));
        add(providers, ACROPOLIS_BOSS_QUEST, (player, definition) -> killAnchor(
                player, definition.id(), AcropolisStage.RUNTIME, Set.of(AcropolisStage.BOSS_ENTITY)));
        // Priest and warlock are searched together, and the nearest loaded entity or observation
        // of either one wins.
        add(providers, SUNKEN_CITY_ATHAME_QUEST, (player, definition) -> observedSourceAnchor(
                player, definition.id(), SunkenCityStage.RUNTIME, Set.of(DEEPLING_PRIEST, DEEPLING_WARLOCK)));
        add(providers, SUNKEN_CITY_CORAL_QUEST, (player, definition) -> observedSourceAnchor(
                player, definition.id(), SunkenCityStage.RUNTIME, Set.of(CORALSSUS)));
        add(providers, FROSTED_PRISON_KEY_QUEST, (player, definition) -> observedSourceAnchor(
                player, definition.id(), FrostedPrisonStage.RUNTIME, Set.of(APTRGANGR)));
        // Map.copyOf makes the result unmodifiable and rejects null keys or providers.
        return Map.copyOf(providers);
    }

    private static void add(Map<ResourceLocation, QuestHuntAnchorProvider> providers,
                            ResourceLocation questId, QuestHuntAnchorProvider provider) {
        // On a repeat id, putIfAbsent keeps the first provider and returns it, which triggers the
        // throw below.
        QuestHuntAnchorProvider previous = providers.putIfAbsent(questId, provider);
        if (previous != null) {
            throw new IllegalStateException("Duplicate Cataclysm quest hunt-anchor provider " + questId);
        }
    }

    /**
     * A loaded boss in the allocated cell always wins. Otherwise the runtime's allocated boss
     * anchor is offered only if QuestProgress holds no hunt anchor for questId. Null means no new
     * anchor.
     */
    @Nullable
    private static QuestTarget killAnchor(ServerPlayer player, ResourceLocation questId,
                                          NativeTemplateBossInstanceRuntime runtime,
                                          Set<ResourceLocation> entityIds) {
        QuestTarget exact = exactLoaded(player, runtime, entityIds);
        if (exact != null) {
            return exact;
        }
        return selectInitialObservedAnchor(QuestProgress.huntAnchor(player, questId).isPresent(),
                runtime.bossAnchorIfAllocated(player));
    }

    /**
     * Works like observedSourceAnchor for the single Clawdian entity, but the last-good check is
     * keyed by AcropolisStage.CLAWDIAN_QUEST.
     */
    @Nullable
    static QuestTarget clawdianAnchor(ServerPlayer player) {
        QuestTarget exact = exactLoaded(player, AcropolisStage.RUNTIME, Set.of(AcropolisStage.CLAWDIAN_ENTITY));
        return selectClawdianAnchor(exact,
                QuestProgress.huntAnchor(player, AcropolisStage.CLAWDIAN_QUEST).isPresent(),
                AcropolisStage.RUNTIME.observedEntityAnchor(player, AcropolisStage.CLAWDIAN_ENTITY));
    }

    /**
     * A loaded entity in the allocated cell takes precedence; otherwise the nearest non-null
     * observation is used, and only while the quest has no hunt anchor. With no loaded entity and
     * no observation, the result is null.
     */
    @Nullable
    private static QuestTarget observedSourceAnchor(ServerPlayer player, ResourceLocation questId,
                                                    NativeTemplateBossInstanceRuntime runtime,
                                                    Set<ResourceLocation> entityIds) {
        QuestTarget exact = exactLoaded(player, runtime, entityIds);
        // Null observations are dropped first. min returns the observation closest to the player,
        // measured by the squared distance to its block centre.
        QuestTarget observed = entityIds.stream()
                .map(entityId -> runtime.observedEntityAnchor(player, entityId))
                .filter(Objects::nonNull)
                .min(Comparator.comparingDouble(target -> distanceToPlayerSquared(player, target)))
                .orElse(null);
        return selectClawdianAnchor(exact, QuestProgress.huntAnchor(player, questId).isPresent(), observed);
    }

    /**
     * Gathers every living entity of each listed id in the player's allocated cell. It picks the
     * one with the smallest distanceToSqr to the player and returns that entity's block position.
     * An empty result gives null.
     */
    @Nullable
    private static QuestTarget exactLoaded(ServerPlayer player, NativeTemplateBossInstanceRuntime runtime,
                                           Set<ResourceLocation> entityIds) {
        List<LivingEntity> loaded = new ArrayList<>();
        for (ResourceLocation entityId : entityIds) {
            loaded.addAll(runtime.livingEntitiesInAllocatedCell(player, entityId));
        }
        return loaded.stream()
                .min(Comparator.comparingDouble(entity -> entity.distanceToSqr(player)))
                .map(CataclysmQuestHuntAnchorProviders::targetOf)
                .orElse(null);
    }

    /**
     * Returns exact when it is non-null, otherwise fallback, with no last-good check.
     */
    @Nullable
    static QuestTarget selectAnchor(@Nullable QuestTarget exact, @Nullable QuestTarget fallback) {
        return exact != null ? exact : fallback;
    }

    /** Returns the persisted observation only while the hunt has no last-good anchor yet. */
    @Nullable
    static QuestTarget selectInitialObservedAnchor(boolean hasLastGood,
                                                   @Nullable QuestTarget persistedObserved) {
        // For example, with hasLastGood true the result is null even if an observation exists;
        // with hasLastGood false the observation, or null, passes through.
        return hasLastGood ? null : persistedObserved;
    }

    /**
     * An exact target always wins; otherwise the rule is the same as in
     * selectInitialObservedAnchor. observedSourceAnchor uses this method too.
     */
    @Nullable
    static QuestTarget selectClawdianAnchor(@Nullable QuestTarget exact, boolean hasLastGood,
                                            @Nullable QuestTarget persistedObserved) {
        if (exact != null) {
            return exact;
        }
        return hasLastGood ? null : persistedObserved;
    }

    /**
     * Adding 0.5 measures to the block centre. For example, a target at x=10 and a player at
     * x=10.5 give dx=0.
     */
    private static double distanceToPlayerSquared(ServerPlayer player, QuestTarget target) {
        double dx = target.x() + 0.5D - player.getX();
        double dy = target.y() + 0.5D - player.getY();
        double dz = target.z() + 0.5D - player.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * blockPosition floors the entity's coordinates, and the dimension comes from the level the
     * entity is in.
     */
    private static QuestTarget targetOf(LivingEntity entity) {
        BlockPos pos = entity.blockPosition();
        return new QuestTarget(entity.level().dimension().location(), pos.getX(), pos.getY(), pos.getZ());
    }

    private static ResourceLocation id(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    /**
     * Every quest id lives in the megacataclysm namespace.
     */
    private static ResourceLocation quest(String path) {
        return id("megacataclysm", path);
    }
}
