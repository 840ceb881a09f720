/*
 * Plans authored-location geometry for each world generator state and commits each location only
 * once every chunk under its structure bounds has loaded. prepare builds plans from dormant
 * gateways and registered planners, reserving non-overlapping footprints, then stores one State
 * per RandomState and begins or restores a lifecycle record per plan. During generation,
 * createStarts places CHUNKS starts into their start chunk, while tick preloads footprints and
 * then either advances quest construction or commits the location. stop closes a state and
 * releases its preloads, and clear drops it so prepare can run again; addPreparedPlans works only
 * before createStarts or tick set the started flag.
 */
package com.elneren.megacore.location;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.loot.GeneratedStructureContainerPolicyRegistry;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.world.gateway.DormantGatewayService;
import com.elneren.megacore.world.gateway.ReservedTerrainIndex;
import com.elneren.megacore.world.loading.WorldLoadProgress;
import com.elneren.megacore.world.road.AuthoredLocationSeedPlan;
import com.elneren.megacore.world.road.LocationSiteSpacing;
import com.elneren.megacore.world.road.OwnedRoadTerrain;
import com.elneren.megacore.world.road.WildernessTerrainPlan;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Commits authored locations only after their complete chunk footprint has loaded.
 */
public final class PreparedLocationWorldgen {
	/**
	 * Insertion-ordered registry guarded by the class lock; prepare iterates a copy taken under
	 * that lock.
	 */
	private static final Map<ResourceLocation, Planner> PLANNERS = new LinkedHashMap<>();
	/**
	 * Ids whose plan must carry a terrain formation unless a singleton record for the id already
	 * exists.
	 */
	private static final Set<ResourceLocation> TERRAIN_PLANNERS = new HashSet<>();
	/**
	 * One State per generator RandomState; createStarts receives only that RandomState, so every
	 * lookup goes through it.
	 */
	private static final Map<RandomState, State> STATES = new ConcurrentHashMap<>();

	private PreparedLocationWorldgen() {
	}

	/**
	 * putIfAbsent makes a second registration for the same id fail instead of replacing the
	 * planner; a null planner throws before the map changes.
	 */
	public static synchronized void register(ResourceLocation id, Planner planner) {
		if (PLANNERS.putIfAbsent(id, Objects.requireNonNull(planner)) != null)
			throw new IllegalArgumentException("Duplicate native geometry owner: " + id);
	}

	/**
	 * If register throws on a duplicate, the id is never marked as terrain-forming; the lock is
	 * reentrant, so the nested synchronized call is fine.
	 */
	public static synchronized void registerTerrainForming(ResourceLocation id, Planner planner) {
		register(id, planner);
		TERRAIN_PLANNERS.add(id);
	}

	/**
	 * Formations ordered by plan id string, with plans lacking terrain skipped; empty before
	 * prepare has run for this level.
	 */
	public static List<WildernessTerrainPlan.Formation> formations(ServerLevel level) {
		State state = STATES.get(level.getChunkSource().randomState());
		return state == null ? List.of() : state.plans.values().stream()
				.sorted(Comparator.comparing(plan -> plan.id().toString())).flatMap(plan -> plan.terrain().stream())
				.toList();
	}

	/**
	 * Plans without terrain are absent from the result, and the returned map is unmodifiable.
	 */
	public static Map<ResourceLocation, WildernessTerrainPlan.Formation> terrainFormations(ServerLevel level) {
		State state = STATES.get(level.getChunkSource().randomState());
		if (state == null)
			return Map.of();
		LinkedHashMap<ResourceLocation, WildernessTerrainPlan.Formation> result = new LinkedHashMap<>();
		state.plans.values().stream().sorted(Comparator.comparing(plan -> plan.id().toString()))
				.forEach(plan -> plan.terrain().ifPresent(formation -> result.put(plan.id(), formation)));
		return Map.copyOf(result);
	}

	public static void prepare(ServerLevel level, AuthoredLocationSeedPlan.Snapshot sites) {
		var loading = WorldLoadProgress.session(level.getServer());
		if (loading != null)
			loading.stage(WorldLoadProgress.Phase.STRUCTURES, -1, "loading.megacore.portals");
		List<Map.Entry<ResourceLocation, Planner>> planners;
		synchronized (PreparedLocationWorldgen.class) {
			planners = List.copyOf(PLANNERS.entrySet());
		}
		// Coverage is checked before any footprint is built from the sites.
		LocationSiteSpacing.requireCoverage(sites.sites().values());
		// Each site starts with its spacing footprint; persisted records in this dimension for a
		// known site then replace it with the stored structure bounds.
		Map<ResourceLocation, LocationSiteSpacing.Area> occupied = new LinkedHashMap<>();
		sites.sites().values().forEach(site -> occupied.put(site.id(), LocationSiteSpacing.footprint(site)));
		for (AuthoredLocationRecord record : AuthoredLocationAuthority.snapshot(level.getServer()).records())
			if (record.dimension().equals(level.dimension().location())
					&& occupied.containsKey(record.key().definitionId()))
				record.structureBounds().ifPresent(bounds -> occupied.put(record.key().definitionId(),
						LocationSiteSpacing.Area.of(bounds.toBoundingBox())));
		Map<ResourceLocation, Plan> plans = new LinkedHashMap<>();
		// Gateway plans go first; each must fit around everything reserved so far, and its
		// bounding box is then reserved so later planners avoid it.
		for (Plan plan : DormantGatewayService.prepareWorldgen(level, sites)) {
			new LocationSiteSpacing.Reservations(plan.id(), occupied).require(plan.start().getBoundingBox());
			plans.put(plan.id(), plan);
			occupied.put(plan.id(), LocationSiteSpacing.Area.of(plan.start().getBoundingBox()));
		}
		// false sorts before true, so RIFT planners run first, then by id string; for example a
		// rift "b:x" runs before a non-rift "a:y".
		planners = planners.stream().sorted(Comparator
				.<Map.Entry<ResourceLocation, Planner>, Boolean>comparing(
						entry -> AuthoredLocationCatalog.require(entry.getKey()).kind() != AuthoredLocationKind.RIFT)
				.thenComparing(entry -> entry.getKey().toString())).toList();
		// The progress total counts only planners whose site is in the snapshot, matching the
		// planners the loop below skips.
		var progress = loading == null ? null
				: loading.stage(WorldLoadProgress.Phase.STRUCTURES,
						(int) planners.stream().filter(entry -> sites.site(entry.getKey()).isPresent()).count(),
						"loading.megacore.structures");
		for (var entry : planners) {
			var site = sites.site(entry.getKey()).orElse(null);
			if (site == null)
				continue;
			if (progress != null)
				progress.active(AuthoredLocationCatalog.require(entry.getKey()).nameKey());
			LocationSiteSpacing.Reservations reservations = new LocationSiteSpacing.Reservations(site.id(),
					occupied);
			// The plan must carry the id it was registered under, or the maps keyed by id would
			// disagree.
			Plan plan = entry.getValue().prepare(level, site, reservations);
			if (!entry.getKey().equals(plan.id()))
				throw new IllegalStateException("Native geometry owner drift");
			// Terrain-forming planners may omit terrain only when a singleton record for the id
			// already exists.
			if (TERRAIN_PLANNERS.contains(plan.id()) && plan.terrain().isEmpty() && AuthoredLocationAuthority
					.record(level.getServer(), LocationKey.worldSingleton(plan.id())).isEmpty())
				throw new IllegalStateException("Missing required location earthworks: " + plan.id());
			// The full footprint (structure plus terrain) is checked, then replaces the site
			// footprint under the same id for later planners.
			reservations.require(plan.footprint());
			plans.put(plan.id(), plan);
			occupied.put(plan.id(), plan.footprint());
			if (progress != null)
				progress.completed(plan.id().toString());
		}
		var state = new State(level, Map.copyOf(plans), Map.copyOf(occupied));
		// A second prepare for the same RandomState fails until clear removes the earlier state.
		if (STATES.putIfAbsent(level.getChunkSource().randomState(), state) != null)
			throw new IllegalStateException("Native geometry already initialized");
		// Record keys are filled in after the state is published, so formations and plan lookups
		// already see it.
		for (var plan : plans.values())
			state.keys.put(plan.id(), beginOrRestorePlan(level, plan));
		OwnedRoadTerrain.prepareLocationTerrain(level, formations(level));
	}

	/**
	 * Reuses the existing singleton record or begins a new one, then requires its anchors and
	 * structure bounds to match the plan. Retired records are rejected. A QUEST plan left FAILED
	 * or PREPARING by a recorded obstruction failure is repaired and its construction resumed.
	 * Returns the record key that tick uses for lifecycle checks and commit.
	 */
	private static LocationKey beginOrRestorePlan(ServerLevel level, Plan plan) {
		var bounds = Optional.of(AuthoredLocationPlanningContext.StructureBounds.from(plan.start().getBoundingBox()));
		var record = AuthoredLocationAuthority
				.record(level.getServer(), LocationKey.worldSingleton(plan.id())).orElseGet(() -> AuthoredLocationAuthority
						.beginWorldSingleton(level, producer(plan), plan.id(), plan.anchors(), bounds).record());
		AuthoredLocationLifecyclePolicy.requireSameAnchors(record, plan.anchors());
		AuthoredLocationLifecyclePolicy.requireSameStructureBounds(record, bounds);
		if (record.lifecycle() == LocationLifecycle.RETIRED)
			throw new IllegalStateException("Retired singleton in world plan: " + plan.id());
		QuestStructureConstruction construction = QuestStructureConstruction.get(level);
		if (plan.materialization() == Materialization.QUEST
				&& (record.lifecycle() == LocationLifecycle.FAILED
						|| record.lifecycle() == LocationLifecycle.PREPARING)
				&& construction.hasObstructionFailure(plan.id())) {
			AuthoredLocationAuthority.repair(level, producer(plan), record.key());
			construction.resumeObstructionFailure(plan.id());
			MegaCore.LOGGER.info(
					"Resuming required location {} after retired obstruction veto at unchanged anchors", plan.id());
		}
		return record.key();
	}

	public static Optional<Plan> plan(ServerLevel level, ResourceLocation id) {
		var state = STATES.get(level.getChunkSource().randomState());
		return state == null ? Optional.empty() : Optional.ofNullable(state.plans.get(id));
	}

	/**
	 * Startup-only addition of prepared plans; rejected once chunk starts have been
	 * created, the state is closed, or when called off the server thread.
	 */
	public static void addPreparedPlans(ServerLevel level, List<Plan> additions) {
		// started is set by createStarts or tick, so additions are accepted only before either has
		// run.
		RandomState random = level.getChunkSource().randomState();
		State previous = STATES.get(random);
		if (previous == null || previous.started || previous.closed || !level.getServer().isSameThread())
			throw new IllegalStateException("Additional geometry must be published at world bootstrap");
		LinkedHashMap<ResourceLocation, Plan> plans = new LinkedHashMap<>(previous.plans);
		LinkedHashMap<ResourceLocation, LocationSiteSpacing.Area> occupied = new LinkedHashMap<>(previous.footprints);
		for (Plan plan : additions) {
			// Locations whose catalog entry has an initial overland approach are refused here.
			if (AuthoredLocationCatalog.require(plan.id()).hasInitialOverlandApproach())
				throw new IllegalArgumentException("Late geometry cannot create an unplanned road: " + plan.id());
			// Rejects ids already planned as well as repeats within the additions.
			if (plans.putIfAbsent(plan.id(), plan) != null)
				throw new IllegalStateException("Duplicate prepared location: " + plan.id());
			// Only the start bounding box is reserved for additions, not a terrain footprint.
			new LocationSiteSpacing.Reservations(plan.id(), occupied).require(plan.start().getBoundingBox());
			occupied.put(plan.id(), LocationSiteSpacing.Area.of(plan.start().getBoundingBox()));
		}
		// preloads need no copying: tick sets started before it creates any preload, so an
		// unstarted state has none.
		State replacement = new State(level, Map.copyOf(plans), Map.copyOf(occupied));
		replacement.keys.putAll(previous.keys);
		replacement.requested.addAll(previous.requested);
		for (Plan plan : additions)
			replacement.keys.put(plan.id(), beginOrRestorePlan(level, plan));
		// Replaces the previous state in one put; lookups see either the old or the new state.
		STATES.put(random, replacement);
	}

	/**
	 * Installs a prepared start only for CHUNKS plans whose start chunk is this chunk, and never
	 * overwrites a start the chunk already has for that structure.
	 */
	public static void createStarts(RandomState randomState, ChunkAccess chunk) {
		var state = STATES.get(randomState);
		if (state == null)
			return;
		state.started = true;
		for (var plan : state.plans.values())
			if (plan.materialization() == Materialization.CHUNKS && plan.startChunk().equals(chunk.getPos())
					&& chunk.getStartForStructure(plan.start().getStructure()) == null)
				chunk.setStartForStructure(plan.start().getStructure(), plan.start());
	}

	/**
	 * Uses the overworld's RandomState. Plans are skipped when they are RESERVED_TERRAIN, when
	 * their record is FAILED, when a current location for the id exists, or when they are QUEST
	 * and not yet requested.
	 */
	public static void tick(ServerTickEvent.Post event) {
		var state = STATES.get(event.getServer().overworld().getChunkSource().randomState());
		if (state == null || state.closed)
			return;
		state.started = true;
		for (var plan : state.plans.values()) {
			if (plan.materialization() == Materialization.RESERVED_TERRAIN || AuthoredLocationAuthority
					.record(event.getServer(), state.keys.get(plan.id())).map(record -> record.lifecycle()
							== LocationLifecycle.FAILED).orElse(false)
					|| AuthoredLocationAuthority.current(event.getServer(), plan.id()).isPresent()
					|| (plan.materialization() == Materialization.QUEST
							&& !state.construction.requested(plan.id())))
				continue;
			var handle = state.preloads.get(plan.id());
			// A CHUNKS plan without preloadOnStart waits until it is requested or a player is
			// nearby. Starting a preload ends the whole tick, so at most one new preload begins
			// per tick.
			if (handle == null) {
				if (plan.materialization() == Materialization.CHUNKS && !plan.preloadOnStart()
						&& !state.requested.contains(plan.id())
						&& !nearby(state.level, plan))
					continue;
				state.preloads.put(plan.id(), AuthoredLocationChunkService.preload(state.level, plan.chunks()));
				return;
			}
			// Preloads still running do not block later plans in the same tick.
			if (!handle.future().isDone())
				continue;
			var chunks = handle.future().join();
			// Every footprint chunk must have loaded before anything is built or committed.
			if (chunks.size() != plan.chunks().size())
				throw new IllegalStateException("Incomplete native footprint: " + plan.id());
			// WORKED ends the tick after one unit of quest work; FAILED drops the preload so a
			// later tick can start a fresh one if the plan is still eligible; any other step falls
			// through to commit.
			if (plan.materialization() == Materialization.QUEST) {
				var step = state.construction.advance(state.level, plan, chunks);
				if (step == QuestStructureConstruction.Step.WORKED)
					return;
				if (step == QuestStructureConstruction.Step.WAITING)
					continue;
				if (step == QuestStructureConstruction.Step.FAILED) {
					AuthoredLocationChunkService.release(state.level, handle);
					state.preloads.remove(plan.id());
					continue;
				}
			}
			// A refused commit keeps the preload and retries on the next tick.
			if (!plan.beforeCommit().test(state.level, plan))
				continue;
			// Container policy is applied by the structure's registry key across the loaded chunks
			// within the start bounds, before the commit.
			GeneratedStructureContainerPolicyRegistry.apply(state.level.registryAccess()
					.registryOrThrow(Registries.STRUCTURE).getKey(plan.start().getStructure()), state.level, chunks,
					plan.start().getBoundingBox());
			AuthoredLocationAuthority.commit(state.level, producer(plan), state.keys.get(plan.id()),
					plan.anchors());
			// The preload is released only after commit, so the chunks stay loaded while the
			// location is written.
			AuthoredLocationChunkService.release(state.level, handle);
			state.preloads.remove(plan.id());
			MegaCore.LOGGER.info("NATIVE_LOCATION_CHUNKS committed {} at {}", plan.id(),
					plan.anchors().get(LocationAnchorRole.PRIMARY));
		}
	}

	/**
	 * Ignored when there is no state, the state is closed or the id is unknown; QUEST plans are
	 * also marked requested in quest construction.
	 */
	public static void request(ServerLevel level, ResourceLocation id) {
		var state = STATES.get(level.getChunkSource().randomState());
		if (state == null || state.closed || !state.plans.containsKey(id))
			return;
		state.requested.add(id);
		if (state.plans.get(id).materialization() == Materialization.QUEST)
			state.construction.request(id);
	}

	private static ResourceLocation producer(Plan plan) {
		return AuthoredLocationCatalog.require(plan.id()).producerId();
	}

	private static boolean nearby(ServerLevel level, Plan plan) {
		BoundingBox box = plan.start().getBoundingBox();
		// The margin is the view distance plus two chunks, in blocks; with view distance 10 it is
		// 12 * 16 = 192 blocks around the bounds in X and Z, and Y is ignored.
		int margin = (level.getServer().getPlayerList().getViewDistance() + 2) * 16;
		return level.players().stream()
				.anyMatch(player -> player.getX() >= box.minX() - margin
						&& player.getX() <= box.maxX() + margin && player.getZ() >= box.minZ() - margin
						&& player.getZ() <= box.maxZ() + margin);
	}

	/**
	 * Closed states stay in STATES until clear, so reservedFootprints keeps throwing and tick
	 * keeps skipping them.
	 */
	public static void stop(MinecraftServer server) {
		for (var state : STATES.values())
			if (state.level.getServer() == server) {
				state.closed = true;
				state.preloads.values()
						.forEach(handle -> AuthoredLocationChunkService.release(state.level, handle));
				state.preloads.clear();
			}
	}

	/**
	 * Removing the state lets prepare run again for the same RandomState.
	 */
	public static void clear(MinecraftServer server) {
		STATES.entrySet().removeIf(entry -> entry.getValue().level.getServer() == server);
	}

	/**
	 * Footprints reserved by every prepared location; unavailable before
	 * preparation and after the state is closed.
	 */
	public static Collection<LocationSiteSpacing.Area> reservedFootprints(ServerLevel level) {
		var state = STATES.get(level.getChunkSource().randomState());
		if (state == null || state.closed)
			throw new IllegalStateException("Location reservations unavailable");
		// The values come from the immutable map built when the state was created.
		return state.footprints.values();
	}

	/**
	 * Must return a plan whose id equals the registered key, and its footprint must fit within the
	 * given reservations.
	 */
	@FunctionalInterface
	public interface Planner {
		Plan prepare(ServerLevel level, AuthoredLocationSeedPlan.Site site, LocationSiteSpacing.Reservations reservations);
	}

	/**
	 * CHUNKS plans are placed by createStarts and committed after preload; QUEST plans are built
	 * through quest construction once requested; tick never commits RESERVED_TERRAIN plans, whose
	 * bounds feed the reserved terrain index instead.
	 */
	public enum Materialization {
		CHUNKS, QUEST, RESERVED_TERRAIN
	}

	/**
	 * Prepared geometry of one location: its structure start, anchors and optional
	 * terrain formation.
	 */
	public record Plan(ResourceLocation id, StructureStart start, ChunkPos startChunk,
			Map<ResourceLocation, BlockPos> anchors, BiPredicate<ServerLevel, Plan> beforeCommit,
			boolean preloadOnStart, Materialization materialization,
			Optional<WildernessTerrainPlan.Formation> terrain) {
		/**
		 * The shorter constructors default to no terrain, and, when not given, to preloadOnStart
		 * true and CHUNKS.
		 */
		public Plan(ResourceLocation id, StructureStart start, ChunkPos startChunk,
				Map<ResourceLocation, BlockPos> anchors, BiPredicate<ServerLevel, Plan> beforeCommit,
				boolean preloadOnStart, Materialization materialization) {
			this(id, start, startChunk, anchors, beforeCommit, preloadOnStart, materialization, Optional.empty());
		}

		public Plan(ResourceLocation id, StructureStart start, ChunkPos startChunk,
				Map<ResourceLocation, BlockPos> anchors, BiPredicate<ServerLevel, Plan> beforeCommit,
				boolean preloadOnStart) {
			this(id, start, startChunk, anchors, beforeCommit, preloadOnStart, Materialization.CHUNKS);
		}

		public Plan(ResourceLocation id, StructureStart start, ChunkPos startChunk,
				Map<ResourceLocation, BlockPos> anchors, BiPredicate<ServerLevel, Plan> beforeCommit) {
			this(id, start, startChunk, anchors, beforeCommit, true, Materialization.CHUNKS);
		}

		/**
		 * anchors become an unmodifiable map of immutable positions; a null anchors map, key or
		 * value throws. The start must be valid and a PRIMARY anchor present, which tick's commit
		 * log reads.
		 */
		public Plan {
			Objects.requireNonNull(id);
			Objects.requireNonNull(start);
			Objects.requireNonNull(startChunk);
			Objects.requireNonNull(materialization);
			Objects.requireNonNull(terrain);
			anchors = anchors.entrySet().stream()
					.collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, entry -> entry.getValue().immutable()));
			Objects.requireNonNull(beforeCommit);
			if (!start.isValid() || !anchors.containsKey(LocationAnchorRole.PRIMARY))
				throw new IllegalArgumentException("Incomplete native plan");
		}

		/**
		 * Copies every other component; a null formation throws from Optional.of.
		 */
		public Plan withTerrain(WildernessTerrainPlan.Formation formation) {
			return new Plan(
					id,
					start,
					startChunk,
					anchors,
					beforeCommit,
					preloadOnStart,
					materialization,
					Optional.of(formation));
		}

		/**
		 * Smallest rectangle covering both the structure and the terrain area; for example
		 * structure X 0..40 with terrain X -10..30 gives X -10..40.
		 */
		public LocationSiteSpacing.Area footprint() {
			var bounds = LocationSiteSpacing.Area.of(start.getBoundingBox());
			return terrain.map(formation -> {
				var area = formation.area();
				return new LocationSiteSpacing.Area(
						Math.min(bounds.minX(), area.minX()),
						Math.min(bounds.minZ(), area.minZ()),
						Math.max(bounds.maxX(), area.maxX()),
						Math.max(bounds.maxZ(), area.maxZ()));
			}).orElse(bounds);
		}

		/**
		 * The start chunk comes first, then every chunk the box covers in X and Z. >> 4 floors for
		 * negatives, so block -1 maps to chunk -1; X 0..40 with Z 0..15 gives chunks x 0..2 at z
		 * 0. The set removes the start chunk if it repeats.
		 */
		public List<ChunkPos> chunks() {
			BoundingBox box = start.getBoundingBox();
			Set<ChunkPos> result = new LinkedHashSet<>();
			result.add(startChunk);
			for (int x = box.minX() >> 4; x <= box.maxX() >> 4; x++)
				for (int z = box.minZ() >> 4; z <= box.maxZ() >> 4; z++)
					result.add(new ChunkPos(x, z));
			return List.copyOf(result);
		}
	}

	private static final class State {
		final ServerLevel level;
		final Map<ResourceLocation, Plan> plans;
		final Map<ResourceLocation, LocationSiteSpacing.Area> footprints;
		/**
		 * Plan id to lifecycle record key, filled by beginOrRestorePlan.
		 */
		final Map<ResourceLocation, LocationKey> keys = new HashMap<>();
		/**
		 * At most one preload per plan, released on commit, quest failure or stop.
		 */
		final Map<ResourceLocation, AuthoredLocationChunkService.PreloadHandle> preloads = new HashMap<>();
		final Set<ResourceLocation> requested = new HashSet<>();
		final QuestStructureConstruction construction;
		final ReservedTerrainIndex terrain;
		/**
		 * Set by stop; tick, request and reservedFootprints check it.
		 */
		boolean closed;
		/**
		 * volatile because createStarts may set it from a thread other than the one reading it in
		 * addPreparedPlans.
		 */
		volatile boolean started;

		State(ServerLevel level, Map<ResourceLocation, Plan> plans,
				Map<ResourceLocation, LocationSiteSpacing.Area> footprints) {
			this.level = level;
			this.plans = plans;
			this.footprints = footprints;
			construction = QuestStructureConstruction.get(level);
			// Indexes the bounds of RESERVED_TERRAIN plans and of QUEST plans whose kind is RIFT.
			terrain = new ReservedTerrainIndex(plans.values().stream()
					.filter(plan -> plan.materialization() == Materialization.RESERVED_TERRAIN
							|| plan.materialization() == Materialization.QUEST && AuthoredLocationCatalog.require(
									plan.id()).kind() == AuthoredLocationKind.RIFT)
					.map(plan -> plan.start().getBoundingBox()).toList());
		}
	}

	public static boolean permitsReservedTerrainWrite(ServerLevel level, BlockPos pos, BlockState block) {
		var state = STATES.get(level.getChunkSource().randomState());
		// Without a prepared state every write is permitted.
		return state == null || state.terrain.permits(pos, block);
	}

	public static boolean intersectsReservedTerrain(ServerLevel level, BoundingBox bounds) {
		var state = STATES.get(level.getChunkSource().randomState());
		// Without a prepared state nothing counts as reserved.
		return state != null && state.terrain.intersects(bounds);
	}
}
