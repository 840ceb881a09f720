/*
 * Maps eight Cataclysm quest ids to world-target providers and registers them with the core
 * QuestWorldTargetProviderRegistry. Most providers call a quest service's refreshWorldTarget with
 * the player and quest id, and some also pass the objective HUD text. The boolean result is turned
 * into RESOLVED or INVALIDATED. The Clawdian quest passes
 * AcropolisQuestService::refreshWorldTarget directly as the provider. The map is built once during
 * static initialization, and a duplicate id makes that fail with IllegalStateException.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacore.quest.api.QuestWorldTargetProvider;
import com.elneren.megacore.quest.api.QuestWorldTargetProviderRegistry;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class CataclysmQuestWorldTargetProviders {
    private static final Map<ResourceLocation, QuestWorldTargetProvider> PROVIDERS = createProviders();

    private CataclysmQuestWorldTargetProviders() {
    }

    /**
     * The key set is unmodifiable and has no defined order.
     */
    public static Set<ResourceLocation> providerQuestIds() {
        return PROVIDERS.keySet();
    }

    public static void register() {
        PROVIDERS.forEach(QuestWorldTargetProviderRegistry::register);
    }

    private static Map<ResourceLocation, QuestWorldTargetProvider> createProviders() {
        LinkedHashMap<ResourceLocation, QuestWorldTargetProvider> providers = new LinkedHashMap<>();
        // Two quests share one ritual service; definition.id() tells it which step to refresh.
        add(providers, id("act2_05_find_altar_of_abyss"),
                (player, definition) -> result(SunkenCityRitualQuestService.refreshWorldTarget(
                        player, definition.id())));
        add(providers, id("act2_05_awaken_the_leviathan"),
                (player, definition) -> result(SunkenCityRitualQuestService.refreshWorldTarget(
                        player, definition.id())));
        // Cursed pyramid and scylla awakening also hand the objective HUD text to their service.
        add(providers, id("act2_06_obtain_desert_necklace"),
                (player, definition) -> result(CursedPyramidQuestService.refreshWorldTarget(
                        player, definition.id(), definition.objectiveHudText())));
        add(providers, id("act2_06_awaken_ancient_remnant"),
                (player, definition) -> result(CursedPyramidQuestService.refreshWorldTarget(
                        player, definition.id(), definition.objectiveHudText())));
        add(providers, id("act2_07_open_seal"),
                (player, definition) -> result(FrostedPrisonQuestService.refreshWorldTarget(
                        player, definition.id())));
        add(providers, id("act2_07_awaken_maledictus"),
                (player, definition) -> result(FrostedPrisonQuestService.refreshWorldTarget(
                        player, definition.id())));
        // A method reference, so this overload must match the provider's signature and return a
        // Result itself.
        add(providers, id("act2_08_clawdian"), AcropolisQuestService::refreshWorldTarget);
        add(providers, id("act2_08_awaken_scylla"),
                (player, definition) -> result(AcropolisQuestService.refreshWorldTarget(
                        player, definition.id(), definition.objectiveHudText())));
        // Map.copyOf makes the result unmodifiable and rejects null keys or providers.
        return Map.copyOf(providers);
    }

    private static void add(Map<ResourceLocation, QuestWorldTargetProvider> providers,
                            ResourceLocation questId, QuestWorldTargetProvider provider) {
        // The first provider stays in place and the repeat throws.
        if (providers.putIfAbsent(questId, provider) != null) {
            throw new IllegalStateException("Duplicate Cataclysm quest world-target provider "
                    + questId);
        }
    }

    /**
     * true maps to RESOLVED and false to INVALIDATED; there is no third outcome.
     */
    private static QuestWorldTargetProvider.Result result(boolean resolved) {
        return resolved
                ? QuestWorldTargetProvider.Result.RESOLVED
                : QuestWorldTargetProvider.Result.INVALIDATED;
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("megacataclysm", path);
    }
}
