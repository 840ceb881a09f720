/*
 * Maps authored-location ids to providers and routes each quest's location calls to the provider
 * named in its location definition. register rejects null providers, null ids and duplicate ids,
 * and registers the id as a producer with AuthoredLocationAuthority before storing it. A quest
 * with no authored location, or one naming an unregistered id, falls back: resolve uses world
 * location planning, successorAnchor returns the entrance, isPreparing is false, and
 * clearSavedLocation does nothing. Registration and lookups synchronize on the class.
 */
package com.elneren.megacore.quest.api;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestLocationDefinition;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.WorldQuestLocationPlanning;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public final class AuthoredQuestLocationRegistry {
    private static final Map<ResourceLocation, AuthoredQuestLocationProvider> PROVIDERS =
            new LinkedHashMap<>();

    private AuthoredQuestLocationRegistry() {
    }

    public static synchronized void register(AuthoredQuestLocationProvider provider) {
        Objects.requireNonNull(provider, "provider");
        ResourceLocation id = Objects.requireNonNull(provider.id(), "provider.id()");
        if (PROVIDERS.containsKey(id)) {
            throw new IllegalStateException("Duplicate authored quest location provider: " + id);
        }
        // Runs before the put, so if the authority call throws, the provider is not stored.
        AuthoredLocationAuthority.registerProducer(id, id);
        PROVIDERS.put(id, provider);
        MegaCore.LOGGER.info("Registered authored quest location provider {}", id);
    }

    @Nullable
    public static QuestTarget resolve(ServerLevel level, ServerPlayer player, QuestDefinition quest,
                                      BlockPos startOrigin) {
        AuthoredQuestLocationProvider provider = provider(quest);
        if (provider != null) return provider.resolve(level, player, quest, startOrigin);
        // The planned target for the quest id in this level, or null when planning has none.
        return WorldQuestLocationPlanning.target(level, quest.id()).orElse(null);
    }

    @Nullable
    public static QuestTarget successorAnchor(ServerPlayer player, QuestDefinition quest,
                                              QuestTarget entrance) {
        AuthoredQuestLocationProvider provider = provider(quest);
        return provider == null ? entrance : provider.successorAnchor(player, quest, entrance);
    }

    public static boolean isPreparing(ServerPlayer player, QuestDefinition quest) {
        AuthoredQuestLocationProvider provider = provider(quest);
        return provider != null && provider.isPreparing(player, quest);
    }

    public static void clearSavedLocation(ServerLevel level, ServerPlayer player, QuestDefinition quest) {
        AuthoredQuestLocationProvider provider = provider(quest);
        if (provider != null) provider.clearSavedLocation(level, player, quest);
    }

    public static void initializePlayer(ServerPlayer player) {
        // Iterates a snapshot in registration order, since the LinkedHashMap keeps insertion
        // order.
        for (AuthoredQuestLocationProvider provider : List.copyOf(PROVIDERS.values())) {
            provider.initializePlayer(player);
        }
    }

    public static synchronized boolean contains(ResourceLocation id) {
        return PROVIDERS.containsKey(id);
    }

    @Nullable
    private static synchronized AuthoredQuestLocationProvider provider(QuestDefinition quest) {
        QuestLocationDefinition location = quest.location();
        // A missing location or a location without an authored id means the quest has no provider.
        if (location == null || location.authoredLocation() == null) return null;
        return PROVIDERS.get(location.authoredLocation());
    }
}
