/*
 * Registers the /megacore difficulty command tree and formats the difficulty summary that other
 * classes reuse. Anyone can read the status. Setting a level needs permission level 2. Setting
 * goes through the same stored data and setup screen closing as the in-game chooser.
 */
package com.elneren.megacore.world;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class CampaignDifficultyCommands {
	private CampaignDifficultyCommands() {}

	public static void register(RegisterCommandsEvent event) {
		CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
		// The bare "difficulty" literal and "status" both report. Only the three setting literals
		// carry the permission requirement.
		dispatcher.register(Commands.literal("megacore")
				.then(Commands.literal("difficulty")
						.executes(context -> status(context.getSource()))
						.then(Commands.literal("status").executes(context -> status(context.getSource())))
						.then(Commands.literal("easy")
								.requires(source -> source.hasPermission(2))
								.executes(context -> set(context.getSource(), CampaignDifficulty.EASY)))
						.then(Commands.literal("normal")
								.requires(source -> source.hasPermission(2))
								.executes(context -> set(context.getSource(), CampaignDifficulty.NORMAL)))
						.then(Commands.literal("hard")
								.requires(source -> source.hasPermission(2))
								.executes(context -> set(context.getSource(), CampaignDifficulty.HARD)))));
	}

	/**
	 * Formats both multipliers with two decimals, next to the translated difficulty name.
	 */
	static Component summary(CampaignDifficulty difficulty) {
		return Component.translatable("message.megacore.difficulty.summary",
				difficulty.displayName(),
				multiplier(difficulty.outgoingPlayerDamageMultiplier()),
				multiplier(difficulty.incomingPveDamageMultiplier()));
	}

	/**
	 * Tells the caller when no difficulty has been confirmed yet, in addition to the summary.
	 */
	private static int status(CommandSourceStack source) {
		CampaignDifficultyData data = CampaignDifficultyData.get(source.getLevel());
		source.sendSuccess(() -> summary(data.difficulty()), false);
		if (!data.selectionConfirmed()) {
			source.sendSuccess(() -> Component.translatable("message.megacore.difficulty.unconfirmed"), false);
		}
		// The command result encodes the level: EASY 1, NORMAL 2, HARD 3.
		return data.difficulty().ordinal() + 1;
	}

	/**
	 * Setup screens are closed even when nothing changed, so a repeated command still dismisses
	 * open choosers. A change is broadcast to every player, while an unchanged choice is only
	 * echoed to the caller. The result is 1 when the choice changed and 0 otherwise.
	 */
	private static int set(CommandSourceStack source, CampaignDifficulty difficulty) {
		ServerLevel level = source.getLevel();
		MinecraftServer server = source.getServer();
		WorldRulePolicy.enforceVanillaDifficultyBaseline(server);
		boolean changed = CampaignDifficultyData.get(level).confirmDifficulty(difficulty);
		CampaignDifficultySetupService.closeSetupScreens(server, difficulty);
		Component message = changed
				? Component.translatable("message.megacore.difficulty.set_prefix").append(summary(difficulty))
				: summary(difficulty);
		if (changed) {
			server.getPlayerList().broadcastSystemMessage(message, false);
		} else {
			source.sendSuccess(() -> message, false);
		}
		return changed ? 1 : 0;
	}

	/**
	 * Uses Locale.ROOT so the decimal separator is always a dot, for example 0.5 becomes "0.50".
	 */
	private static String multiplier(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}
}
