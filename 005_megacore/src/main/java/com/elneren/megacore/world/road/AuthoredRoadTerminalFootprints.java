/*
 * Collects, for one dimension, the road-terminal footprints of authored locations that have no
 * structure bounds and need no prepared geometry, so that callers can ask whether a column is
 * protected. capture filters the records by dimension, bounds and seed policy, turns each record's
 * primary anchor, and any replacement source anchors, into sites, and notes whether a qualifying
 * anchor set lacked a primary anchor. protects then tests a column against the sites, or answers
 * true for every column when such an anchor was missing.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

/**
 * Protected road-terminal footprints of authored locations that carry no
 * structure bounds.
 */
final class AuthoredRoadTerminalFootprints {
    /**
     * Facings are tried in this fixed order, which is also the order in which candidate sites are
     * added.
     */
    private static final List<Direction> FACINGS = List.of(
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);

    private final List<AuthoredLocationSeedPlan.Site> sites;
    // Set when a record lacks a primary anchor; then every column is protected.
    private final boolean unresolvedPrimary;

    private AuthoredRoadTerminalFootprints(
            List<AuthoredLocationSeedPlan.Site> sites,
            boolean unresolvedPrimary) {
        // The list is copied, so later changes to the caller's builder list do not affect the
        // footprints.
        this.sites = List.copyOf(sites);
        this.unresolvedPrimary = unresolvedPrimary;
    }

    static AuthoredRoadTerminalFootprints capture(
            Collection<AuthoredLocationRecord> records,
            ResourceLocation dimension) {
        List<AuthoredLocationSeedPlan.Site> sites = new ArrayList<>();
        boolean unresolved = false;
        for (AuthoredLocationRecord record : records) {
            ResourceLocation id = record.key().definitionId();
            if (!record.dimension().equals(dimension)
                    || record.structureBounds().isPresent()
                    || AuthoredLocationSeedPolicy.requiresPreparedGeometry(id)) {
                continue;
            }
            Optional<AuthoredLocationSeedPolicy.Policy> policy =
                    AuthoredLocationSeedPolicy.find(id);
            // Records with no policy, or whose terminal has no protected footprint, add no sites
            // and do not set the unresolved flag.
            if (policy.isEmpty()) continue;
            AuthoredLocationSeedPolicy.RoadTerminalProfile terminal =
                    policy.orElseThrow().roadTerminal();
            if (!terminal.hasProtectedFootprint()) continue;
            // The flag is OR-accumulated: a missing primary anchor in any one anchor set is enough
            // to protect every column.
            unresolved |= !append(sites, id, terminal, record.anchors());
            // Predecessor anchors of a replacement are terminal geometry too.
            if (!record.replacementSourceAnchors().isEmpty()) {
                unresolved |= !append(
                        sites, id, terminal, record.replacementSourceAnchors());
            }
        }
        return new AuthoredRoadTerminalFootprints(sites, unresolved);
    }

    boolean protects(int x, int z) {
        // For example, once unresolvedPrimary is true, protects(0, 0) is true with no site
        // consulted; otherwise it is true only if some site protects that column.
        return unresolvedPrimary || sites.stream().anyMatch(site ->
                AuthoredLocationSeedPlan.protectsRoadColumn(site, x, z));
    }

    private static boolean append(List<AuthoredLocationSeedPlan.Site> result,
                                  ResourceLocation id,
                                  AuthoredLocationSeedPolicy.RoadTerminalProfile terminal,
                                  Map<ResourceLocation, BlockPos> anchors) {
        BlockPos primary = anchors.get(LocationAnchorRole.PRIMARY);
        // Returning false here is what sets the unresolved flag in capture.
        if (primary == null) return false;
        AuthoredLocationSeedPlan.Site base =
                new AuthoredLocationSeedPlan.Site(id, primary, 0.0D, 0.0D);
        // A positive radius keeps one site with no facing; otherwise the protected shape depends
        // on facing, so faced candidates are built.
        if (terminal.protectedRadius() > 0) {
            result.add(base);
            return true;
        }
        // Prefer facings whose road anchor meets the approach anchor; otherwise keep all four.
        BlockPos approach = anchors.get(LocationAnchorRole.APPROACH);
        List<AuthoredLocationSeedPlan.Site> candidates = FACINGS.stream()
                .map(base::withFacing)
                .toList();
        // Only X and Z are compared, so Y is ignored: an approach at (10, 64, -3) matches a facing
        // whose road anchor has X 10 and Z -3 at any height. With no approach anchor nothing
        // matches.
        List<AuthoredLocationSeedPlan.Site> matching = candidates.stream()
                .filter(site -> {
                    BlockPos handoff =
                            AuthoredLocationSeedPlan.roadAnchor(site);
                    return approach != null
                            && handoff.getX() == approach.getX()
                            && handoff.getZ() == approach.getZ();
                })
                .toList();
        // When no facing matches, all four faced sites are kept.
        result.addAll(matching.isEmpty() ? candidates : matching);
        return true;
    }
}
