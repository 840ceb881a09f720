/*
 * Keeps every online player registered and pushes each member a payload with the online members'
 * health, food, position, effects, combat timer and mana. Snapshots go out at once on login,
 * respawn, dimension change and death, on every tenth server tick, and once on the tick after a
 * logout or a requestSync call. Each broadcast carries a per-server revision number. Server start
 * resets that number and discards tagged armor stands, and the same stands are cancelled whenever
 * they try to join a level.
 */
package com.elneren.megacore.party;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.boss.OwnedBossSessionAuthority;
import com.elneren.megacore.combat.PlayerCombatState;
import com.elneren.megacore.map.MapLayer;
import com.elneren.megacore.network.PartySnapshotPayload;
import com.elneren.megacore.network.PartyStatusEffect;
import com.elneren.megacore.skills.ManaService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Composition root for the persistent world Party.
 *
 * <p>{@link WorldPartyData} holds the membership. This service registers online players in it,
 * sends each online member a bounded party snapshot on player events and at a fixed tick
 * interval, and registers the {@link #OWNED_BOSS_PARTY_RESOLVER} that owned-boss sessions use to
 * check whether a player belongs to a given party key.</p>
 */
public final class PartyService {
	public static final ResourceLocation OWNED_BOSS_PARTY_RESOLVER =
			ResourceLocation.fromNamespaceAndPath("megacore", "world_party");
	public static final int SNAPSHOT_INTERVAL_TICKS = 10;
	/**
	 * Last revision sent, per server; the weak keys let a stopped server object be collected.
	 */
	private static final Map<MinecraftServer, Long> REVISIONS = new WeakHashMap<>();
	/**
	 * Tick at or after which a one-shot resync runs, with at most one pending entry per server.
	 */
	private static final Map<MinecraftServer, Integer> RESYNC_AFTER_TICK = new WeakHashMap<>();

	private PartyService() {}

	public static void register() {
		// Returns true only when the key equals this world's party id string and the player is
		// registered, and the overworld lookup gives the same answer from any dimension.
		OwnedBossSessionAuthority.registerPartyResolver(OWNED_BOSS_PARTY_RESOLVER, (server, partyKey, player) -> {
			WorldPartyData data = WorldPartyData.get(server.overworld());
			return data.partyId().toString().equals(partyKey) && data.isRegistered(player.getUUID());
		});
		IEventBus bus = NeoForge.EVENT_BUS;
		bus.addListener(PartyService::onServerStarted);
		bus.addListener(PartyService::onServerStopped);
		bus.addListener(PartyService::onPlayerLogin);
		bus.addListener(PartyService::onPlayerLogout);
		bus.addListener(PartyService::onPlayerRespawn);
		bus.addListener(PartyService::onPlayerChangedDimension);
		bus.addListener(PartyService::onPlayerDeath);
		bus.addListener(PartyService::onEntityJoinLevel);
		bus.addListener(PartyService::onServerTick);
		bus.addListener(PartyCommands::register);
	}

	private static void onServerStarted(ServerStartedEvent event) {
		// Starts the count at 0 so the first broadcast carries revision 1, and drops any stale
		// pending resync for this server object.
		REVISIONS.put(event.getServer(), 0L);
		RESYNC_AFTER_TICK.remove(event.getServer());
		int retired = RetiredPartyTestMannequin.purgeLoaded(event.getServer());
		if (retired > 0) {
			MegaCore.LOGGER.info("Removed {} retired Party test mannequin(s) from loaded chunks", retired);
		}
	}

	private static void onServerStopped(ServerStoppedEvent event) {
		REVISIONS.remove(event.getServer());
		RESYNC_AFTER_TICK.remove(event.getServer());
	}

	private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		// Registers before syncing so the new player is already in the member list of the first
		// snapshot.
		boolean newlyRegistered = PartyContext.register(player);
		syncAll(player.getServer());
		if (newlyRegistered) {
			MegaCore.LOGGER.info("Registered player {} in world party {}",
					player.getGameProfile().getName(), PartyContext.partyId(player));
		}
	}

	private static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			MinecraftServer server = player.getServer();
			// Defers the broadcast to the next tick instead of sending it during the logout event,
			// and put replaces any resync that is already pending.
			RESYNC_AFTER_TICK.put(server, server.getTickCount() + 1);
		}
	}

	private static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) syncAll(player.getServer());
	}

	private static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) syncAll(player.getServer());
	}

	private static void onPlayerDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) syncAll(player.getServer());
	}

	private static void onEntityJoinLevel(EntityJoinLevelEvent event) {
		// Cancelling stops a tagged armor stand from joining, and retire has already discarded it.
		if (event.getLevel() instanceof ServerLevel && RetiredPartyTestMannequin.retire(event.getEntity())) {
			event.setCanceled(true);
		}
	}

	private static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		int tick = server.getTickCount();
		Integer resyncAfter = RESYNC_AFTER_TICK.get(server);
		// A pending resync wins over the interval sync, so only one sync runs per tick; a logout
		// at tick 41 schedules 42, tick 42 runs the resync, and tick 50 runs the regular sync.
		if (resyncAfter != null && tick >= resyncAfter) {
			RESYNC_AFTER_TICK.remove(server);
			syncAll(server);
		} else if (tick % SNAPSHOT_INTERVAL_TICKS == 0) {
			syncAll(server);
		}
	}

	public static void requestSync(MinecraftServer server) {
		// putIfAbsent keeps an earlier pending tick, so several requests in one tick lead to a
		// single broadcast.
		RESYNC_AFTER_TICK.putIfAbsent(server, server.getTickCount() + 1);
	}

	/** Registers any unregistered online player, then sends every online member a fresh snapshot. */
	public static void syncAll(MinecraftServer server) {
		List<ServerPlayer> players = server.getPlayerList().getPlayers();
		// With no players online, nothing is registered or sent and the revision does not advance.
		if (players.isEmpty()) return;
		for (ServerPlayer player : players) {
			// Already registered players are skipped here, so their name and last-seen time are
			// not refreshed by a periodic sync.
			if (!PartyContext.isRegistered(player)) {
				PartyContext.register(player);
			}
		}
		List<ServerPlayer> members = PartyContext.onlineMembers(server);
		if (members.isEmpty()) return;
		// Every recipient in one broadcast gets the same revision number.
		long revision = nextRevision(server);
		for (ServerPlayer recipient : members) {
			PacketDistributor.sendToPlayer(recipient, snapshotFor(recipient, members, revision));
		}
	}

	private static PartySnapshotPayload snapshotFor(ServerPlayer recipient, List<ServerPlayer> members, long revision) {
		// Recipients can get different member lists once more than 64 members are online.
		List<ServerPlayer> visibleMembers = boundedMembersFor(recipient, members);
		List<PartySnapshotPayload.Member> entries = new ArrayList<>(visibleMembers.size());
		visibleMembers.stream()
				.map(member -> memberSnapshot(recipient, member))
				.forEach(entries::add);
		return new PartySnapshotPayload(PartyContext.partyId(recipient), revision, entries);
	}

	/** Caps the list at 64 members while always keeping the recipient in it. */
	private static List<ServerPlayer> boundedMembersFor(ServerPlayer recipient, List<ServerPlayer> members) {
		// With 70 members sorted by UUID, a recipient at index 66 is outside the first 64, so it
		// replaces index 63 and the list is re-sorted, giving the 63 lowest UUIDs plus the
		// recipient.
		if (members.size() <= 64) return members;
		List<ServerPlayer> bounded = new ArrayList<>(members.subList(0, 64));
		if (!bounded.contains(recipient)) {
			bounded.set(bounded.size() - 1, recipient);
			bounded.sort(Comparator.comparing(Entity::getUUID));
		}
		return List.copyOf(bounded);
	}

	private static PartySnapshotPayload.Member memberSnapshot(ServerPlayer recipient, ServerPlayer member) {
		boolean sameDimension = recipient.level().dimension().equals(member.level().dimension());
		// Distance is whole blocks and only within the same dimension, with -1 for another
		// dimension; a squared distance of 50 gives about 7.07, which floors to 7.
		int distance = sameDimension ? Mth.floor(Math.sqrt(recipient.distanceToSqr(member))) : -1;
		// The map layer is sampled at the block above the member's position, and effects are
		// sorted and capped at 256 entries before conversion.
		return new PartySnapshotPayload.Member(
				member.getUUID(),
				member.getGameProfile().getName(),
				member.getHealth(),
				member.getMaxHealth(),
				member.getFoodData().getFoodLevel(),
				member.isAlive() && !member.isDeadOrDying(),
				member.level().dimension().location().toString(),
				member.getX(),
				member.getY(),
				member.getZ(),
				MapLayer.at(member.level(), member.blockPosition().above()).ordinal(),
				distance,
				false,
				PlayerCombatState.remainingTicks(member),
				member.getActiveEffects().stream()
						.sorted()
						.limit(256L)
						.map(PartyStatusEffect::snapshot)
						.toList(),
				ManaService.current(member),
				ManaService.maximum(member)
		);
	}

	private static long nextRevision(MinecraftServer server) {
		long current = REVISIONS.getOrDefault(server, 0L);
		// Wraps from Long.MAX_VALUE back to 1 instead of overflowing to a negative value, so
		// revisions stay positive and skip 0.
		long next = current == Long.MAX_VALUE ? 1L : current + 1L;
		REVISIONS.put(server, next);
		return next;
	}
}
