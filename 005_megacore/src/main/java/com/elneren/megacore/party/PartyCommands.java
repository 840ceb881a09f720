/*
 * Adds a /megacore party status command that reports the world party to the calling player. It
 * reads the saved party record for the party id and the registered count, asks PartyContext for
 * the online registered players, and replies with a translatable message.
 */
package com.elneren.megacore.party;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class PartyCommands {
	private PartyCommands() {}

	public static void register(RegisterCommandsEvent event) {
		CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
		dispatcher.register(Commands.literal("megacore")
				.then(Commands.literal("party")
						.then(Commands.literal("status")
								.executes(context -> status(context.getSource())))));
	}

	/**
	 * Throws a command syntax exception when the source is not a player, such as the server
	 * console, and returns the online member count as the command result.
	 */
	private static int status(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		WorldPartyData data = WorldPartyData.get(player.serverLevel());
		List<ServerPlayer> online = PartyContext.onlineMembers(player.getServer());
		List<String> onlineNames = online.stream().map(member -> member.getGameProfile().getName()).toList();
		// Joins the names with ", ", and an empty list shows a dash instead.
		String names = onlineNames.stream().reduce((left, right) -> left + ", " + right).orElse("—");
		int onlineCount = online.size();
		// The registered count includes offline members, while the online count and the names
		// cover only players who are connected now.
		source.sendSuccess(() -> Component.translatable("message.megacore.party.status",
				data.partyId().toString(), data.registeredMemberIds().size(), onlineCount, names), false);
		return onlineCount;
	}
}
