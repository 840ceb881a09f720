package com.elneren.megacore.quest.api;

import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestTarget;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves a quest's hunt anchor for a player at runtime.
 */
@FunctionalInterface
public interface QuestHuntAnchorProvider {
	/**
	 * Null means no anchor could be resolved for this player.
	 */
	@Nullable
	QuestTarget resolve(ServerPlayer player, QuestDefinition definition);
}
