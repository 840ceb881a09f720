/*
 * Live smoke test of the nearby elite reserve, run through the spawn census and the refill delays.
 * verify places two players and adds a distant elite so the broad elite budget is full. It then
 * advances spawning until exactly one nearby elite appears and checks the shared and per-layer
 * slots. It kills that elite to test the 600-tick refill delay through a save and reload of the
 * delay data, and it ends by leaving one vacancy. resume runs after a restart and checks that this
 * vacancy and its exact expiry survived. Each failed condition goes to WorldSpawnSmoke.check.
 */
package com.elneren.megacore.world;

import com.elneren.megacore.MegaCore;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.phys.AABB;

final class NearbyEliteSmoke {
	/**
	 * X, Y, Z is where the first player stands for most of the test.
	 */
	private static final int X = 1024, Y = 221, Z = 1024;
	private static final AABB BOUNDS = new AABB(896, 181, 928, 1248, 245, 1120);

	private NearbyEliteSmoke() {}
	private static void check(boolean ok, String message) { WorldSpawnSmoke.check(ok, message); }

	private static List<Mob> residents(ServerLevel level) {
		// Only living mobs of a hostile type inside BOUNDS are fed to the census as residents.
		return level.getEntitiesOfClass(Mob.class, BOUNDS, mob -> mob.isAlive() && SpawnEcology.hostile(mob.getType()));
	}

	private static SpawnEcology.Frame frame(ServerLevel level, List<ServerPlayer> actors) throws Exception {
		// Each call runs a fresh census over the current residents and reads the ecology frame
		// attached to the resulting spawn state, so a frame is stale once anything moves or dies.
		return ((SpawnEcology.State) WorldSpawnSmoke.census(level, actors, residents(level),25)).megacore$ecology();
	}

	private static List<Mob> nearby(ServerLevel level, List<ServerPlayer> actors, boolean surface) throws Exception {
		SpawnEcology.Frame frame = frame(level, actors);
		return residents(level).stream().filter(mob -> frame.nearbyEliteResident(mob)
			&& frame.aboveGround(mob.blockPosition()) == surface).toList();
	}

	private static void fill(ServerLevel level, List<ServerPlayer> actors, ServerPlayer authority,
		String state, boolean surface) throws Exception {
		int rounds = 0;
		// This takes at most 240 single steps, stopping as soon as one nearby elite exists on the
		// layer. rounds is kept only for the log.
		for (;rounds < 240 && nearby(level, actors, surface).isEmpty(); rounds++) NearbyPopulationSmoke.advance(level, actors, authority,1,25);
		List<Mob> created = nearby(level, actors, surface);
		check(created.size() == 1, "nearby elite " + state + " expected=1 actual=" + created.size());
		for (Mob mob : created) {
			check(mob.getSpawnType() == MobSpawnType.NATURAL, "nearby elite bypassed native spawning");
			// 1024 is 32² and 2304 is 48², matching the minimum spawn distance and radius of
			// EncounterArea on squared distance.
			check(authority.distanceToSqr(mob) >= 1024 && authority.distanceToSqr(mob) <= 2304, "nearby elite born outside encounter ring");
			// With no AI the mob stays where it spawned, so later layer and ring checks see the
			// same position.
			mob.setNoAi(true);
		}
		// Forty more steps that still leave exactly one nearby elite show that the local cap held.
		NearbyPopulationSmoke.advance(level, actors, authority,40,25);
		check(nearby(level,actors,surface).size() == 1, "nearby elite pass exceeded the local cap");
		MegaCore.LOGGER.info("NEARBY_ELITE_SMOKE phase={} rounds={} nearby={} broad={} species={} positions={}",
			state, rounds, nearby(level,actors,surface).size(),
			frame(level, actors).elitePopulation.count(),
			created.stream().map(mob -> BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType())).toList(),
			created.stream().map(Entity::blockPosition).toList());
	}

	/** Occupies the global elite reserve, proves player isolation, and saves a vacancy.*/
	static void verify(ServerLevel level, List<ServerPlayer> actors) throws Exception {
		ServerPlayer a = actors.getFirst(), b = actors.getLast();
		// Player b is parked far from X, Z so its area does not overlap a's. The sky brightness is
		// updated so the new day time takes effect on spawning.
		a.setPos(X, Y, Z); b.setPos(1536, Y, 1536); level.setDayTime(6000); level.updateSkyBrightness();
		// A fixed seed makes the spawn attempts repeatable between runs.
		level.random.setSeed(925103L);
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("mutantmonsters:mutant_zombie"));
		Mob distant = (Mob) type.create(level);
		// At x 1090 the fixture is 66 blocks east of the player, outside the 48-block ring, so it
		// is not a nearby resident.
		distant.setPos(1090, Y, Z); distant.setNoAi(true);
		distant.finalizeSpawn(level, level.getCurrentDifficultyAt(distant.blockPosition()), MobSpawnType.NATURAL, null);
		check(level.addFreshEntity(distant), "distant elite fixture rejected");
		SpawnEcology.Frame fresh = frame(level, actors);
		// Chunk 64, 64 holds block 1024, 1024. The broad check must be full there while the nearby
		// reserve 40 blocks east is still open.
		check(!fresh.eliteRoom(new ChunkPos(64, 64)) && fresh.nearbyEliteRoom(new BlockPos(X + 40, Y, Z)),
			"full broad elite budget blocks empty nearby reserve");
		fill(level, actors, a, "distant-occupied-day", true);
		List<Mob> first = nearby(level, actors, true);
		check(distant.isAlive() && frame(level, actors).elitePopulation.count() >= 2, "nearby refill replaced the distant resident");
		// Every later step kills or tests the first nearby elite, so without one the rest is
		// skipped.
		if (first.isEmpty()) return;
		b.setPos(X, Y, Z);
		// With b on the same spot, one elite must fill the slot for both players.
		check(!frame(level, actors).nearbyEliteRoom(new BlockPos(X + 40, Y, Z)), "second player bypassed the shared nearby slot");
		// Dropping b 20 blocks tests the other layer, whose reserve must stay open.
		b.setPos(X, 201, Z);
		check(frame(level, actors).nearbyEliteRoom(new BlockPos(X + 40, 201, Z)), "surface elite blocks the cave player's local reserve");
		fill(level, actors, b, "independent-cave", false); b.setPos(1536, Y, 1536);
		// The position is taken before removal, because the delay checks later query that spot.
		Mob dead = first.getFirst(); BlockPos death = dead.blockPosition();
		dead.remove(Entity.RemovalReason.KILLED);
		SpawnRefillDelays delays = SpawnRefillDelays.get(level);
		// The delay slot is matched by the dead mob's UUID, and orElseThrow ends the test if none
		// was recorded.
		var slot = delays.activeSlots(level.getGameTime()).stream().filter(active -> active.entity().equals(dead.getUUID())).findFirst().orElseThrow();
		// 600 ticks is thirty seconds at 20 ticks per second, counted from the current game time.
		check(slot.pool() == SpawnEcology.Pool.NEARBY_ELITE && slot.until() == level.getGameTime() + 600L, "nearby elite death did not reserve thirty seconds");
		NearbyPopulationSmoke.advance(level, actors, a,40,25);
		check(nearby(level, actors, true).isEmpty() && !frame(level, actors).nearbyEliteRoom(death), "nearby elite refilled during death delay");
		// 128 blocks east lies beyond the ring around the death spot. The new elite must therefore
		// spawn elsewhere, at night, while the old delay is still pending.
		a.setPos(X + 128, Y, Z); level.setDayTime(18000); level.updateSkyBrightness();
		fill(level, actors, a, "night-movement-during-old-delay", true); a.setPos(X, Y, Z);
		CompoundTag saved = delays.save(new CompoundTag(), level.registryAccess());
		// The delays are saved, loaded back and registered under the storage name, so later frames
		// read the reloaded copy.
		delays = SpawnRefillDelays.load(saved, level.registryAccess()); level.getDataStorage().set("megacore_spawn_refill", delays);
		check(!frame(level, actors).nearbyEliteRoom(death), "nearby elite delay disappeared on reload");
		// Game time is set to exactly until, so the check shows the delay ends at that tick.
		level.getServer().getWorldData().overworldData().setGameTime(slot.until());
		check(frame(level, actors).nearbyEliteRoom(death), "nearby elite delay did not expire");
		fill(level, actors, a, "after-death-delay", true);
		// Killing the fresh elite leaves the one vacancy that resume expects to find after the
		// restart.
		first = nearby(level, actors, true); if (!first.isEmpty()) first.getFirst().remove(Entity.RemovalReason.KILLED);
		check(frame(level, actors).held(SpawnEcology.Pool.NEARBY_ELITE) == 1, "missing nearby elite vacancy before server save");
		MegaCore.LOGGER.info("NEARBY_ELITE_SMOKE fresh complete; native restart must preserve the final local vacancy");
	}

	/** Proves the saved local vacancy survives save/reload and expires with Game Time. */
	static void resume(ServerLevel level, List<ServerPlayer> actors) throws Exception {
		ServerPlayer a = actors.getFirst(); a.setPos(X, Y, Z); actors.getLast().setPos(1536, Y, 1536);
		check(SpawnEcology.naturalElitesEnabled(level), "restart lost elite progression");
		// This loads the chunk that holds the probe position used below.
		level.getChunkAt(new BlockPos(X + 40, Y, Z));
		// Only surface nearby-elite slots lying inside a's ring are counted; spawning is false, so
		// the 32-block inner exclusion does not apply.
		var refills = SpawnRefillDelays.get(level).activeSlots(level.getGameTime()).stream().filter(slot ->
			slot.pool() == SpawnEcology.Pool.NEARBY_ELITE && slot.surface()
			&& new EncounterArea(a.blockPosition(),true).containsLayer(slot.pos(),true,false)).toList();
		check(refills.size() == 1, "restart lost the saved nearby elite vacancy: " + refills.size());
		// An empty resident list makes the saved delay alone hold the reserve.
		NaturalSpawner.SpawnState state = WorldSpawnSmoke.census(level,actors,List.of(),25);
		SpawnEcology.Frame frame = ((SpawnEcology.State) state).megacore$ecology();
		check(frame.held(SpawnEcology.Pool.NEARBY_ELITE) == 1 && !frame.nearbyEliteRoom(new BlockPos(X + 40, Y, Z)),
			"restart did not apply local elite delay");
		// This guard avoids getFirst on an empty list when the count check did not stop the run.
		if (!refills.isEmpty()) {
			level.getServer().getWorldData().overworldData().setGameTime(refills.getFirst().until());
			frame = ((SpawnEcology.State) WorldSpawnSmoke.census(level,actors,List.of(),25)).megacore$ecology();
			check(frame.nearbyEliteRoom(new BlockPos(X + 40, Y, Z)), "restart delayed local elite refill beyond expiry");
		}
		MegaCore.LOGGER.info("NEARBY_ELITE_SMOKE resume complete; saved local vacancy and exact expiry checked");
	}
}
