/*
 * Binds each quest id to one QuestWorldTargetProvider and routes objective text and refresh calls
 * to it. Text lookups fall back to the quest definition unless the quest's world target is of
 * provider kind and a provider exists, whereas refresh demands a provider. validateDefinitions
 * checks that every provider-kind quest has one, and it sees only providers registered before it
 * runs. The map is guarded by the class monitor; provider calls happen outside it.
 */
package com.elneren.megacore.quest.api;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestWorldTargetDefinition;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class QuestWorldTargetProviderRegistry {
    private static final Map<ResourceLocation, QuestWorldTargetProvider> PROVIDERS = new LinkedHashMap<>();

    private QuestWorldTargetProviderRegistry() {
    }

    public static synchronized void register(ResourceLocation questId, QuestWorldTargetProvider provider) {
        Objects.requireNonNull(questId, "questId");
        Objects.requireNonNull(provider, "provider");
        // First registration wins; a repeated quest id throws and keeps the earlier provider.
        QuestWorldTargetProvider previous = PROVIDERS.putIfAbsent(questId, provider);
        if (previous != null) {
            throw new IllegalStateException("Duplicate quest world-target provider: " + questId);
        }
        MegaCore.LOGGER.info("Registered quest world-target provider for {}", questId);
    }

    public static synchronized boolean contains(ResourceLocation questId) {
        return PROVIDERS.containsKey(questId);
    }

    public static String objectiveText(ServerPlayer player, QuestDefinition quest, boolean hud) {
        QuestWorldTargetProvider provider;
        synchronized (QuestWorldTargetProviderRegistry.class) {
            provider = PROVIDERS.get(quest.id());
        }
        // Both conditions count: a provider registered for a quest of another target kind is
        // ignored here, and a provider-kind quest without a provider falls back to the definition
        // text.
        if (quest.worldTarget().kind() != QuestWorldTargetDefinition.Kind.PROVIDER || provider == null) {
            return hud ? quest.objectiveHudText() : quest.objectiveText();
        }
        // hud selects objectiveHudText, otherwise objectiveText; a provider returning null text
        // throws instead of showing nothing.
        return Objects.requireNonNull(hud
                ? provider.objectiveHudText(player, quest)
                : provider.objectiveText(player, quest), "Null provider objective text");
    }

    public static QuestWorldTargetProvider.Result refresh(ServerPlayer player, QuestDefinition quest) {
        QuestWorldTargetProvider provider;
        synchronized (QuestWorldTargetProviderRegistry.class) {
            provider = PROVIDERS.get(quest.id());
        }
        // Unlike objectiveText there is no fallback: a quest without a provider throws, whatever
        // its world-target kind.
        if (provider == null) {
            throw new IllegalStateException("Missing quest world-target provider: " + quest.id());
        }
        return Objects.requireNonNull(provider.refresh(player, quest),
                "Quest world-target provider returned null for " + quest.id());
    }

    public static synchronized void validateDefinitions(Collection<QuestDefinition> definitions) {
        for (QuestDefinition quest : definitions) {
            // Quests of other kinds are skipped; the first provider-kind quest with no registered
            // provider stops the loop with an exception.
            if (quest.worldTarget().kind() != QuestWorldTargetDefinition.Kind.PROVIDER
                    || PROVIDERS.containsKey(quest.id())) {
                continue;
            }
            throw new IllegalStateException("Quest " + quest.id()
                    + " declares a provider world target but none is registered");
        }
    }
}
