/*
 * Defines, records and places the ports on the north, south and west coasts of the overworld
 * mainland, while the east entry points at the kraken pier. register adds their catalog
 * definitions and producers. prepare runs when road terrain is ready during location planning: it
 * either re-queues a plan from an existing record's anchors or, in a world not yet initialized,
 * picks a shore through select and inSector and queues a new plan. tick reads the same records
 * through site every 20 server ticks to remember each port guide's home and spawn the guide. Every
 * loop walks ADDITIONAL, so the east entry is only reachable through site.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationDefinition;
import com.elneren.megacore.location.AuthoredLocationIdentity;
import com.elneren.megacore.location.AuthoredLocationKind;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.location.LocationMultiplicity;
import com.elneren.megacore.location.LocationScope;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.npc.NpcLocationData;
import com.elneren.megacore.npc.NpcService;
import com.elneren.megacore.world.gateway.DormantGatewayWorldgen;
import com.elneren.megacore.world.road.LocationSiteSpacing;
import com.elneren.megacore.world.road.MainlandBoundary;
import com.elneren.megacore.world.road.OwnedRoadTerrain;
import com.elneren.megacore.world.road.RoadTerrainReadyEvent;
import com.elneren.megacore.world.road.RoadTerrainSampler;
import com.elneren.megacore.world.road.WildernessTerrainData;
import com.elneren.megacore.world.road.WildernessTerrainPlan;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Shared owner for the ports on each coast of the mainland. */
final class CardinalPorts {
    /**
     * All four directions are mapped so site can resolve any coast, with EAST reusing the kraken
     * pier id, but register, tick and prepare never iterate EAST.
     */
    static final Map<Direction, ResourceLocation> IDS = Map.of(
        Direction.NORTH, MegaBossesRise.id("north_port"),
        Direction.SOUTH, MegaBossesRise.id("south_port"),
        Direction.WEST, MegaBossesRise.id("west_port"),
        Direction.EAST, KrakenQuest.PIER);
    /**
     * The order of this list fixes the order in which ports are registered, ticked and queued.
     */
    static final List<Direction> ADDITIONAL = List.of(
        Direction.NORTH, Direction.SOUTH, Direction.WEST);

    private CardinalPorts() {
    }

    /** Registers the catalog definitions owned by this module. */
    static void register() {
        for (Direction direction : ADDITIONAL) {
            ResourceLocation id = IDS.get(direction);
            // Each port is an overworld world singleton, and it must declare PRIMARY, APPROACH and
            // SAILOR_HOME because prepare and tick call requireAnchor on those roles.
            AuthoredLocationCatalog.register(new AuthoredLocationDefinition(
                AuthoredLocationIdentity.owned("megabossesrise", id.getPath()),
                AuthoredLocationKind.LANDMARK, LocationScope.WORLD, Level.OVERWORLD.location(),
                LocationMultiplicity.WORLD_SINGLETON, id, Set.of(
                    LocationAnchorRole.PRIMARY, LocationAnchorRole.ENTRANCE,
                    LocationAnchorRole.SAFE_ARRIVAL, LocationAnchorRole.APPROACH,
                    KrakenQuest.SAILOR_HOME, KrakenQuest.OUTWARD), Set.of(
                    AuthoredLocationDefinition.POINT_OF_INTEREST,
                    AuthoredLocationDefinition.TERRAIN_DEPENDENT_APPROACH)));
            // Each port id is registered as its own producer.
            AuthoredLocationAuthority.registerProducer(id, id);
        }
    }

    /** Returns the recorded location of this port, or null if there is none. */
    static AuthoredLocationRecord site(ServerLevel overworld, Direction direction) {
        // The key is built with worldSingleton to match the WORLD_SINGLETON multiplicity declared
        // in register.
        return AuthoredLocationAuthority.record(overworld.getServer(),
            LocationKey.worldSingleton(IDS.get(direction))).orElse(null);
    }

    /** Remembers each port guide's home and ensures the guide once the port is committed and loaded. */
    static void tick(ServerTickEvent.Post event) {
        ServerLevel overworld = event.getServer().overworld();
        // Work happens only when the server tick count is a multiple of 20.
        if (event.getServer().getTickCount() % 20 != 0) {
            return;
        }
        for (Direction direction : ADDITIONAL) {
            AuthoredLocationRecord record = site(overworld, direction);
            // A missing record means the port has not been planned yet, so that coast is skipped
            // until a later pass.
            if (record == null) {
                continue;
            }
            BlockPos anchor = record.requireAnchor(KrakenQuest.SAILOR_HOME);
            // The home is stored on every pass, even before commit, so the remembered anchor
            // follows the record.
            NpcLocationData.get(overworld).remember(PortGuideRole.role(direction), overworld, anchor);
            // The guide is ensured only once the location is committed and the anchor's chunk is
            // present in the level.
            if (record.lifecycle() == LocationLifecycle.COMMITTED
                && overworld.hasChunkAt(anchor)) {
                // The guide's yaw is taken from the opposite direction, so the north port's guide
                // faces south, toward the mainland.
                NpcService.ensureRole(overworld, PortGuideRole.role(direction), anchor,
                    direction.getOpposite().toYRot());
            }
        }
    }

    /** Samples owned terrain and queues one concrete structure per additional coast. */
    static void prepare(RoadTerrainReadyEvent event) {
        // Nothing is planned outside location planning or outside the overworld.
        if (!event.locationPlanning() || event.level().dimension() != Level.OVERWORLD) {
            return;
        }
        ServerLevel overworld = event.level();
        // The supplier throws "Unfrozen mainland", so if resolve calls it, preparation stops with
        // that exception.
        WildernessTerrainPlan generation = WildernessTerrainData.get(overworld)
            .resolve(false, () -> {
                throw new IllegalStateException("Unfrozen mainland");
            });
        // With no plan or no mainland boundary, no port is queued.
        if (generation == null || generation.mainland().isEmpty()) {
            return;
        }
        MainlandBoundary mainland = generation.mainland().orElseThrow();
        RoadTerrainSampler terrain = OwnedRoadTerrain.forLevel(overworld);
        for (Direction direction : ADDITIONAL) {
            ResourceLocation id = IDS.get(direction);
            AuthoredLocationRecord existing = site(overworld, direction);
            // A recorded port is rebuilt from its stored PRIMARY anchor and APPROACH height and
            // keeps its stored anchors, so the same dock is queued again instead of a new shore
            // being chosen.
            if (existing != null) {
                BlockPos primary = existing.requireAnchor(LocationAnchorRole.PRIMARY);
                ImportedPortPiece piece = new ImportedPortPiece(primary, direction,
                    existing.requireAnchor(LocationAnchorRole.APPROACH).getY());
                PreparedLocationWorldgen.addPreparedPlans(overworld,
                    List.of(plan(overworld, id, piece, existing.anchors())));
                continue;
            }
            // Already initialized worlds get no newly selected port.
            if (overworld.getServer().getWorldData().overworldData().isInitialized()) {
                continue;
            }
            LinkedHashMap<ResourceLocation, LocationSiteSpacing.Area> reserved =
                new LinkedHashMap<>();
            // Existing footprints get generated ids port_reserved_0, port_reserved_1 and so on,
            // and the LinkedHashMap keeps their order.
            int reservationIndex = 0;
            for (LocationSiteSpacing.Area footprint :
                PreparedLocationWorldgen.reservedFootprints(overworld)) {
                reserved.put(MegaBossesRise.id("port_reserved_" + reservationIndex++), footprint);
            }
            // The reservations are tied to this port's id, and the new piece's bounds are tested
            // against them in select.
            LocationSiteSpacing.Reservations reservations =
                new LocationSiteSpacing.Reservations(id, reserved);
            // select throws when no candidate fits, and that exception propagates out of prepare.
            Selection selected = select(terrain, mainland, direction, reservations);
            ImportedPortPiece piece = new ImportedPortPiece(selected.shore(), direction,
                selected.approachY());
            // A new port's anchors come from KrakenWorldgen.pierAnchors, using the chosen shore
            // and dock height.
            PreparedLocationWorldgen.addPreparedPlans(overworld, List.of(plan(overworld, id, piece,
                KrakenWorldgen.pierAnchors(selected.shore(), direction, selected.approachY()))));
        }
    }

    /** Resolved shoreline and generated approach surface for a new port. */
    record Selection(BlockPos shore, int approachY) {
    }

    /** Selects the first compact, sector-matching dock surface among the coastal supports. */
    static Selection select(
        RoadTerrainSampler terrain, MainlandBoundary mainland, Direction direction,
        LocationSiteSpacing.Reservations reservations) {
        // Counts are kept in a TreeMap so the failure message lists the reasons sorted by name.
        TreeMap<String, Integer> rejections = new TreeMap<>();
        for (KrakenWorldgen.CoastSupport support :
            KrakenWorldgen.coastalSupports(mainland, List.of(direction))) {
            BlockPos shore = KrakenWorldgen.compactShore(
                terrain, support.position(), direction);
            // The checks run in order and only the first failure is counted: a null shore gives
            // "shore", a shore outside the coast's quarter gives "sector", and bounds rejected by
            // the reservations give "reserved".
            String rejection = shore == null ? "shore"
                : !inSector(mainland, shore, direction) ? "sector"
                : !reservations.accepts(ImportedPortPiece.bounds(shore, direction))
                    ? "reserved" : null;
            if (rejection != null) {
                rejections.merge(rejection, 1, Integer::sum);
                continue;
            }
            // The approach point is computed at the shore's height, and the dock height is one
            // above the floored solid terrain height sampled there.
            BlockPos water = ImportedPortPiece.approach(shore, direction, shore.getY());
            int dock = (int) Math.floor(terrain.sample(water.getX(), water.getZ())
                .solidHeight()) + 1;
            // For example, with a shore at Y 64, a solid height of 66.3 gives a dock at 67, a
            // difference of 3, which is rejected as "grade". A solid height of 65.9 gives 66,
            // which is accepted with approachY 66.
            if (Math.abs(dock - shore.getY()) > 2) {
                rejections.merge("grade", 1, Integer::sum);
                continue;
            }
            return new Selection(shore, dock);
        }
        // The message reads, for example, "No walkable compact port in north sector: {grade=2,
        // shore=5}".
        throw new IllegalStateException("No walkable compact port in " + direction
            + " sector: " + rejections);
    }

    /** True when the position lies in the direction's quarter around the mainland center. */
    static boolean inSector(
        MainlandBoundary mainland, BlockPos position, Direction direction) {
        // Offsets are measured from the midpoint of the mainland bounds, computed in double
        // precision.
        double x = position.getX() - (mainland.minX() + mainland.maxX()) / 2.0D;
        double z = position.getZ() - (mainland.minZ() + mainland.maxZ()) / 2.0D;
        // outward is the projection onto the direction's step, and right is the projection onto
        // its clockwise neighbour.
        double outward = x * direction.getStepX() + z * direction.getStepZ();
        double right = x * direction.getClockWise().getStepX()
            + z * direction.getClockWise().getStepZ();
        // For NORTH (step z = -1), the point x=10, z=-30 gives outward 30 and right 10, which is
        // true, while x=40 fails. A point on an exact diagonal passes for both adjacent sectors,
        // and the center itself never passes.
        return outward > 0.0D && outward >= Math.abs(right);
    }

    /** Builds a prepared plan placing the dock as a single-piece structure start. */
    private static PreparedLocationWorldgen.Plan plan(
        ServerLevel overworld, ResourceLocation id, ImportedPortPiece piece,
        Map<ResourceLocation, BlockPos> anchors) {
        // The anchors must contain PRIMARY, and its chunk becomes both the start's chunk and the
        // plan's chunk.
        ChunkPos chunk = new ChunkPos(anchors.get(LocationAnchorRole.PRIMARY));
        // The Structure value is looked up under DormantGatewayWorldgen.STRUCTURE_KEY, and the
        // single ImportedPortPiece in the container carries the dock itself.
        Structure structure = overworld.registryAccess().registryOrThrow(
            Registries.STRUCTURE)
            .getHolderOrThrow(DormantGatewayWorldgen.STRUCTURE_KEY).value();
        StructureStart start = new StructureStart(structure, chunk, 0,
            new PiecesContainer(List.of(piece)));
        // The production predicate accepts every level and chunk.
        return new PreparedLocationWorldgen.Plan(id, start, chunk, anchors,
            (level, producedChunk) -> true, false);
    }
}
