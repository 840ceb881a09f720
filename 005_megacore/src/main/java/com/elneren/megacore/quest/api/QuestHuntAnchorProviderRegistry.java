/*
 * Maps quest ids to hunt-anchor providers and checks quest definitions for a way to locate their
 * anchor. A LOOT_SOURCES quest needs an anchor structure tag or a provider. A KILL quest needs a
 * provider, or a LOCATION quest that either is its prerequisite or lists it as an anchor
 * follow-up. All map access happens under the class lock.
 */
package com.elneren.megacore.quest.api;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.QuestWorldTargetDefinition;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public final class QuestHuntAnchorProviderRegistry {
	/**
	 * Insertion-ordered map; every read and write holds the class monitor.
	 */
	private static final Map<ResourceLocation, QuestHuntAnchorProvider> PROVIDERS = new LinkedHashMap<>();

	private QuestHuntAnchorProviderRegistry() {
	}

	public static synchronized void register(ResourceLocation questId, QuestHuntAnchorProvider provider) {
		Objects.requireNonNull(questId, "questId");
		Objects.requireNonNull(provider, "provider");
		// putIfAbsent keeps the first provider, and the duplicate then throws.
		QuestHuntAnchorProvider previous = PROVIDERS.putIfAbsent(questId, provider);
		if (previous != null) {
			throw new IllegalStateException("Duplicate quest hunt-anchor provider: " + questId);
		}
		MegaCore.LOGGER.info("Registered quest hunt-anchor provider for {}", questId);
	}

	public static synchronized boolean contains(ResourceLocation questId) {
		return PROVIDERS.containsKey(questId);
	}

	@Nullable
	public static QuestTarget resolve(ServerPlayer player, QuestDefinition definition) {
		QuestHuntAnchorProvider provider;
		// The lock covers only the lookup, so provider code runs outside it and does not hold up
		// other registry calls.
		synchronized (QuestHuntAnchorProviderRegistry.class) {
			provider = PROVIDERS.get(definition.id());
		}
		// A missing provider throws. A null return therefore only ever comes from a provider
		// itself.
		if (provider == null) {
			throw new IllegalStateException("Missing quest hunt-anchor provider: " + definition.id());
		}
		return provider.resolve(player, definition);
	}

	public static synchronized void validateDefinitions(Collection<QuestDefinition> definitions) {
		for (QuestDefinition definition : definitions) {
			QuestWorldTargetDefinition.Kind kind = definition.worldTarget().kind();
			if (kind == QuestWorldTargetDefinition.Kind.LOOT_SOURCES) {
				boolean hasStructureAnchor = definition.lootSources() != null
						&& definition.lootSources().anchorStructureTag() != null;
				// A structure tag alone is enough, even without a provider.
				if (!hasStructureAnchor && !PROVIDERS.containsKey(definition.id())) {
					throw new IllegalStateException("Quest " + definition.id()
							+ " declares LOOT_SOURCES but has neither anchor_structure_tag nor a registered hunt-anchor provider");
				}
			} else if (kind == QuestWorldTargetDefinition.Kind.KILL
					&& !PROVIDERS.containsKey(definition.id())
					&& !hasLocationAnchorProducer(definition, definitions)) {
				throw new IllegalStateException("Quest " + definition.id()
						+ " declares KILL but has neither a direct physical location prerequisite/anchor_followup_quests edge nor a registered hunt-anchor provider");
			}
		}
	}

	/**
	 * Scans every definition, so validation grows with the square of the definition count.
	 * Example: KILL quest B passes if LOCATION quest A, with a location section, is B's
	 * prerequisite, or if any such quest lists B in anchorFollowupQuests.
	 */
	private static boolean hasLocationAnchorProducer(QuestDefinition target, Collection<QuestDefinition> definitions) {
		for (QuestDefinition candidate : definitions) {
			if (candidate.location() != null
					&& candidate.worldTarget().kind() == QuestWorldTargetDefinition.Kind.LOCATION
					&& (candidate.id().equals(target.prerequisite())
					|| candidate.location().anchorFollowupQuests().contains(target.id()))) {
				return true;
			}
		}
		return false;
	}
}
