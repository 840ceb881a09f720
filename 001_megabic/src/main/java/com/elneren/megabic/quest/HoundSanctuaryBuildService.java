/*
 * Builds an outdoor bone-and-mud hound sanctuary for a player's quest by handing a Blueprint to
 * the shared AuthoredDungeonBuildEngine, and the static entry points only forward to that engine.
 * Through the blueprint interface the engine gets candidate sites: each one is a point on a seeded
 * golden-angle spiral around the quest origin, snapped to a chunk and checked against generator
 * heights and biomes. candidateAt turns a site into a footprint box and chunk list.
 * createPlacements and placeFixtures supply the blocks and hound defenders. complete writes the
 * finished entrance into the player's quest targets.
 */
package com.elneren.megabic.quest;

import com.elneren.megabic.world.DungeonFixtureService;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.PortalArrivalBoundary;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * Never instantiated; every member is static, and one blueprint constant serves all requests.
 */
public final class HoundSanctuaryBuildService {
	private static final ResourceLocation DREAD_HOUND = ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", "dread_hound");
	private static final ResourceLocation HOUND_TRAP = ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", "hound_trap");
	private static final ResourceLocation CLOSED_HOUND_TRAP = ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", "closed_hound_trap");
	/**
	 * Number of spiral slots that sampleCandidate spreads attempt indices over, and also the
	 * attempt limit the blueprint reports.
	 */
	private static final int GENERATION_ATTEMPTS = 160;
	/**
	 * Upper cap on the inner radius; a smaller maximumDistance/3 wins instead, so 600 gives an
	 * inner radius of 200.
	 */
	private static final int MINIMUM_TRAVEL_BLOCKS = 320;
	/**
	 * Subtracted from maximumDistance to get the outer radius, which keeps sites 128 blocks inside
	 * the limit.
	 */
	private static final int SITE_MARGIN_BLOCKS = 128;
	/**
	 * About 2.39996 radians (roughly 137.5 degrees); stepping by it keeps successive attempts from
	 * lining up along one direction.
	 */
	private static final double GOLDEN_ANGLE_RADIANS = Math.PI * (3.0 - Math.sqrt(5.0));
	/**
	 * Stateless and shared, and its id is the key for pending builds inside the engine.
	 */
	private static final AuthoredDungeonBuildEngine.Blueprint BLUEPRINT = new HoundSanctuaryBlueprint();

	private HoundSanctuaryBuildService() {
	}

	static boolean request(ServerLevel level, ServerPlayer player, QuestDefinition definition, BlockPos origin, int maximumDistance) {
		return AuthoredDungeonBuildEngine.request(BLUEPRINT, level, player, definition, origin, maximumDistance);
	}

	static boolean isPending(UUID playerId, ResourceLocation questId) {
		return AuthoredDungeonBuildEngine.isPending(BLUEPRINT.id(), playerId, questId);
	}

	public static void tick(MinecraftServer server) {
		AuthoredDungeonBuildEngine.tick(server);
	}

	public static void cancel(MinecraftServer server, UUID playerId, ResourceLocation questId) {
		AuthoredDungeonBuildEngine.cancel(server, BLUEPRINT.id(), playerId, questId);
	}

	public static void reset() {
		AuthoredDungeonBuildEngine.reset();
	}

	private static final class HoundSanctuaryBlueprint implements AuthoredDungeonBuildEngine.Blueprint {
		@Override
		public ResourceLocation id() {
			return HoundSanctuaryLocationProvider.HOUND_SANCTUARY;
		}

		@Override
		public ResourceLocation locationDefinitionId() {
			return HoundSanctuaryLocationProvider.HOUND_SANCTUARY;
		}

		@Override
		public String logName() {
			return "Bone Sanctuary";
		}

		@Override
		public int maximumCandidateAttempts() {
			return GENERATION_ATTEMPTS;
		}

		@Override
		@Nullable
		public AuthoredDungeonBuildEngine.Candidate sampleCandidate(ServerLevel level, BlockPos origin,
				int maximumDistance, UUID playerId, int attempt) {
			// At 192 or less every attempt returns null, so such requests never get a site from
			// this blueprint.
			if (maximumDistance <= 192) {
				return null;
			}
			int minimumRadius = Math.min(MINIMUM_TRAVEL_BLOCKS, maximumDistance / 3);
			int maximumRadius = maximumDistance - SITE_MARGIN_BLOCKS;
			// The seed combines the world seed, the player UUID, the location id hash and the
			// origin, so all attempts of one request share one rotation and a repeat request
			// reproduces the same spiral.
			RandomSource random = RandomSource.create(level.getSeed()
					^ playerId.getMostSignificantBits()
					^ playerId.getLeastSignificantBits()
					^ HoundSanctuaryLocationProvider.HOUND_SANCTUARY.hashCode()
					^ origin.asLong());
			double rotation = random.nextDouble() * Math.PI * 2.0;
			// Golden-angle spiral spreads attempts evenly over the ring between the two radii.
			double normalized = (attempt + 0.5) / GENERATION_ATTEMPTS;
			// The square root of the slot fraction gives equal ring areas equal numbers of
			// attempts. With maximumDistance 600 the radii run 200..472: attempt 0 gives 200 +
			// round(0.0559 * 272) = 215, and attempt 159 gives 472.
			int radius = minimumRadius
					+ (int) Math.round(Math.sqrt(normalized) * (maximumRadius - minimumRadius));
			double angle = rotation + attempt * GOLDEN_ANGLE_RADIANS;
			int rawX = origin.getX() + (int) Math.round(Math.cos(angle) * radius);
			int rawZ = origin.getZ() + (int) Math.round(Math.sin(angle) * radius);
			// The raw point is snapped to its chunk, and the entrance goes 8 blocks in on X and 4
			// on Z from the chunk corner, which fixes where the footprint falls relative to chunk
			// borders.
			ChunkPos chunk = new ChunkPos(BlockPos.containing(rawX, origin.getY(), rawZ));
			BlockPos entrance = terrainCandidate(level, chunk.getMinBlockX() + 8, chunk.getMinBlockZ() + 4);
			return entrance == null ? null : candidateAt(entrance);
		}

		@Override
		public AuthoredDungeonBuildEngine.Candidate candidateAt(BlockPos anchor) {
			return HoundSanctuaryBuildService.candidateAt(anchor);
		}

		@Override
		public Map<ResourceLocation, BlockPos> plannedAnchors(BlockPos anchor) {
			// Approach and safe arrival share the point PortalArrivalBoundary derives on the south
			// side, while primary and entrance are the anchor itself.
			BlockPos approach = PortalArrivalBoundary.authoredArrival(anchor, Direction.SOUTH);
			return Map.of(LocationAnchorRole.PRIMARY, anchor,
					LocationAnchorRole.ENTRANCE, anchor,
					LocationAnchorRole.APPROACH, approach,
					LocationAnchorRole.SAFE_ARRIVAL, approach);
		}

		@Override
		public boolean isStillRequired(ServerPlayer player, QuestDefinition definition) {
			if (definition.location() == null
					|| !HoundSanctuaryLocationProvider.HOUND_SANCTUARY.equals(definition.location().authoredLocation())) {
				return false;
			}
			ResourceLocation tracked = QuestProgress.trackedQuestId(player);
			// && binds tighter than ||: the site stays required if this quest is active and
			// tracked, or if the boss quest is active, tracked and not waiting for an NPC turn-in.
			return QuestProgress.status(player, definition.id()) == QuestStatus.ACTIVE && definition.id().equals(tracked)
					|| QuestProgress.status(player, HoundSanctuaryLocationProvider.BOSS_QUEST) == QuestStatus.ACTIVE
							&& !QuestService.isAwaitingNpcTurnIn(player, HoundSanctuaryLocationProvider.BOSS_QUEST)
							&& HoundSanctuaryLocationProvider.BOSS_QUEST.equals(tracked);
		}

		@Override
		public List<AuthoredDungeonBuildEngine.Placement> createPlacements(BlockPos entrance) {
			return HoundSanctuaryBuildService.createPlacements(entrance);
		}

		@Override
		public void placeFixtures(ServerLevel level, BlockPos entrance) {
			HoundSanctuaryBuildService.placeFixtures(level, entrance);
		}

		@Override
		public void complete(ServerLevel level, UUID playerId, @Nullable ServerPlayer player,
				QuestDefinition definition, BlockPos entrancePosition) {
			// Computed before the null check; when the player is offline, nothing is written or
			// synced.
			QuestTarget entrance = targetAt(level, entrancePosition);
			if (player == null) {
				return;
			}
			if (QuestProgress.status(player, definition.id()) == QuestStatus.ACTIVE) {
				QuestProgress.setTarget(player, definition.id(), entrance);
			}
			// For the boss quest, the hunt anchor and the target position move to the boss anchor
			// derived from the entrance, and any old entity binding is dropped.
			if (QuestProgress.status(player, HoundSanctuaryLocationProvider.BOSS_QUEST) == QuestStatus.ACTIVE) {
				QuestTarget bossAnchor = HoundSanctuaryLocationProvider.bossAnchor(entrance);
				QuestProgress.setHuntAnchor(player, HoundSanctuaryLocationProvider.BOSS_QUEST, bossAnchor);
				QuestProgress.updateTargetEntityPosition(player, HoundSanctuaryLocationProvider.BOSS_QUEST, bossAnchor);
				QuestProgress.clearTargetEntityBinding(player, HoundSanctuaryLocationProvider.BOSS_QUEST);
			}
			QuestService.syncAll(player, "@megacore.translate:message.megabic.hound.ready");
		}

		@Override
		public void onFinalizeRetry(ServerPlayer player) {
			QuestService.syncAll(player, "@megacore.translate:message.megabic.hound.retry");
		}
	}

	@Nullable
	private static BlockPos terrainCandidate(ServerLevel level, int x, int z) {
		ChunkGenerator generator = level.getChunkSource().getGenerator();
		RandomState randomState = level.getChunkSource().randomState();
		int minimumHeight = Integer.MAX_VALUE;
		int maximumHeight = Integer.MIN_VALUE;
		for (int offsetX : new int[]{-18, 0, 18}) {
			for (int offsetZ : new int[]{0, 26, 52}) {
				int height = generator.getFirstOccupiedHeight(x + offsetX, z + offsetZ,
						Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, level, randomState);
				minimumHeight = Math.min(minimumHeight, height);
				maximumHeight = Math.max(maximumHeight, height);
			}
		}
		BlockPos entrance = new BlockPos(x, maximumHeight, z);
		// The biome is read at z+32, the arena centre given by ARENA_OFFSET_Z, in 4-block biome
		// coordinates.
		Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(
				QuartPos.fromBlock(x), QuartPos.fromBlock(entrance.getY()),
				QuartPos.fromBlock(z + 32), randomState.sampler());
		// Rejects a site whose probes differ by more than 6 blocks, whose top is not at least two
		// above sea level, whose top is within 8 of the build limit, or whose arena lies in ocean
		// or river.
		return maximumHeight - minimumHeight <= 6
				&& entrance.getY() > generator.getSeaLevel() + 1
				&& entrance.getY() + 8 < level.getMaxBuildHeight()
				&& !biome.is(BiomeTags.IS_OCEAN)
				&& !biome.is(BiomeTags.IS_RIVER)
				? entrance : null;
	}

	private static AuthoredDungeonBuildEngine.Candidate candidateAt(BlockPos entrance) {
		// Covers the layout bounds on X and Z, and from 4 below to 7 above the entrance, which
		// takes in the three-deep foundation under the y-1 floor and the cleared air above it.
		BoundingBox footprint = new BoundingBox(
				entrance.getX() + HoundSanctuaryLayout.FOOTPRINT_MIN_X,
				entrance.getY() - 4,
				entrance.getZ() + HoundSanctuaryLayout.FOOTPRINT_MIN_Z,
				entrance.getX() + HoundSanctuaryLayout.FOOTPRINT_MAX_X,
				entrance.getY() + 7,
				entrance.getZ() + HoundSanctuaryLayout.FOOTPRINT_MAX_Z);
		// floorDiv keeps negative coordinates in the right chunk. For a sampled entrance at
		// corner+8/+4, X spans corner-15..corner+31 (3 chunks) and Z spans corner-3..corner+58 (5
		// chunks), so 15 chunks in all.
		int minimumChunkX = Math.floorDiv(footprint.minX(), 16);
		int maximumChunkX = Math.floorDiv(footprint.maxX(), 16);
		int minimumChunkZ = Math.floorDiv(footprint.minZ(), 16);
		int maximumChunkZ = Math.floorDiv(footprint.maxZ(), 16);
		List<ChunkPos> chunks = new ArrayList<>();
		Set<Long> visited = new HashSet<>();
		for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
			for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
				ChunkPos chunk = new ChunkPos(chunkX, chunkZ);
				if (visited.add(chunk.toLong())) {
					chunks.add(chunk);
				}
			}
		}
		return new AuthoredDungeonBuildEngine.Candidate(entrance, footprint, chunks);
	}

	/**
	 * Builds one list in a fixed order: arena floor and rim walls, approach floor, kennels, altar,
	 * spikes, then traps. The altar, kennel bars and posts come later than the floor and air
	 * entries at the same positions. Every choice hashes its position, so the same entrance always
	 * yields the same list.
	 */
	static List<AuthoredDungeonBuildEngine.Placement> createPlacements(BlockPos entrance) {
		List<AuthoredDungeonBuildEngine.Placement> placements = new ArrayList<>();
		// The arena centre lies 32 blocks toward +Z (south) of the entrance.
		BlockPos arena = entrance.offset(0, 0, HoundSanctuaryLayout.ARENA_OFFSET_Z);
		for (HoundSanctuaryLayout.Cell cell : HoundSanctuaryLayout.arenaFloor()) {
			BlockPos floor = arena.offset(cell.x(), -1, cell.z());
			addFoundationAndAir(placements, floor, floorState(floor));
			if (HoundSanctuaryLayout.needsArenaWall(cell)) {
				// Walls are 1 to 3 blocks tall, set by the floor position's hash; a remainder of 2
				// gives three blocks.
				int height = 1 + Math.floorMod(Long.hashCode(floor.asLong()), 3);
				for (int y = 1; y <= height; y++) {
					placements.add(new AuthoredDungeonBuildEngine.Placement(floor.above(y),
							wallState(floor.above(y))));
				}
			}
		}
		// The approach rectangle reaches z+16, which overlaps the arena's northern cells from z+12
		// on, and it is added after them.
		for (HoundSanctuaryLayout.Cell cell : HoundSanctuaryLayout.approachFloor()) {
			BlockPos floor = entrance.offset(cell.x(), -1, cell.z());
			addFoundationAndAir(placements, floor, pathState(floor));
		}
		// These kennel centres match the first two spawner positions in placeFixtures, and each
		// kennel's doorway faces the central path.
		buildKennel(placements, entrance.offset(-10, 0, 8), true);
		buildKennel(placements, entrance.offset(10, 0, 8), false);
		buildAltar(placements, arena);
		buildBoneSpikes(placements, arena);
		Palette palette = Palette.create();
		// Traps sit at entrance height, one block above the floor; Palette falls back to vanilla
		// blocks if the trap ids are not registered.
		placements.add(new AuthoredDungeonBuildEngine.Placement(entrance.offset(-5, 0, 3), palette.houndTrap()));
		placements.add(new AuthoredDungeonBuildEngine.Placement(entrance.offset(5, 0, 5), palette.closedHoundTrap()));
		placements.add(new AuthoredDungeonBuildEngine.Placement(arena.offset(-7, 0, -8), palette.houndTrap()));
		placements.add(new AuthoredDungeonBuildEngine.Placement(arena.offset(8, 0, 7), palette.closedHoundTrap()));
		return List.copyOf(placements);
	}

	static List<AuthoredDungeonBuildEngine.Placement> createInstancePlacements(BlockPos entrance) {
		return createPlacements(entrance);
	}

	/**
	 * Each column gets packed mud at 1 to 3 below the floor, then the floor block, then air for 7
	 * blocks above it.
	 */
	private static void addFoundationAndAir(List<AuthoredDungeonBuildEngine.Placement> placements, BlockPos floor, BlockState floorState) {
		for (int depth = 3; depth >= 1; depth--) {
			placements.add(new AuthoredDungeonBuildEngine.Placement(floor.below(depth), Blocks.PACKED_MUD.defaultBlockState()));
		}
		placements.add(new AuthoredDungeonBuildEngine.Placement(floor, floorState));
		for (int y = 1; y <= 7; y++) {
			placements.add(new AuthoredDungeonBuildEngine.Placement(floor.above(y), Blocks.AIR.defaultBlockState()));
		}
	}

	private static void buildKennel(List<AuthoredDungeonBuildEngine.Placement> placements, BlockPos center, boolean opensEast) {
		for (int offsetX = -3; offsetX <= 3; offsetX++) {
			for (int offsetZ = -5; offsetZ <= 5; offsetZ++) {
				BlockPos floor = center.offset(offsetX, -1, offsetZ);
				addFoundationAndAir(placements, floor, floorState(floor));
				// The 7 by 11 outer ring gets two-high iron bars, except a three-cell doorway
				// centred on the inner side.
				boolean boundary = Math.abs(offsetX) == 3 || Math.abs(offsetZ) == 5;
				boolean doorway = Math.abs(offsetZ) <= 1
						&& (opensEast && offsetX == 3 || !opensEast && offsetX == -3);
				if (boundary && !doorway) {
					placements.add(new AuthoredDungeonBuildEngine.Placement(floor.above(), Blocks.IRON_BARS.defaultBlockState()));
					placements.add(new AuthoredDungeonBuildEngine.Placement(floor.above(2), Blocks.IRON_BARS.defaultBlockState()));
				}
			}
		}
		// At the four corners, two logs replace the bars and a bone block caps them one block
		// higher.
		for (BlockPos post : List.of(center.offset(-3, 0, -5), center.offset(3, 0, -5),
				center.offset(-3, 0, 5), center.offset(3, 0, 5))) {
			placements.add(new AuthoredDungeonBuildEngine.Placement(post, Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState()));
			placements.add(new AuthoredDungeonBuildEngine.Placement(post.above(), Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState()));
			placements.add(new AuthoredDungeonBuildEngine.Placement(post.above(2), Blocks.BONE_BLOCK.defaultBlockState()));
		}
	}

	private static void buildAltar(List<AuthoredDungeonBuildEngine.Placement> placements, BlockPos center) {
		for (int offsetX = -2; offsetX <= 2; offsetX++) {
			for (int offsetZ = -2; offsetZ <= 2; offsetZ++) {
				// Chebyshev ring index: ring 2 is bone, and rings 0 and 1 are blackstone bricks.
				int ring = Math.max(Math.abs(offsetX), Math.abs(offsetZ));
				BlockPos floor = center.offset(offsetX, -1, offsetZ);
				placements.add(new AuthoredDungeonBuildEngine.Placement(floor, ring == 2
						? Blocks.BONE_BLOCK.defaultBlockState()
						: Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()));
			}
		}
		// This replaces the centre brick that the loop placed at the same position.
		placements.add(new AuthoredDungeonBuildEngine.Placement(center.below(),
				Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState()));
	}

	private static void buildBoneSpikes(List<AuthoredDungeonBuildEngine.Placement> placements, BlockPos arena) {
		for (BlockPos base : List.of(arena.offset(-15, 0, -8), arena.offset(15, 0, -8),
				arena.offset(-16, 0, 7), arena.offset(16, 0, 7), arena.offset(-9, 0, 15), arena.offset(9, 0, 15))) {
			// Each spike is 2 to 4 bone blocks, starting one above the floor, with calcite on top.
			int height = 2 + Math.floorMod(Long.hashCode(base.asLong()), 3);
			for (int y = 0; y < height; y++) {
				placements.add(new AuthoredDungeonBuildEngine.Placement(base.above(y),
						Blocks.BONE_BLOCK.defaultBlockState()));
			}
			placements.add(new AuthoredDungeonBuildEngine.Placement(base.above(height),
					Blocks.CALCITE.defaultBlockState()));
		}
	}

	private static void placeFixtures(ServerLevel level, BlockPos entrance) {
		// Throws when the entity type is not registered, before any block is set, so no spawner is
		// half placed.
		Optional<EntityType<?>> dreadHound = BuiltInRegistries.ENTITY_TYPE.getOptional(DREAD_HOUND);
		if (dreadHound.isEmpty()) {
			throw new IllegalStateException("Born in Chaos dread_hound entity is unavailable");
		}
		BlockPos arena = entrance.offset(0, 0, HoundSanctuaryLayout.ARENA_OFFSET_Z);
		for (BlockPos spawner : List.of(entrance.offset(-10, 0, 8), entrance.offset(10, 0, 8))) {
			// UPDATE_CLIENTS sends the change to clients without triggering neighbour block
			// updates.
			level.setBlock(spawner.below(), Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS);
			DungeonFixtureService.placeDefenders(level, spawner, dreadHound.get(),
					DungeonFixtureService.HOUND_APPROACH_DEFENDERS);
		}
		// The arena spawners sit 13 blocks either side of the arena centre, inside the wall band.
		for (BlockPos spawner : List.of(arena.offset(-13, 0, 0), arena.offset(13, 0, 0))) {
			level.setBlock(spawner.below(), Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState(),
					Block.UPDATE_CLIENTS);
			DungeonFixtureService.placeDefenders(level, spawner, dreadHound.get(),
					DungeonFixtureService.HOUND_ARENA_DEFENDERS);
		}
	}

	static void placeInstanceFixtures(ServerLevel level, BlockPos entrance) {
		placeFixtures(level, entrance);
	}

	private static BlockState floorState(BlockPos position) {
		// floorMod keeps the bucket in 0..99: below 18 soul soil, 18..35 mud, 36..55 gravel,
		// 56..75 rooted dirt, and the rest coarse dirt.
		int variant = Math.floorMod(Long.hashCode(position.asLong() * 17L), 100);
		if (variant < 18) {
			return Blocks.SOUL_SOIL.defaultBlockState();
		}
		if (variant < 36) {
			return Blocks.MUD.defaultBlockState();
		}
		if (variant < 56) {
			return Blocks.GRAVEL.defaultBlockState();
		}
		if (variant < 76) {
			return Blocks.ROOTED_DIRT.defaultBlockState();
		}
		return Blocks.COARSE_DIRT.defaultBlockState();
	}

	private static BlockState pathState(BlockPos position) {
		// Positions whose hash is a multiple of 5 get bone, and the rest get mud bricks.
		return Math.floorMod(Long.hashCode(position.asLong()), 5) == 0
				? Blocks.BONE_BLOCK.defaultBlockState() : Blocks.MUD_BRICKS.defaultBlockState();
	}

	private static BlockState wallState(BlockPos position) {
		// Uses a different multiplier from floorState: below 28 bone, 28..47 calcite, 48..69 mossy
		// cobblestone, and 70..99 blackstone bricks.
		int variant = Math.floorMod(Long.hashCode(position.asLong() * 31L), 100);
		if (variant < 28) {
			return Blocks.BONE_BLOCK.defaultBlockState();
		}
		if (variant < 48) {
			return Blocks.CALCITE.defaultBlockState();
		}
		if (variant < 70) {
			return Blocks.MOSSY_COBBLESTONE.defaultBlockState();
		}
		return Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
	}

	private static QuestTarget targetAt(ServerLevel level, BlockPos position) {
		return new QuestTarget(level.dimension().location(), position.getX(), position.getY(), position.getZ());
	}

	private static BlockState optionalBlock(ResourceLocation id, Block fallback) {
		// An unregistered id falls back to the given block, so the build still places something
		// there.
		return BuiltInRegistries.BLOCK.getOptional(id).orElse(fallback).defaultBlockState();
	}

	/**
	 * Resolved again on every createPlacements call.
	 */
	private record Palette(BlockState houndTrap, BlockState closedHoundTrap) {
		private static Palette create() {
			return new Palette(optionalBlock(HOUND_TRAP, Blocks.SOUL_SAND),
					optionalBlock(CLOSED_HOUND_TRAP, Blocks.IRON_BARS));
		}
	}
}
