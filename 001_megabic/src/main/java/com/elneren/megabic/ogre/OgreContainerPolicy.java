/*
 * Registers a container policy for three kingsandmonsters structures that, on a fresh structure,
 * keeps one container and removes the rest. An outpost keeps a supply chest with a bonus loot
 * table. The king's fort keeps a sealed reward chest tied to KING_REWARD through BossRewardChests.
 * OgreKingdomData records a per-structure marker so repeated calls return early. An existing fort
 * reward fixes which position is kept.
 */
package com.elneren.megabic.ogre;

import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megacore.loot.GeneratedStructureContainerPolicyRegistry;
import com.elneren.megacore.quest.BossRewardChests;
import com.elneren.megacore.quest.QuestRewardBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/** Reduces the containers of a freshly generated ogre structure to one reward or supply chest. */
public final class OgreContainerPolicy {
	/**
	 * Shared id for the fort reward: looked up and prepared in normalize and completed by victory.
	 */
	public static final String KING_REWARD = "megabic/ogre_king/world";

	private OgreContainerPolicy() {
	}

	public static void register() {
		for (String id : List.of(
				"ogre_outpost_plains",
				"ogre_outpost_swamp",
				"ogre_kings_fort"
		)) {
			// Computed per id outside the lambda, so each registered policy captures its own fort
			// value.
			boolean fort = id.equals("ogre_kings_fort");
			GeneratedStructureContainerPolicyRegistry.register(
					ResourceLocation.fromNamespaceAndPath("kingsandmonsters", id),
					(level, chunks, bounds) ->
							normalize(level, chunks, bounds, fort)
			);
		}
	}

	public static void normalize(
			ServerLevel level,
			List<LevelChunk> chunks,
			BoundingBox bounds,
			boolean fort
	) {
		// Key such as "minecraft:overworld/-128/64/true" from dimension, minimum X, minimum Z and
		// structure kind.
		String marker = level.dimension().location()
				+ "/" + bounds.minX()
				+ "/" + bounds.minZ()
				+ "/" + fort;
		// Rejected before any saved data is read or changed.
		if (chunks.isEmpty()) {
			throw new IllegalArgumentException("Missing generated ogre chunks");
		}
		OgreKingdomData data = OgreKingdomData.get(level);
		if (data.containersNormalized(marker)) {
			return;
		}

		// Collects every Container block entity from the given chunks whose position lies inside
		// the structure bounds.
		ArrayList<BlockPos> containers = new ArrayList<>();
		for (LevelChunk chunk : chunks) {
			for (BlockEntity block : chunk.getBlockEntities().values()) {
				if (block instanceof Container && bounds.isInside(block.getBlockPos())) {
					containers.add(block.getBlockPos().immutable());
				}
			}
		}
		// Only forts reuse an existing reward; its position, or its anchor when the position is
		// null, is kept so repeat runs keep the same chest.
		BossRewardChests.Reward existing = fort
				? BossRewardChests.get(level).reward(KING_REWARD)
				: null;
		BlockPos keep = existing == null ? null : existing.position();
		if (existing != null && keep == null) {
			keep = existing.anchor();
		}
		if (keep == null) {
			// The reference defaults to the bounds centre; in a fort it moves to the first living
			// entity in the bounds that isKing accepts.
			BlockPos reference = bounds.getCenter();
			if (fort) {
				Optional<LivingEntity> king = level.getEntitiesOfClass(
						LivingEntity.class,
						AABB.of(bounds),
						KingsAndMonstersAdapter::isKing
				).stream().findFirst();
				if (king.isPresent()) {
					reference = king.get().blockPosition();
				}
			}
			keep = select(containers, reference, fort);
			// Throws before the marker is saved, so a later call tries again.
			if (keep == null) {
				throw new IllegalStateException(
						"Fresh ogre structure has no reward container: " + bounds
				);
			}
		}

		// The kept block's horizontal facing is carried over to the new chest; blocks without one
		// face NORTH.
		Direction facing = level.getBlockState(keep).hasProperty(
				BlockStateProperties.HORIZONTAL_FACING
		) ? level.getBlockState(keep).getValue(BlockStateProperties.HORIZONTAL_FACING)
				: Direction.NORTH;
		int removed = 0;
		for (BlockPos position : containers) {
			if (position.equals(keep)) {
				continue;
			}
			level.removeBlockEntity(position);
			// Flag 3 updates neighbours and sends the change to clients.
			level.setBlock(position, Blocks.AIR.defaultBlockState(), 3);
			removed++;
		}
		// The kept block is rebuilt only when no reward existed; an existing reward chest is left
		// as it is.
		if (existing == null) {
			level.removeBlockEntity(keep);
			if (fort) {
				level.setBlock(
						keep,
						QuestRewardBlocks.SEALED_REWARD_CHEST.get().defaultBlockState()
								.setValue(BlockStateProperties.HORIZONTAL_FACING, facing),
						3
				);
				BossRewardChests.Reward reward = BossRewardChests.prepare(
						level,
						KING_REWARD,
						keep,
						BossRewardChests.STANDARD_LOOT,
						"@megacore.translate:npc.megabic.ogre_king",
						facing,
						true
				);
				// A reward that is not ready fails the whole run, leaving the structure unmarked.
				if (!BossRewardChests.ready(reward)) {
					throw new IllegalStateException(
							"Ogre king seal was not prepared at " + keep
					);
				}
			} else {
				// Air first, then a plain chest, so the kept position becomes a vanilla chest
				// whatever container stood there before.
				level.setBlock(
						keep,
						Blocks.AIR.defaultBlockState(),
						3
				);
				level.setBlock(
						keep,
						Blocks.CHEST.defaultBlockState()
								.setValue(BlockStateProperties.HORIZONTAL_FACING, facing),
						3
				);
				((RandomizableContainerBlockEntity) level.getBlockEntity(keep)).setLootTable(
						ResourceKey.create(
								Registries.LOOT_TABLE,
								ResourceLocation.parse("megarewards:chests/bonus_chest_lite")
						));
			}
		}

		MegaBornInChaos.LOGGER.info(
				"OGRE_CHESTS fresh fort={} bounds={} kept={} removed={} reward={}",
				fort,
				bounds,
				keep,
				removed,
				fort ? KING_REWARD : "supplies"
		);
		// Saved only after every earlier step succeeds.
		data.markContainersNormalized(marker);
	}

	/**
	 * Forts pick the container nearest the reference. Outposts pick the lowest Y first, then the
	 * nearest. Ties fall to X, then Z. Example: with reference (0,64,0), an outpost picks
	 * (1,60,10) over (0,64,0) because 60 < 64. An empty list gives null.
	 */
	static BlockPos select(
			List<BlockPos> positions,
			BlockPos reference,
			boolean fort
	) {
		Comparator<BlockPos> order = fort
				? Comparator.<BlockPos>comparingDouble(p -> p.distSqr(reference))
				: Comparator.<BlockPos>comparingInt(Vec3i::getY)
						.thenComparingDouble(p -> p.distSqr(reference));
		return positions.stream()
				.min(order.thenComparingInt(Vec3i::getX).thenComparingInt(Vec3i::getZ))
				.orElse(null);
	}

	static void victory(ServerLevel level) {
		BossRewardChests.victory(level, KING_REWARD);
	}
}
