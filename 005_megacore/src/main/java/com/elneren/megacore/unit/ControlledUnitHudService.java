/*
 * Pushes controlled-unit HUD snapshots to players: every 10 server ticks for everyone, and right
 * away on login and dimension change. Each snapshot carries the registry's entries for that player
 * with a per-server revision number that increases with every send.
 */
package com.elneren.megacore.unit;

import com.elneren.megacore.network.ControlledUnitSnapshotPayload;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ControlledUnitHudService {
    public static final int SNAPSHOT_INTERVAL_TICKS = 10;
    /**
     * Revision counter per server, weak-keyed and removed when that server stops.
     */
    private static final Map<MinecraftServer, Long> REVISIONS = new WeakHashMap<>();

    private ControlledUnitHudService() {}

    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(ControlledUnitHudService::onPlayerLogin);
        bus.addListener(ControlledUnitHudService::onPlayerChangedDimension);
        bus.addListener(ControlledUnitHudService::onServerStopped);
        bus.addListener(ControlledUnitHudService::onServerTick);
    }

    private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    private static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        REVISIONS.remove(event.getServer());
        ControlledUnitHudRegistry.clearFailures();
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs on every 10th server tick, for example ticks 0, 10 and 20.
        if (server.getTickCount() % SNAPSHOT_INTERVAL_TICKS != 0) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) sync(player);
    }

    public static void sync(ServerPlayer player) {
        List<ControlledUnitSnapshotPayload.Unit> units = ControlledUnitHudRegistry
                .entriesFor(player).stream().map(ControlledUnitHudService::toPayload).toList();
        // Every call takes a new revision, even when the units are unchanged.
        PacketDistributor.sendToPlayer(player, new ControlledUnitSnapshotPayload(
                nextRevision(player.getServer()), units));
    }

    private static ControlledUnitSnapshotPayload.Unit toPayload(ControlledUnitHudEntry entry) {
        return new ControlledUnitSnapshotPayload.Unit(
                entry.stableId(), entry.runtimeEntityId(), entry.nameKey(), entry.roleKey(),
                entry.health(), entry.maxHealth(), entry.distanceBlocks(), entry.status(),
                entry.statusSeconds(), entry.progress(), entry.presentation(), entry.mana());
    }

    private static long nextRevision(MinecraftServer server) {
        long current = REVISIONS.getOrDefault(server, 0L);
        // Wraps from Long.MAX_VALUE back to 1, so revisions stay positive and never return to 0.
        long next = current == Long.MAX_VALUE ? 1L : current + 1L;
        REVISIONS.put(server, next);
        return next;
    }
}
