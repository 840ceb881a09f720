/*
 * Decides whether a candidate mine site, given by surface position and facing, keeps clear of
 * other locations in the same dimension. The candidate footprint comes from the mine's terrain
 * formation. It is checked first against prepared worldgen reservations, then against each
 * recorded location whose definition id matches a mine definition, whose footprint is rebuilt from
 * its entrance and approach anchors.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.world.road.LocationSiteSpacing;

import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/** Terrain clearance checks between a candidate mine site and settled or prepared location footprints. */
final class MineSiteSpacing {
	private MineSiteSpacing() {
	}

	static boolean available(final ServerLevel level, final AuthoredMineDefinition mine,
			final BlockPos surface, final Direction forward) {
		final LocationSiteSpacing.Area candidate = area(mine, surface, forward);
		// Overlap with any reserved footprint rejects the site before authored records are
		// scanned.
		if (PreparedLocationWorldgen.reservedFootprints(level).stream()
				.anyMatch(area -> !candidate.separated(area))) {
			return false;
		}
		for (final AuthoredLocationRecord record : AuthoredLocationAuthority.snapshot(level.getServer()).records()) {
			if (!record.dimension().equals(level.dimension().location())) {
				continue;
			}
			for (final AuthoredMineDefinition existing : AuthoredMineDefinition.ordered()) {
				if (!MineAuthoredLocationDefinitions.definitionId(existing).equals(record.key().definitionId())) {
					continue;
				}
				// Current anchors and replacement source anchors must both be clear; either
				// overlap rejects the site.
				if (!separated(candidate, existing, record.anchors())
						|| !separated(candidate, existing, record.replacementSourceAnchors())) {
					return false;
				}
			}
		}
		return true;
	}

	static LocationSiteSpacing.Area area(final AuthoredMineDefinition mine, final BlockPos surface,
			final Direction forward) {
		return MineTerrainEnvelope.formation(mine, surface, forward).area();
	}

	static boolean separated(final LocationSiteSpacing.Area candidate, final AuthoredMineDefinition mine,
			final Map<ResourceLocation, BlockPos> anchors) {
		// An empty anchor map gives no footprint to compare, so it counts as separated.
		if (anchors.isEmpty()) {
			return true;
		}
		// Non-empty anchors must hold both entrance and approach roles, otherwise requireNonNull
		// throws.
		final BlockPos surface = Objects.requireNonNull(anchors.get(LocationAnchorRole.ENTRANCE));
		final BlockPos approach = Objects.requireNonNull(anchors.get(LocationAnchorRole.APPROACH));
		// Facing is derived from approach toward entrance, so the rebuilt footprint matches how
		// the mine was oriented.
		return candidate.separated(area(mine, surface,
				MineGeometry.outward(approach, surface)));
	}
}
