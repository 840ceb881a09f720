/*
 * Wires bestiary handling onto the NeoForge game event bus; the listeners attach only when
 * register runs. Content loads on server start and on every resource reload and is cleared on
 * stop. BestiaryService pushes it to players on login, dimension change, datapack sync and server
 * start. A player kill records a defeat, boss phase events record an encounter or a confirmed
 * defeat, and each player tick defers to BestiaryService.tick.
 */
package com.elneren.megacore.bestiary;

import com.elneren.megacore.boss.BossEncounterPhase;
import com.elneren.megacore.boss.BossEncounterPhaseEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Converts authoritative gameplay events into bestiary discoveries. */
public final class BestiaryEvents {
	private BestiaryEvents() {}

	public static void register() {
		IEventBus bus = NeoForge.EVENT_BUS;
		bus.addListener(BestiaryEvents::onAddReloadListeners);
		bus.addListener(BestiaryEvents::onDatapackSync);
		bus.addListener(BestiaryEvents::onServerStarted);
		bus.addListener(BestiaryEvents::onServerStopped);
		bus.addListener(BestiaryEvents::onPlayerLogin);
		bus.addListener(BestiaryEvents::onPlayerChangedDimension);
		bus.addListener(BestiaryEvents::onLivingDeath);
		bus.addListener(BestiaryEvents::onBossPhase);
		bus.addListener(BestiaryEvents::onPlayerTick);
	}

	private static void onAddReloadListeners(AddReloadListenerEvent event) {
		// Rebuilds the repository snapshot whenever the server reloads resources.
		event.addListener((ResourceManagerReloadListener) BestiaryEntryRepository::load);
	}

	private static void onDatapackSync(OnDatapackSyncEvent event) {
		event.getRelevantPlayers().forEach(BestiaryService::sync);
	}

	private static void onServerStarted(ServerStartedEvent event) {
		// Loads from the server's resource manager first and then syncs every player, so clients
		// receive the newly built snapshot.
		BestiaryEntryRepository.load(event.getServer().getResourceManager());
		BestiaryService.syncAll(event.getServer());
	}

	private static void onServerStopped(ServerStoppedEvent event) {
		BestiaryEntryRepository.clear();
	}

	private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			BestiaryService.sync(player);
	}

	private static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			BestiaryService.sync(player);
	}

	private static void onLivingDeath(LivingDeathEvent event) {
		// Only kills whose source entity is a server player count; environmental deaths and mob
		// kills record nothing here.
		if (event.getSource().getEntity() instanceof ServerPlayer player)
			BestiaryService.recordDefeat(player, event.getEntity());
	}

	/**
	 * Other phases are ignored; VICTORY takes the confirmed-defeat path using the boss body rather
	 * than a killing player.
	 */
	private static void onBossPhase(BossEncounterPhaseEvent event) {
		if (event.phase() == BossEncounterPhase.VICTORY)
			BestiaryService.recordConfirmedDefeat(event.body());
		else if (event.phase() == BossEncounterPhase.BATTLE)
			BestiaryService.recordEncounter(event.body());
	}

	private static void onPlayerTick(PlayerTickEvent.Post event) {
		if (event.getEntity() instanceof ServerPlayer player)
			BestiaryService.tick(player);
	}
}
