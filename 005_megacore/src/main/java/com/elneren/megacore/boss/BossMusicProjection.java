/*
 * Collects over one server tick which players should hear boss music, and sends each online player
 * a BossMusicPayload only when their state needs refreshing. Callers call begin, then project once
 * per session, then finish. listeners is rebuilt every tick, while sent carries across ticks.
 */
package com.elneren.megacore.boss;

import com.elneren.megacore.combat.BossRankService;
import com.elneren.megacore.network.BossMusicPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

final class BossMusicProjection {
	private record Sent(ServerPlayer player, ResourceLocation dimension, boolean playing) {
	}

	private final Set<UUID> listeners = new HashSet<>();
	private final Map<UUID, Sent> sent = new HashMap<>();
	private long tick;

	void begin() {
		tick++;
		listeners.clear();
	}

	void project(UUID session, boolean musicEligible, LivingEntity boss,
			Iterable<ServerPlayer> audience) {
		// Music needs all three: an eligible session, a boss type in the ELIGIBLE tag, and a boss
		// not ranked explicitly normal.
		boolean supported = musicEligible && boss.getType().is(BossMusicContent.ELIGIBLE)
				&& !BossRankService.isExplicitNormal(boss);
		boolean combat = BossEncounterPhases.battle(boss);
		for (ServerPlayer player : audience) {
			if (supported && combat) {
				listeners.add(player.getUUID());
			}
		}
	}

	void finish(MinecraftServer server) {
		Set<UUID> online = new HashSet<>();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			online.add(player.getUUID());
			Sent current = new Sent(player, player.level().dimension().location(),
					listeners.contains(player.getUUID()));
			Sent previous = sent.get(player.getUUID());
			// Resends on first sight, on a new player object for the same UUID, on a dimension or
			// playing change, and while playing whenever tick is a multiple of 20, such as ticks
			// 20, 40 and 60.
			if (previous == null || previous.player != player
					|| !previous.dimension.equals(current.dimension)
					|| previous.playing != current.playing
					|| current.playing && tick % 20L == 0L) {
				PacketDistributor.sendToPlayer(player,
						new BossMusicPayload(current.dimension, current.playing));
				com.elneren.megacore.boss.BossMusicDiagnostics.changed(
						"server/owned-session/" + player.getUUID(),
						"playing=" + current.playing + " dimension=" + current.dimension);
				sent.put(player.getUUID(), current);
			}
		}
		sent.keySet().retainAll(online);
	}

	void clear() {
		listeners.clear();
		sent.clear();
	}
}
