/*
 * Registers a single guaranteed landmark structure in the overworld and supplies the planner that
 * decides where it is built. register wires the structure and piece registries, a data pack
 * finder, a policy that turns off the native structure set, a catalog entry, a seed policy limited
 * to a 650–1300 block ring, and prepare as the terrain-forming callback. prepare either rebuilds a
 * plan from the saved record's STRUCTURE_ORIGIN anchor or tries up to 128 candidate chunks near
 * the site. plan turns a chosen WellGeometry into a one-piece StructureStart with terrain shaping
 * and a commit check on the conduit block entity.
 */
package com.elneren.megamalum;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationIdentity;
import com.elneren.megacore.location.AuthoredLocationKind;
import com.elneren.megacore.location.AuthoredLocationPlanningContext;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.location.LocationMultiplicity;
import com.elneren.megacore.location.PreparedLocationTerrain;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.world.road.AuthoredLocationSeedPlan;
import com.elneren.megacore.world.road.AuthoredLocationSeedPolicy;
import com.elneren.megacore.world.road.LocationSiteSpacing;
import com.elneren.megacore.world.road.OwnedRoadOriginResolver;
import com.elneren.megacore.world.road.OwnedRoadTerrain;
import com.elneren.megacore.world.road.RoadOrigin;
import com.elneren.megacore.world.road.RoadTerrainSampler;
import com.sammy.malum.common.block.curiosities.weeping_well.VoidConduitBlockEntity;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the guaranteed weeping well structure and the trial chamber worldgen. */
public final class WellWorldgen {
    /**
     * One key serves as the catalog location, the producer, the seed policy id, the plan id and
     * the structure registry key; prepare throws unless the structure registry holds a
     * WellStructure under it.
     */
    public static final ResourceLocation ID = ResourceLocation.parse("megamalum:weeping_well");
    private static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_TYPE, "megamalum");
    private static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_PIECE, "megamalum");
    /**
     * StructureType has a single codec method, so the inner lambda is the type itself and the
     * outer lambda is the deferred supplier.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<WellStructure>> TYPE =
            TYPES.register("well_chamber", () -> () -> WellStructure.CODEC);
    /**
     * ContextlessType rebuilds a piece from saved tag data alone, which the WellChamberPiece and
     * TrialAccessPiece constructors accept.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> PIECE =
            PIECES.register("well_chamber", () -> (StructurePieceType.ContextlessType) WellChamberPiece::new);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> TRIAL_ACCESS =
            PIECES.register("trial_access", () -> (StructurePieceType.ContextlessType) TrialAccessPiece::new);

    private WellWorldgen() {}

    /**
     * Both deferred registers and the pack finder listener attach to the same bus that is passed
     * in.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus); PIECES.register(bus); bus.addListener(WellWorldgenPack::register);
        WellWorldgenPolicy.register();
        AuthoredLocationCatalog.register(AuthoredLocationCatalog.worldPointOfInterest(
                AuthoredLocationIdentity.owned("megamalum", "weeping_well"),
                AuthoredLocationKind.LANDMARK, Level.OVERWORLD.location(), LocationMultiplicity.WORLD_SINGLETON, ID,
                LocationAnchorRole.PRIMARY, LocationAnchorRole.ENTRANCE, LocationAnchorRole.APPROACH,
                LocationAnchorRole.SAFE_ARRIVAL, LocationAnchorRole.STRUCTURE_ORIGIN));
        AuthoredLocationAuthority.registerProducer(ID, ID);
        // The 650 and 1300 bounds match the radius check in prepare; if they drift apart, prepare
        // rejects candidates the seed policy offers.
        AuthoredLocationSeedPolicy.register(
                AuthoredLocationSeedPolicy.ordinary(ID, 650, 1300)
                        .withSurfaceProfile(AuthoredLocationSeedPolicy.SiteSurfaceProfile.terrainForming()));
        AuthoredLocationSeedPolicy.registerPreparedGeometry(ID);
        PreparedLocationWorldgen.registerTerrainForming(ID, WellWorldgen::prepare);
        TrialChamberWorldgen.register();
    }

    /**
     * Returns a plan for the world's only well, or throws when none of 128 candidates fits.
     */
    private static PreparedLocationWorldgen.Plan prepare(
            ServerLevel level, AuthoredLocationSeedPlan.Site site, LocationSiteSpacing.Reservations accepted) {
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(ID);
        if (!(structure instanceof WellStructure)) {
            throw new IllegalStateException("Missing authored Malum chamber structure");
        }
        // When a record exists for the singleton key, the well is rebuilt at the recorded
        // structure origin with the recorded anchors instead of searching again.
        Optional<AuthoredLocationRecord> saved = AuthoredLocationAuthority.record(level.getServer(), LocationKey.worldSingleton(ID));
        if (saved.isPresent()) {
            AuthoredLocationRecord record = saved.orElseThrow();
            PreparedLocationWorldgen.Plan restored = plan(structure,
                    new WellGeometry(record.requireAnchor(LocationAnchorRole.STRUCTURE_ORIGIN)), record.anchors());
            // The copy takes only the id, start, start chunk, anchors and before-commit check from
            // the restored plan, and sets the last flag to false.
            return new PreparedLocationWorldgen.Plan(restored.id(), restored.start(), restored.startChunk(),
                    restored.anchors(), restored.beforeCommit(), false);
        }
        RoadTerrainSampler terrain = OwnedRoadTerrain.forLevel(level);
        // Candidate distances are measured from this road origin, which comes from the level's
        // random state, so the same seed gives the same origin.
        RoadOrigin origin = OwnedRoadOriginResolver.resolve(level.getChunkSource().randomState());
        for (int attempt = 0; attempt < 128; attempt++) {
            // Each attempt index gives a different candidate chunk around the site's primary
            // position.
            ChunkPos chunk = AuthoredLocationPlanningContext.candidateChunk(site.primary(), attempt);
            int x = chunk.getMiddleBlockX();
            int z = chunk.getMiddleBlockZ();
            // Height is sampled 25 blocks along +z from the chunk middle and clamped to at least
            // sea level + 2 and at most 240; with sea level 63, a sample of 50 becomes 65 and a
            // sample of 300 becomes 240.
            int surface = Math.clamp((int) terrain.sample(x, z + 25).height(), level.getSeaLevel() + 2, 240);
            WellGeometry geometry = WellGeometry.at(chunk, surface);
            // Example: a chunk middle at (900, 0) with the origin at (0, 0) gives radius 900,
            // which passes; (1400, 0) fails.
            double radius = Math.hypot(x - origin.x(), z - origin.z());
            // A candidate is skipped if it lies outside the ring, if its bounds touch or pass
            // either build limit, or if its bounds collide with reservations already accepted.
            if (radius < 650.0 || radius > 1300.0
                    || geometry.bounds().minY() <= level.getMinBuildHeight()
                    || geometry.bounds().maxY() >= level.getMaxBuildHeight()
                    || !accepted.accepts(geometry.bounds())) {
                continue;
            }
            PreparedLocationWorldgen.Plan result = plan(structure, geometry, Map.of(
                    LocationAnchorRole.PRIMARY, geometry.center(), LocationAnchorRole.ENTRANCE, geometry.entrance(),
                    LocationAnchorRole.SAFE_ARRIVAL, geometry.entrance(), LocationAnchorRole.APPROACH, geometry.approach(),
                    LocationAnchorRole.STRUCTURE_ORIGIN, geometry.center()));
            // The bounds passed already, but the built plan's footprint is checked again, so
            // whatever plan adds around the chamber must also fit.
            if (accepted.accepts(result.footprint())) {
                return result;
            }
        }
        throw new IllegalStateException("No separated construction volume for the guaranteed Malum well");
    }

    /**
     * Builds a start with one WellChamberPiece in the chunk that holds the center, using reference
     * count 0. The commit check passes only once a VoidConduitBlockEntity stands at the conduit
     * position. Terrain is formed around the bounds toward the APPROACH anchor, at one block below
     * the entrance.
     */
    private static PreparedLocationWorldgen.Plan plan(
            Structure structure, WellGeometry geometry, Map<ResourceLocation, BlockPos> anchors) {
        ChunkPos chunk = new ChunkPos(geometry.center());
        StructureStart start = new StructureStart(structure, chunk, 0,
                new PiecesContainer(List.of(new WellChamberPiece(geometry))));
        return new PreparedLocationWorldgen.Plan(ID, start, chunk, anchors, (level, plan) ->
                        level.getBlockEntity(geometry.conduit()) instanceof VoidConduitBlockEntity, false)
                .withTerrain(PreparedLocationTerrain.around(
                        geometry.bounds(),
                        anchors.get(LocationAnchorRole.APPROACH),
                        geometry.entrance().getY() - 1));
    }
}
