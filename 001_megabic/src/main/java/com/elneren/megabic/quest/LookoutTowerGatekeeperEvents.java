/*
 * Watches entities joining server levels and picks out door knight gatekeepers and supreme
 * bonescaller forms by registry id, skipping echoes. Handling is queued on the server thread,
 * where the entity is checked again. A summoner standing inside a dark tower structure is marked
 * as the Watch 06 encounter. A gatekeeper inside a lookout tower is marked as the Watch 02
 * encounter, moved once to an open spot on the top combat floor, and any matching active hunt
 * anchors are moved with it. A flag in the entity's persistent data stops the move from repeating
 * on later joins.
 */
package com.elneren.megabic.quest;

import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megabic.echo.EchoHuntService;
import com.elneren.megacore.quest.QuestEncounterOutcomeService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/** Keeps the door knight gatekeeper on the lookout-tower top combat floor. */
public final class LookoutTowerGatekeeperEvents {
	/** Height of the top combat floor above the tower's lowest block. */
	static final int TOP_COMBAT_FLOOR_OFFSET_Y = 25;
	/**
	 * Largest ring searched around the tower centre; anchor matching also uses it, widened by 8
	 * blocks.
	 */
	private static final int TOP_FLOOR_SEARCH_RADIUS = 5;
	/**
	 * Set once the gatekeeper is already high enough or has been moved; stored in its persistent
	 * data.
	 */
	private static final String RELOCATED_KEY = "megabic:lookout_top_gatekeeper";
	private static final ResourceLocation FIXED_GATEKEEPER = ResourceLocation
			.fromNamespaceAndPath("born_in_chaos_v1", "door_knight_not_despawn");
	private static final ResourceLocation LEGACY_GATEKEEPER = ResourceLocation
			.fromNamespaceAndPath("born_in_chaos_v1", "door_knight");
	private static final ResourceLocation GATEKEEPER_QUEST = ResourceLocation.fromNamespaceAndPath("megacore",
			"missing_watch_02_gatekeeper");
	private static final ResourceLocation SUMMONER_QUEST = ResourceLocation.fromNamespaceAndPath("megacore",
			"missing_watch_06_supreme_summoner");
	private static final Set<ResourceLocation> SUMMONER_FORMS = Set.of(
			ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", "supreme_bonescaller_not_despawn"),
			ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", "supreme_bonescaller"),
			ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", "supreme_bonescaller_stage_2"));

	private static final TagKey<Structure> LOOKOUT_TOWERS = TagKey.create(Registries.STRUCTURE,
			ResourceLocation.fromNamespaceAndPath("megacore", "observation_towers"));
	private static final TagKey<Structure> DARK_TOWERS = TagKey.create(Registries.STRUCTURE,
			ResourceLocation.fromNamespaceAndPath("megacore", "dark_towers"));

	private LookoutTowerGatekeeperEvents() {
	}

	/**
	 * Each call adds another listener, so calling it twice handles every join twice.
	 */
	public static void register() {
		NeoForge.EVENT_BUS.addListener(LookoutTowerGatekeeperEvents::onEntityJoin);
	}

	private static void onEntityJoin(EntityJoinLevelEvent event) {
		// Client-side joins are ignored; every later step needs the server level.
		if (!(event.getLevel() instanceof ServerLevel level))
			return;
		var joined = event.getEntity();
		if (EchoHuntService.isEcho(joined))
			return;
		ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(joined.getType());
		boolean gatekeeper = FIXED_GATEKEEPER.equals(id) || LEGACY_GATEKEEPER.equals(id);
		boolean summoner = SUMMONER_FORMS.contains(id);
		if (!gatekeeper && !summoner)
			return;
		// The queued task runs after the join event returns, which is why both handlers first
		// check that the entity is still present in this level.
		level.getServer().execute(() -> {
			if (gatekeeper)
				relocateGatekeeper(level, joined);
			else
				markSupremeSummoner(level, joined);
		});
	}

	/** Marks a supreme summoner physically inside a dark tower as the Watch 06 encounter. */
	private static void markSupremeSummoner(ServerLevel level, net.minecraft.world.entity.Entity summoner) {
		if (summoner.isRemoved() || summoner.level() != level)
			return;
		if (findStructure(level, summoner.blockPosition(), DARK_TOWERS) == null)
			return;
		QuestEncounterOutcomeService.markPhysicalEncounter(summoner, SUMMONER_QUEST);
	}

	private static void relocateGatekeeper(ServerLevel level, net.minecraft.world.entity.Entity gatekeeper) {
		if (gatekeeper.isRemoved() || gatekeeper.level() != level)
			return;
		BoundingBox tower = findStructure(level, gatekeeper.blockPosition(), LOOKOUT_TOWERS);
		if (tower == null)
			return;
		// A live gatekeeper inside a lookout tower counts as the physical hunt target.
		QuestEncounterOutcomeService.markPhysicalEncounter(gatekeeper, GATEKEEPER_QUEST);
		// The encounter is marked before this check, so every join re-marks it while the move
		// happens only once.
		if (gatekeeper.getPersistentData().getBoolean(RELOCATED_KEY))
			return;
		// With a tower minY of 60, topFloorY is 85; a gatekeeper at y 84 or higher counts as
		// already up and is only flagged.
		int topFloorY = tower.minY() + TOP_COMBAT_FLOOR_OFFSET_Y;
		if (gatekeeper.blockPosition().getY() >= topFloorY - 1) {
			gatekeeper.getPersistentData().putBoolean(RELOCATED_KEY, true);
			return;
		}
		BlockPos destination = findOpenTopFloorPosition(level, gatekeeper, tower, topFloorY);
		// The flag is left unset here, so the move is tried again the next time this gatekeeper
		// joins.
		if (destination == null) {
			MegaBornInChaos.LOGGER.warn(
					"Could not relocate lookout-tower gatekeeper {} to the top combat floor of {}",
					gatekeeper.getUUID(), tower);
			return;
		}
		// Adding 0.5 centres it in the block column; y is the floor block above the sturdy
		// surface.
		gatekeeper.teleportTo(destination.getX() + 0.5, destination.getY(), destination.getZ() + 0.5);
		gatekeeper.getPersistentData().putBoolean(RELOCATED_KEY, true);
		moveActiveQuestAnchors(level, gatekeeper, destination);
		MegaBornInChaos.LOGGER.info("Relocated lookout-tower gatekeeper {} to top combat floor at {}",
				gatekeeper.getUUID(), destination);
	}

	/** Moves active gatekeeper hunt anchors that point at this gatekeeper or this tower to the top floor. */
	private static void moveActiveQuestAnchors(ServerLevel level,
			net.minecraft.world.entity.Entity gatekeeper, BlockPos destination) {
		QuestTarget topFloor = new QuestTarget(level.dimension().location(),
				destination.getX(), destination.getY(), destination.getZ());
		for (ServerPlayer hunter : level.getServer().getPlayerList().getPlayers()) {
			if (QuestProgress.status(hunter, GATEKEEPER_QUEST) != QuestStatus.ACTIVE)
				continue;
			// A hunter is updated when the quest target is this gatekeeper's UUID or when the
			// anchor lies in a square around the destination; for a destination x of 100 the x
			// range is 87 to 113.
			boolean boundToGatekeeper = QuestProgress.targetEntityUuid(hunter, GATEKEEPER_QUEST)
					.filter(gatekeeper.getUUID()::equals).isPresent();
			boolean sameTowerAnchor = QuestProgress.huntAnchor(hunter, GATEKEEPER_QUEST)
					.filter(anchor -> anchor.dimension().equals(level.dimension().location()))
					.filter(anchor -> anchor.x() >= destination.getX() - TOP_FLOOR_SEARCH_RADIUS - 8)
					.filter(anchor -> anchor.x() <= destination.getX() + TOP_FLOOR_SEARCH_RADIUS + 8)
					.filter(anchor -> anchor.z() >= destination.getZ() - TOP_FLOOR_SEARCH_RADIUS - 8)
					.filter(anchor -> anchor.z() <= destination.getZ() + TOP_FLOOR_SEARCH_RADIUS + 8)
					.isPresent();
			if (!boundToGatekeeper && !sameTowerAnchor)
				continue;
			// Only hunters whose quest is ACTIVE reach this point.
			QuestProgress.setHuntAnchor(hunter, GATEKEEPER_QUEST, topFloor);
		}
	}

	private static BoundingBox findStructure(ServerLevel level, BlockPos entityPosition,
			TagKey<Structure> structureTag) {
		var structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
		var holders = structure.getTag(structureTag).orElse(null);
		// Null when the tag has no entries in this registry, meaning no tower is found.
		if (holders == null)
			return null;
		var expected = new HashSet<Structure>();
		holders.forEach(holder -> expected.add(holder.value()));
		var entityChunk = new ChunkPos(entityPosition);
		// Only structure starts in the entity's own chunk are checked, filtered to structures in
		// the tag; the first piece's box stands for the tower and must contain the entity's block
		// position.
		for (var start : level.structureManager().startsForStructure(entityChunk, expected::contains)) {
			if (start.getPieces().isEmpty())
				continue;
			BoundingBox content = start.getPieces().getFirst().getBoundingBox();
			if (content.isInside(entityPosition))
				return content;
		}
		return null;
	}

	/** Searches square rings outward from the tower centre for an open spot clear of the walls. */
	private static BlockPos findOpenTopFloorPosition(ServerLevel level, net.minecraft.world.entity.Entity gatekeeper,
			BoundingBox tower, int topFloorY) {
		// Integer midpoint of the box; the loops visit each ring at Chebyshev distance radius 0 to
		// 5, e.g. 8 cells at radius 1.
		int centerX = (tower.minX() + tower.maxX()) / 2;
		int centerZ = (tower.minZ() + tower.maxZ()) / 2;
		for (int radius = 0; radius <= TOP_FLOOR_SEARCH_RADIUS; radius++) {
			for (int x = -radius; x <= radius; x++) {
				for (int z = -radius; z <= radius; z++) {
					if (Math.max(Math.abs(x), Math.abs(z)) != radius)
						continue;
					BlockPos candidate = new BlockPos(centerX + x, topFloorY, centerZ + z);
					// Keeps the candidate two blocks in from each edge; with minX 0 and maxX 10, x
					// may be 2 to 8.
					if (candidate.getX() <= tower.minX() + 1 || candidate.getX() >= tower.maxX() - 1
							|| candidate.getZ() <= tower.minZ() + 1 || candidate.getZ() >= tower.maxZ() - 1)
						continue;
					if (isOpenForGatekeeper(level, gatekeeper, candidate))
						return candidate;
				}
			}
		}
		return null;
	}

	private static boolean isOpenForGatekeeper(ServerLevel level, net.minecraft.world.entity.Entity gatekeeper,
			BlockPos candidate) {
		// Needs a loaded chunk, three empty blocks upward, no fluid and a floor whose top face is
		// sturdy.
		if (!level.hasChunkAt(candidate) || !level.isEmptyBlock(candidate) || !level.isEmptyBlock(candidate.above())
				|| !level.isEmptyBlock(candidate.above(2)) || !level.getFluidState(candidate).isEmpty()
				|| !level.getBlockState(candidate.below()).isFaceSturdy(level, candidate.below(), Direction.UP))
			return false;
		// Shifts the gatekeeper's own hitbox to the candidate's centre so its full size is tested
		// for collisions.
		var box = gatekeeper.getBoundingBox().move(candidate.getX() + 0.5 - gatekeeper.getX(),
				candidate.getY() - gatekeeper.getY(), candidate.getZ() + 0.5 - gatekeeper.getZ());
		return level.noCollision(gatekeeper, box);
	}
}
