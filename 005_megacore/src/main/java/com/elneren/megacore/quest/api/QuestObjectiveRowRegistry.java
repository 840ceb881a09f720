/*
 * Maps each quest id to at most one objective-row provider and serves that provider's rows for a
 * player and quest definition. Registration and lookups hold the class lock, but rows() releases
 * it before calling the provider, so provider work runs outside the lock. A quest with no provider
 * yields an empty list, and output above the row cap fails loudly instead of being trimmed.
 */
package com.elneren.megacore.quest.api;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.quest.QuestDefinition;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class QuestObjectiveRowRegistry {
    /**
     * Upper bound on rows per quest: 16 rows from a provider pass, 17 make rows() throw.
     */
    private static final int MAX_ROWS = 16;
    /**
     * Insertion-ordered and not thread-safe itself; every read and write happens inside a
     * synchronized method or block on this class.
     */
    private static final Map<ResourceLocation, QuestObjectiveRowProvider> PROVIDERS = new LinkedHashMap<>();

    private QuestObjectiveRowRegistry() {
    }

    public static synchronized void register(QuestObjectiveRowProvider provider) {
        ResourceLocation questId = provider.questId();
        // putIfAbsent keeps the first provider, so a second registration for the same quest id
        // throws and leaves the first one in place.
        QuestObjectiveRowProvider previous = PROVIDERS.putIfAbsent(questId, provider);
        if (previous != null) {
            throw new IllegalStateException("Duplicate quest objective row provider: " + questId);
        }
        MegaCore.LOGGER.info("Registered quest objective row provider for {}", questId);
    }

    public static List<QuestObjectiveRow> rows(ServerPlayer player, QuestDefinition definition) {
        QuestObjectiveRowProvider provider;
        synchronized (QuestObjectiveRowRegistry.class) {
            provider = PROVIDERS.get(definition.id());
        }
        if (provider == null) {
            return List.of();
        }
        // Copied into an unmodifiable list so callers never see later changes to the provider's
        // list; List.copyOf throws on a null list or a null element.
        List<QuestObjectiveRow> rows = List.copyOf(provider.rows(player, definition));
        if (rows.size() > MAX_ROWS) {
            throw new IllegalStateException("Quest objective row provider emitted " + rows.size()
                    + " rows for " + definition.id());
        }
        return rows;
    }

    public static synchronized boolean contains(ResourceLocation questId) {
        return PROVIDERS.containsKey(questId);
    }

    public static synchronized boolean replacesAcquisitionText(ResourceLocation questId) {
        QuestObjectiveRowProvider provider = PROVIDERS.get(questId);
        // False both when no provider is registered and when the registered one does not replace
        // the text.
        return provider != null && provider.replacesAcquisitionText();
    }
}
