/*
 * Event that carries a level's road geometry and authored location sites to terrain planning
 * listeners. The stage controls access: during RESTORE both routes() and protection() throw.
 * protection() uses capture() to build a WildernessTerrainPlan.Builder. It adds prepared
 * formations, route corridors, site footprints and terminal areas, and the recorded structure
 * bounds, all as boxes, circles and corridors. physicalRuns() is a static helper that splits a
 * path into the contiguous runs selected by a bit mask.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.PreparedLocationWorldgen;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.Event;

/** Road geometry handed to terrain planning; route lists are copied immutably. */
public final class RoadTerrainReadyEvent extends Event {
    /**
     * RESTORE blocks all geometry access, LOCATIONS marks location planning, and COMPLETE sets
     * initialGeometryComplete.
     */
    enum Stage { RESTORE, LOCATIONS, COMPLETE }

    private final ServerLevel level;
    private final AuthoredLocationSeedPlan.Snapshot sites;
    private final List<List<BlockPos>> routes;
    private final List<List<BlockPos>> surfaces;
    private final boolean complete;
    private final Stage stage;

    RoadTerrainReadyEvent(ServerLevel level, AuthoredLocationSeedPlan.Snapshot sites,
                          List<List<BlockPos>> routes, List<List<BlockPos>> surfaces,
                          boolean complete) {
        // The boolean form can only yield COMPLETE or RESTORE; LOCATIONS needs the Stage
        // constructor.
        this(level, sites, routes, surfaces, complete ? Stage.COMPLETE : Stage.RESTORE);
    }

    RoadTerrainReadyEvent(ServerLevel level, AuthoredLocationSeedPlan.Snapshot sites,
                          List<List<BlockPos>> routes, List<List<BlockPos>> surfaces,
                          Stage stage) {
        this.level = level;
        this.sites = sites;
        this.routes = routes.stream().map(List::copyOf).toList();
        this.surfaces = surfaces.stream().map(List::copyOf).toList();
        this.stage = stage;
        this.complete = stage == Stage.COMPLETE;
    }

    public ServerLevel level() { return level; }
    public boolean initialGeometryComplete() { return complete; }
    public boolean locationPlanning() { return stage == Stage.LOCATIONS; }
    /**
     * Hands out the surface lists, while protection() plans from the routes field.
     */
    public List<List<BlockPos>> routes() {
        if (stage == Stage.RESTORE) {
            throw new IllegalStateException("Road geometry is unavailable during restore");
        }
        return surfaces;
    }

    /**
     * Splits the path into maximal runs of consecutive indices set in mask, e.g. mask {1,2,5}
     * gives [[p1,p2],[p5]]; set bits at or past the path's size end the scan, and an empty mask
     * gives an empty list.
     */
    static List<List<BlockPos>> physicalRuns(List<BlockPos> path, BitSet mask) {
        var result = new ArrayList<List<BlockPos>>();
        var run = new ArrayList<BlockPos>();
        // Starting at -2 means index 0 never counts as contiguous with a previous one.
        int previous = -2;
        for (int index = mask.nextSetBit(0); index >= 0 && index < path.size();
             index = mask.nextSetBit(index + 1)) {
            if (index != previous + 1 && !run.isEmpty()) {
                result.add(List.copyOf(run));
                run.clear();
            }
            run.add(path.get(index));
            previous = index;
        }
        if (!run.isEmpty()) result.add(List.copyOf(run));
        return List.copyOf(result);
    }

    public WildernessTerrainPlan.Builder protection() {
        if (stage == Stage.RESTORE) {
            throw new IllegalStateException("Cannot plan terrain during restore");
        }
        return capture(sites.sites().values(), routes,
            AuthoredLocationAuthority.snapshot(level.getServer()).records(),
            level.dimension().location(),
            PreparedLocationWorldgen.terrainFormations(level));
    }

    static WildernessTerrainPlan.Builder capture(Collection<AuthoredLocationSeedPlan.Site> sites,
                                                 List<List<BlockPos>> routes,
                                                 Collection<AuthoredLocationRecord> records,
                                                 ResourceLocation dimension) {
        return capture(sites, routes, records, dimension, Map.of());
    }

    /**
     * Builds the plan in a fixed order: prepared formations, route corridors, seed-plan sites,
     * then recorded locations. shaped gathers ids whose formation has a mask, and later site and
     * record steps skip those ids.
     */
    static WildernessTerrainPlan.Builder capture(Collection<AuthoredLocationSeedPlan.Site> sites,
                                                 List<List<BlockPos>> routes,
                                                 Collection<AuthoredLocationRecord> records,
                                                 ResourceLocation dimension,
                                                 Map<ResourceLocation,
                                                     WildernessTerrainPlan.Formation> prepared) {
        var result = new WildernessTerrainPlan.Builder();
        var shaped = new HashSet<ResourceLocation>();
        prepared.forEach((id, formation) -> {
            result.formation(formation);
            if (formation.mask() != null) shaped.add(id);
        });
        for (var route : routes) {
            // A single-point route has no segment, so a 12-block circle protects it instead.
            if (route.size() == 1) {
                result.circle(route.getFirst().getX(), route.getFirst().getZ(), 12.0D);
            }
            for (int index = 1; index < route.size(); index++) {
                corridor(result, route.get(index - 1), route.get(index));
            }
        }
        for (var site : sites) {
            if (AuthoredLocationSeedPlan.isShelter(site)) continue;
            var policy = AuthoredLocationSeedPolicy.require(site.id());
            AuthoredLocationSeedPolicy.terrainFormation(site).ifPresent(formation -> {
                result.formation(formation);
                if (formation.mask() != null) shaped.add(site.id());
            });
            // Sites that need prepared geometry must have a record in this dimension with
            // structure bounds, or planning throws. Either way they get no further shapes here,
            // and any bounds come from the record loop.
            if (AuthoredLocationSeedPolicy.requiresPreparedGeometry(site.id())) {
                if (records.stream().noneMatch(record -> record.dimension().equals(dimension)
                    && record.key().definitionId().equals(site.id())
                    && record.structureBounds().isPresent())) {
                    throw new IllegalStateException("Terrain plan lacks prepared location bounds: " + site.id());
                }
                continue;
            }
            if (shaped.contains(site.id())) continue;
            var reserved = LocationSiteSpacing.footprint(site);
            result.box(reserved.minX(), reserved.minZ(), reserved.maxX(), reserved.maxZ(), 8.0D);
            // Relief radius is the largest Chebyshev offset of any probe, e.g. probes (3,-5) and
            // (2,1) give 5, so a box of ±5 around the primary anchor; with no probes it is 0.
            int radius = policy.surfaceProfile().reliefProbes().stream()
                .mapToInt(probe -> Math.max(Math.abs(probe.x()), Math.abs(probe.z()))).max().orElse(0);
            var terminal = policy.roadTerminal();
            // Covers the terminal's farthest corner or its protected radius, whichever is larger,
            // e.g. protected 6, right -3..4, ahead 2..10 gives hypot(4,10) ≈ 10.77, and with the
            // 8-block margin the circle radius is about 18.77.
            double terminalRadius = Math.max(terminal.protectedRadius(),
                Math.hypot(Math.max(Math.abs(terminal.minimumRight()),
                    Math.abs(terminal.maximumRight())),
                    Math.max(Math.abs(terminal.minimumAhead()),
                        Math.abs(terminal.maximumAhead()))));
            result.box(site.primary().getX() - radius, site.primary().getZ() - radius,
                site.primary().getX() + radius, site.primary().getZ() + radius, 8.0D);
            result.circle(site.primary().getX(), site.primary().getZ(), terminalRadius + 8.0D);
            corridor(result, site.primary(), AuthoredLocationSeedPlan.roadAnchor(site));
            site.resolvedApproach().ifPresent(approach ->
                corridor(result, site.primary(), approach));
        }
        // Records from other dimensions, or whose definition already has a masked formation, are
        // skipped; a corridor is added only when both primary and approach anchors exist.
        for (var location : records) {
            if (!location.dimension().equals(dimension)
                || shaped.contains(location.key().definitionId())) continue;
            location.structureBounds().ifPresent(box -> result.box(box.minX(), box.minZ(),
                box.maxX(), box.maxZ(), 8.0D));
            BlockPos primary = location.anchors().get(LocationAnchorRole.PRIMARY);
            BlockPos approach = location.anchors().get(LocationAnchorRole.APPROACH);
            if (primary != null && approach != null) {
                corridor(result, primary, approach);
            }
        }
        return result;
    }

    /**
     * All corridors, from routes, sites and records, use the same 12-block width and only the
     * horizontal coordinates.
     */
    private static void corridor(WildernessTerrainPlan.Builder builder, BlockPos a, BlockPos b) {
        builder.corridor(a.getX(), a.getZ(), b.getX(), b.getZ(), 12.0D);
    }
}
