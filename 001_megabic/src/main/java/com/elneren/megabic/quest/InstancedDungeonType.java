/*
 * Lists five instanced dungeons and the fixed data the quest and build code reads for each. That
 * data covers the authored location id, the three quest ids, a translation key for the display
 * name, the boss arena and return portal offsets from the instance origin, and the containment
 * wall height and optional roof. It also dispatches placement generation and fixture placement to
 * each dungeon's build service.
 */
package com.elneren.megabic.quest;

import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.text.SafeTranslation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

enum InstancedDungeonType {
	/**
	 * After the name key, the arguments are the arena y and z offsets, the return portal z offset,
	 * the wall height, the roof flag and the roof y offset. HOUND's arena is level with the origin
	 * and 32 blocks toward +z, its return portal is 14 blocks toward -z, and it gets 6-high walls
	 * with no roof.
	 */
	HOUND(HoundSanctuaryLocationProvider.HOUND_SANCTUARY, HoundSanctuaryLocationProvider.LOCATION_QUEST,
			HoundSanctuaryLocationProvider.ENTRY_QUEST, HoundSanctuaryLocationProvider.BOSS_QUEST,
			"dungeon.megabic.hound_sanctuary", 0, 32, -14, 6, false, 0),
	/**
	 * Only CHAPEL and MANOR set the roof flag, and both use a roof 9 blocks above the origin.
	 */
	CHAPEL(DefiledChapelLocationProvider.DEFILED_CHAPEL, DefiledChapelLocationProvider.LOCATION_QUEST,
			DefiledChapelLocationProvider.ENTRY_QUEST, DefiledChapelLocationProvider.BOSS_QUEST,
			"dungeon.megabic.defiled_chapel", 0, 18, -36, 9, true, 9),
	MANOR(PumpkinManorLocationProvider.PUMPKIN_MANOR, PumpkinManorLocationProvider.LOCATION_QUEST,
			PumpkinManorLocationProvider.ENTRY_QUEST, PumpkinManorLocationProvider.BOSS_QUEST,
			"dungeon.megabic.pumpkin_manor", 0, 20, -36, 9, true, 9),
	/**
	 * CRYPT is the only type whose arena sits below the origin, 15 blocks down and 52 along z.
	 */
	CRYPT(LifestealerCryptLocationProvider.LIFESTEALER_CRYPT, LifestealerCryptLocationProvider.LOCATION_QUEST,
			LifestealerCryptLocationProvider.ENTRY_QUEST, LifestealerCryptLocationProvider.BOSS_QUEST,
			"dungeon.megabic.lifestealer_crypt", -15, 52, -16, 9, false, 0),
	CITADEL(HarvestCitadelLocationProvider.HARVEST_CITADEL, HarvestCitadelLocationProvider.LOCATION_QUEST,
			HarvestCitadelLocationProvider.ENTRY_QUEST, HarvestCitadelLocationProvider.BOSS_QUEST,
			"dungeon.megabic.harvest_citadel", 0, 42, -40, 9, false, 0);

	private final ResourceLocation authoredLocation;
	private final ResourceLocation locationQuest;
	private final ResourceLocation entryQuest;
	private final ResourceLocation bossQuest;
	private final String displayName;
	private final int arenaOffsetY;
	private final int arenaOffsetZ;
	private final int returnPortalOffsetZ;
	private final int containmentHeight;
	private final boolean containmentRoof;
	/**
	 * The safety envelope reads this only when containmentRoof is true.
	 */
	private final int containmentRoofOffsetY;

	InstancedDungeonType(ResourceLocation authoredLocation, ResourceLocation locationQuest,
			ResourceLocation entryQuest, ResourceLocation bossQuest, String displayName,
			int arenaOffsetY, int arenaOffsetZ, int returnPortalOffsetZ,
			int containmentHeight, boolean containmentRoof, int containmentRoofOffsetY) {
		this.authoredLocation = authoredLocation;
		this.locationQuest = locationQuest;
		this.entryQuest = entryQuest;
		this.bossQuest = bossQuest;
		this.displayName = displayName;
		this.arenaOffsetY = arenaOffsetY;
		this.arenaOffsetZ = arenaOffsetZ;
		this.returnPortalOffsetZ = returnPortalOffsetZ;
		this.containmentHeight = containmentHeight;
		this.containmentRoof = containmentRoof;
		this.containmentRoofOffsetY = containmentRoofOffsetY;
	}

	ResourceLocation authoredLocation() {
		return authoredLocation;
	}

	ResourceLocation locationQuest() {
		return locationQuest;
	}

	ResourceLocation entryQuest() {
		return entryQuest;
	}

	ResourceLocation bossQuest() {
		return bossQuest;
	}

	Component displayName() {
		return SafeTranslation.component(displayName);
	}

	int returnPortalOffsetZ() {
		return returnPortalOffsetZ;
	}

	int containmentHeight() {
		return containmentHeight;
	}

	boolean hasContainmentRoof() {
		return containmentRoof;
	}

	int containmentRoofOffsetY() {
		return containmentRoofOffsetY;
	}

	/**
	 * Keeps the origin's dimension and x. For example, a CRYPT origin at (0, 64, 0) gives a boss
	 * target at (0, 49, 52).
	 */
	QuestTarget bossTarget(QuestTarget origin) {
		return new QuestTarget(origin.dimension(), origin.x(), origin.y() + arenaOffsetY,
				origin.z() + arenaOffsetZ);
	}

	BlockPos bossPosition(BlockPos origin) {
		// Uses the same offsets as bossTarget, so the two stay aligned for the same origin.
		return origin.offset(0, arenaOffsetY, arenaOffsetZ);
	}

	List<AuthoredDungeonBuildEngine.Placement> createPlacements(BlockPos origin) {
		// Exhaustive switch, so each new constant must name its build service here and in
		// placeFixtures.
		return switch (this) {
			case HOUND -> HoundSanctuaryBuildService.createInstancePlacements(origin);
			case CHAPEL -> DefiledChapelBuildService.createInstancePlacements(origin);
			case MANOR -> PumpkinManorBuildService.createInstancePlacements(origin);
			case CRYPT -> LifestealerCryptBuildService.createInstancePlacements(origin);
			case CITADEL -> HarvestCitadelBuildService.createInstancePlacements(origin);
		};
	}

	void placeFixtures(ServerLevel level, BlockPos origin) {
		switch (this) {
			case HOUND -> HoundSanctuaryBuildService.placeInstanceFixtures(level, origin);
			case CHAPEL -> DefiledChapelBuildService.placeInstanceFixtures(level, origin);
			case MANOR -> PumpkinManorBuildService.placeInstanceFixtures(level, origin);
			case CRYPT -> LifestealerCryptBuildService.placeInstanceFixtures(level, origin);
			case CITADEL -> HarvestCitadelBuildService.placeInstanceFixtures(level, origin);
		}
	}
}
