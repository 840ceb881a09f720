/*
 * Builds one catalog definition for each AuthoredMineDefinition and, in register, attaches
 * generation hooks to the three overworld mines. definitionId supplies the one id that links a
 * mine's catalog entry, seed policy, terrain formation, spacing and resolver, so all of them must
 * agree on it. The nether drift is catalogued here but gets none of those hooks.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationDefinition;
import com.elneren.megacore.location.AuthoredLocationIdentity;
import com.elneren.megacore.location.AuthoredLocationKind;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationMultiplicity;
import com.elneren.megacore.world.road.AuthoredLocationSeedPolicy;
import com.elneren.megacore.world.road.LocationSiteSpacing;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Declares MegaMining's mine locations and registers the seed policies, terrain formation, site spacing and
 * resolvers of the overworld mines.
 */
public final class MineAuthoredLocationDefinitions {
	/**
	 * Built once at class initialisation in the order given by AuthoredMineDefinition.ordered(),
	 * and all() returns this same list.
	 */
	private static final List<AuthoredLocationDefinition> ALL = AuthoredMineDefinition.ordered().stream()
			.map(MineAuthoredLocationDefinitions::definition)
			.toList();

	private MineAuthoredLocationDefinitions() {}

	public static void register() {
		AuthoredLocationCatalog.registerAll(ALL);
		// The radii are written as thirds and divide exactly: 128 to 320 for the old iron mine,
		// 288 to 352 for the silver claim and 488 to 552 for the rift.
		AuthoredLocationSeedPolicy.registerAll(List.of(
				initialOverworldPolicy(AuthoredMineDefinition.OLD_IRON_MINE, 384 / 3, 960 / 3),
				initialOverworldPolicy(AuthoredMineDefinition.SILVER_CLAIM, 864 / 3, 1_056 / 3),
				initialOverworldPolicy(AuthoredMineDefinition.STONE_CROWN_RIFT, 1_464 / 3, 1_656 / 3)));
		for (AuthoredMineDefinition mine
				: List.of(AuthoredMineDefinition.OLD_IRON_MINE, AuthoredMineDefinition.SILVER_CLAIM,
						AuthoredMineDefinition.STONE_CROWN_RIFT)) {
			// Each lambda captures its own loop value of mine, so every hook registered under an
			// id acts on that mine. The formation is anchored one block above the site's primary
			// anchor.
			AuthoredLocationSeedPolicy.registerTerrainFormation(definitionId(mine), site -> MineTerrainEnvelope
					.formation(mine, site.primary().above(),
							MineSurfacePlanner.canonicalOutward(site)));
			// orElseThrow makes spacing fail with NoSuchElementException for a site that has no
			// facing.
			LocationSiteSpacing.register(definitionId(mine), site -> MineSiteSpacing.area(mine,
					site.primary().above(), site.facing().orElseThrow()));
			AuthoredLocationSeedPolicy.registerResolver(definitionId(mine),
					(candidate, origin, terrain) -> MineTerrainEnvelope.resolve(mine, candidate, origin, terrain));
		}
	}

	public static List<AuthoredLocationDefinition> all() {
		return ALL;
	}

	public static ResourceLocation definitionId(AuthoredMineDefinition mine) {
		// There is no default branch, so a new AuthoredMineDefinition constant needs a path here
		// before the code compiles.
		String path = switch (mine) {
			case OLD_IRON_MINE -> "old_iron_mine_surface";
			case SILVER_CLAIM -> "silver_claim_entrance";
			case STONE_CROWN_RIFT -> "stone_crown_rift_entrance";
			case NETHER_ORE_DRIFT -> "nether_ore_drift_entrance";
		};
		return ResourceLocation.fromNamespaceAndPath("megamining", path);
	}

	private static AuthoredLocationSeedPolicy.Policy initialOverworldPolicy(AuthoredMineDefinition mine,
			int minimumRadius, int maximumRadius) {
		AuthoredLocationSeedPolicy.SiteSurfaceProfile surfaceProfile =
				AuthoredLocationSeedPolicy.SiteSurfaceProfile.terrainForming();
		return AuthoredLocationSeedPolicy.ordinary(definitionId(mine), minimumRadius, maximumRadius)
				.withSurfaceProfile(surfaceProfile)
				.withRoadTerminal(
						AuthoredLocationSeedPolicy.RoadTerminalProfile.cardinalTowardShelter(8, -18, 18, -10, 38));
	}

	private static AuthoredLocationDefinition definition(AuthoredMineDefinition mine) {
		ResourceLocation id = definitionId(mine);
		// The silver claim and the stone crown rift keep a current instance with retired history.
		// The old iron mine and the nether drift are world singletons.
		LocationMultiplicity multiplicity = mine == AuthoredMineDefinition.SILVER_CLAIM
				|| mine == AuthoredMineDefinition.STONE_CROWN_RIFT
				? LocationMultiplicity.CURRENT_WITH_RETIRED_HISTORY
				: LocationMultiplicity.WORLD_SINGLETON;
		// The nether drift gets only the primary and entrance roles. A mine flagged legacyOldIron
		// also gets the interior role in addition to approach and safe arrival.
		ResourceLocation[] roles = mine == AuthoredMineDefinition.NETHER_ORE_DRIFT
				? new ResourceLocation[] {
						LocationAnchorRole.PRIMARY,
						LocationAnchorRole.ENTRANCE }
				: mine.legacyOldIron()
						? new ResourceLocation[] {
								LocationAnchorRole.PRIMARY,
								LocationAnchorRole.ENTRANCE,
								LocationAnchorRole.APPROACH,
								LocationAnchorRole.SAFE_ARRIVAL,
								MineAuthoredLocationProjection.INTERIOR }
						: new ResourceLocation[] {
								LocationAnchorRole.PRIMARY,
								LocationAnchorRole.ENTRANCE,
								LocationAnchorRole.APPROACH,
								LocationAnchorRole.SAFE_ARRIVAL };
		return AuthoredLocationCatalog.worldPointOfInterest(
				AuthoredLocationIdentity.ownedBy("megamining", id),
				AuthoredLocationKind.MINE, mine.dimension(), multiplicity, id, roles);
	}
}
