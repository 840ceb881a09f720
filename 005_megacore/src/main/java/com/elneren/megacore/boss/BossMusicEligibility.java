package com.elneren.megacore.boss;

import com.elneren.megacore.quest.QuestBossHudType;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Decides which owned boss sessions are eligible for boss music. */
public final class BossMusicEligibility {
	/**
	 * Concurrent set, so definitions may be registered while lookups run on another thread.
	 */
	private static final Set<ResourceLocation> DEFINITIONS = ConcurrentHashMap.newKeySet();

	private BossMusicEligibility() {
	}

	/** Registers an owned-session definition as eligible for boss music. */
	public static void enableForDefinition(ResourceLocation definitionId) {
		DEFINITIONS.add(Objects.requireNonNull(definitionId, "definitionId"));
	}

	/** Eligible if the definition is registered or the display name carries the boss marker. */
	static boolean includes(ResourceLocation definitionId, Component displayName) {
		// A registered definition needs no marker; an unregistered one qualifies only through its
		// name's BOSS insertion marker.
		return DEFINITIONS.contains(definitionId)
				|| QuestBossHudType.fromComponentMarker(displayName.getStyle().getInsertion())
				== QuestBossHudType.BOSS;
	}
}
