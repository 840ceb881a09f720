/*
 * Manages the first-time difficulty choice. It decides who may choose, tells a logging-in player
 * either the current summary or that a choice is pending, and applies a choice sent from a client.
 * Every confirmation, including the one from the command, ends in closeSetupScreens. That method
 * dismisses the chooser on all clients and resumes location work held back by initial setup.
 */
package com.elneren.megacore.world;

import com.elneren.megacore.network.CampaignDifficultySetupPayload;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CampaignDifficultySetupService {
	private CampaignDifficultySetupService() {}

	/**
	 * True for the singleplayer host or anyone with permission level 2, the same level the set
	 * commands require.
	 */
	public static boolean canConfigure(ServerPlayer player) {
		MinecraftServer server = player.getServer();
		return server.isSingleplayerOwner(player.getGameProfile())
				|| player.createCommandSourceStack().hasPermission(2);
	}

	/**
	 * Once a choice is confirmed, everyone gets the summary. Before that, players who may choose
	 * get the chooser payload preset to the stored level, and everyone else is told a choice is
	 * pending.
	 */
	public static void syncOnLogin(ServerPlayer player) {
		CampaignDifficultyData data = CampaignDifficultyData.get(player.serverLevel());
		if (data.selectionConfirmed()) {
			player.sendSystemMessage(CampaignDifficultyCommands.summary(data.difficulty()));
			return;
		}
		if (canConfigure(player)) {
			PacketDistributor.sendToPlayer(player,
					new CampaignDifficultySetupPayload(true, data.difficulty().id()));
		} else {
			player.sendSystemMessage(Component.translatable("message.megacore.difficulty.pending"));
		}
	}

	/**
	 * A denied player also gets a closing payload carrying the current level, so their chooser is
	 * dismissed. Returns true only when the stored choice changed.
	 */
	public static boolean choose(ServerPlayer player, CampaignDifficulty difficulty) {
		if (!canConfigure(player)) {
			player.sendSystemMessage(Component.translatable("message.megacore.difficulty.denied"));
			PacketDistributor.sendToPlayer(player, new CampaignDifficultySetupPayload(
					false, current(player).id()));
			return false;
		}
		WorldRulePolicy.enforceVanillaDifficultyBaseline(player.getServer());
		CampaignDifficultyData data = CampaignDifficultyData.get(player.serverLevel());
		boolean changed = data.confirmDifficulty(difficulty);
		closeSetupScreens(player.getServer(), difficulty);
		if (changed) {
			player.getServer().getPlayerList().broadcastSystemMessage(
					Component.translatable("message.megacore.difficulty.chosen")
							.append(CampaignDifficultyCommands.summary(difficulty)), false);
		}
		return changed;
	}

	/**
	 * Sends the same closing payload to every online player, not just the chooser. It then resumes
	 * AuthoredLocationChunkService, even when the choice was unchanged.
	 */
	public static void closeSetupScreens(MinecraftServer server, CampaignDifficulty difficulty) {
		CampaignDifficultySetupPayload payload = new CampaignDifficultySetupPayload(
				false, difficulty.id());
		for (ServerPlayer onlinePlayer : server.getPlayerList().getPlayers()) {
			PacketDistributor.sendToPlayer(onlinePlayer, payload);
		}
		AuthoredLocationChunkService.resumeAfterInitialSetup(server);
	}

	private static CampaignDifficulty current(ServerPlayer player) {
		return CampaignDifficultyData.get(player.serverLevel()).difficulty();
	}
}
