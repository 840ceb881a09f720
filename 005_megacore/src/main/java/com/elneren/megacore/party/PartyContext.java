/*
 * Static helpers that send player and level lookups to the one overworld-backed WorldPartyData, so
 * every dimension resolves to the same party id and membership.
 */
package com.elneren.megacore.party;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PartyContext {
	private PartyContext() {}

	public static UUID partyId(ServerPlayer player) { return WorldPartyData.get(player.serverLevel()).partyId(); }
	public static UUID partyId(ServerLevel level) { return WorldPartyData.get(level).partyId(); }

	public static boolean register(ServerPlayer player) { return WorldPartyData.get(player.serverLevel()).register(player); }

	public static boolean isRegistered(ServerPlayer player) {
		return WorldPartyData.get(player.serverLevel()).isRegistered(player.getUUID());
	}


	/**
	 * Both players must be on the same server instance, and within one server the ids always match
	 * because WorldPartyData.get reads the overworld.
	 */
	public static boolean sameParty(ServerPlayer first, ServerPlayer second) {
		return first.getServer() == second.getServer() && partyId(first).equals(partyId(second));
	}

	/**
	 * Keeps only registered players and sorts them by UUID, so each broadcast builds its lists in
	 * the same order, which the 64-entry cap in PartyService depends on.
	 */
	public static List<ServerPlayer> onlineMembers(MinecraftServer server) {
		return server.getPlayerList().getPlayers().stream()
				.filter(PartyContext::isRegistered)
				.sorted(Comparator.comparing(Entity::getUUID))
				.toList();
	}
}
