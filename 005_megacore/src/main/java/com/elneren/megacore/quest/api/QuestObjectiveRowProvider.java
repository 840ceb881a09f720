package com.elneren.megacore.quest.api;

import com.elneren.megacore.quest.QuestDefinition;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Fournit des lignes du journal spécifiques à une seule quête. */
public interface QuestObjectiveRowProvider {
	/**
	 * The single quest whose journal rows this provider supplies.
	 */
	ResourceLocation questId();

	List<QuestObjectiveRow> rows(ServerPlayer player, QuestDefinition definition);

	/** Indique si les lignes structurées remplacent le texte d'acquisition. */
	default boolean replacesAcquisitionText() {
		// By default the rows are shown alongside the acquisition text rather than replacing it.
		return false;
	}
}
