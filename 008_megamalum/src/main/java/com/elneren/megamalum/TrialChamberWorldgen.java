/*
 * Registers a single overworld landmark and plans its placement by generating a vanilla trial
 * chambers layout, keeping only layouts rooted at one corridor template that also hold a breeze
 * spawner piece, and appending an access shaft piece. The planner tries candidate chunks around
 * the seed site, or only the chunk pinned by a saved record. It rejects layouts outside a 1300 to
 * 2100 block ring around the road origin, too close to build height, with a shaft that cuts other
 * pieces, or clashing with accepted reservations. The plan carries anchors and a check that the
 * spawner, ladder and entrance blocks exist, while record and reveal let a player at the story
 * step learn the location for fast travel.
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
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.location.LocationMultiplicity;
import com.elneren.megacore.location.PreparedLocationTerrain;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.location.PreparedTemplateLocation;
import com.elneren.megacore.travel.FastTravelService;
import com.elneren.megacore.travel.FastTravelWorldData;
import com.elneren.megacore.world.road.AuthoredLocationSeedPlan;
import com.elneren.megacore.world.road.AuthoredLocationSeedPolicy;
import com.elneren.megacore.world.road.LocationSiteSpacing;
import com.elneren.megacore.world.road.OwnedRoadOriginResolver;
import com.elneren.megacore.world.road.OwnedRoadTerrain;
import com.elneren.megacore.world.road.RoadOrigin;
import com.elneren.megacore.world.road.RoadTerrainSampler;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class TrialChamberWorldgen
{
    /**
     * Key shared by the catalog entry, the producer, the seed policy, the structure registry
     * lookup and the singleton location key.
     */
    public static final ResourceLocation ID = ResourceLocation.parse("megamalum:trial_chamber");

    /**
     * Extra anchor role holding the block one above the bottom of the breeze spawner piece.
     */
    public static final ResourceLocation BREEZE = ResourceLocation.parse("megamalum:breeze_source");

    /**
     * Template id the first piece of a native start must carry for the layout to be used.
     */
    private static final String ROOT = "minecraft:trial_chambers/corridor/end_1";

    /**
     * Template id that picks out the breeze spawner piece among the native pieces.
     */
    private static final String SPAWNER = "minecraft:trial_chambers/spawner/breeze/breeze";

    private TrialChamberWorldgen()
    {
    }

    /**
     * The seed policy uses the same 1300 to 2100 ring that prepare checks again, and prepare is
     * registered as the terrain-forming planner for this id.
     */
    public static void register()
    {
        AuthoredLocationCatalog.register(AuthoredLocationCatalog.worldPointOfInterest(
            AuthoredLocationIdentity.owned("megamalum", "trial_chamber"), AuthoredLocationKind.LANDMARK,
            Level.OVERWORLD.location(), LocationMultiplicity.WORLD_SINGLETON, ID,
            new ResourceLocation[]{LocationAnchorRole.PRIMARY, LocationAnchorRole.ENTRANCE, LocationAnchorRole.SAFE_ARRIVAL,
            LocationAnchorRole.APPROACH, LocationAnchorRole.STRUCTURE_ORIGIN, BREEZE}
        ));
        AuthoredLocationAuthority.registerProducer(ID, ID);
        AuthoredLocationSeedPolicy.register(AuthoredLocationSeedPolicy.ordinary(ID, 1300, 2100)
            .withSurfaceProfile(AuthoredLocationSeedPolicy.SiteSurfaceProfile.terrainForming()));
        AuthoredLocationSeedPolicy.registerPreparedGeometry(ID);
        PreparedLocationWorldgen.registerTerrainForming(ID, TrialChamberWorldgen::prepare);
    }

    /**
     * Reads a piece's pool template id from its serialized NBT; pieces with no pool_element entry
     * yield no template id and so match neither template constant.
     */
    private static String template(ServerLevel level, StructurePiece piece)
    {
        return piece.createTag(StructurePieceSerializationContext.fromLevel(level))
            .getCompound("pool_element").getString("location");
    }

    private static PreparedLocationWorldgen.Plan prepare(
        ServerLevel level, AuthoredLocationSeedPlan.Site site, LocationSiteSpacing.Reservations accepted)
    {
        // Both structures must be registered; a missing one fails here with a NullPointerException
        // rather than later.
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        Structure nativeStructure = Objects.requireNonNull(registry.get(ResourceLocation.parse("minecraft:trial_chambers")));
        Structure owned = Objects.requireNonNull(registry.get(ID));
        // A saved record means the location was planned before, so its chunk and anchors are
        // reused instead of searched for.
        Optional<AuthoredLocationRecord> saved = AuthoredLocationAuthority.record(
            level.getServer(), LocationKey.worldSingleton(ID));
        RoadTerrainSampler terrain = OwnedRoadTerrain.forLevel(level);
        RoadOrigin origin = OwnedRoadOriginResolver.resolve(level.getChunkSource().randomState());
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        // A saved record pins the chunk; otherwise candidate chunks around the site are tried in turn.
        for (int attempt = 0; attempt < (saved.isPresent() ? 1 : 128); attempt++)
        {
            // The saved STRUCTURE_ORIGIN anchor is stored as the chunk's minimum corner, so
            // converting it back gives the same chunk; for example (160, 0, -32) gives chunk (10,
            // -2).
            ChunkPos chunk = saved.map(record -> new ChunkPos(record.requireAnchor(
                LocationAnchorRole.STRUCTURE_ORIGIN))).orElseGet(
                () -> AuthoredLocationPlanningContext.candidateChunk(site.primary(), 0));
            // Without a record, each attempt index picks its own candidate chunk around the site's
            // primary position.
            if (saved.isEmpty())
                chunk = AuthoredLocationPlanningContext.candidateChunk(site.primary(), attempt);
            // The biome predicate accepts everything, so biome never blocks generation of this
            // layout.
            StructureStart nativeStart = nativeStructure.generate(level.registryAccess(), generator,
                generator.getBiomeSource(), level.getChunkSource().randomState(), level.getStructureManager(),
                level.getSeed(), chunk, 0, level, biome -> true);
            // Layouts that are invalid, empty, or not rooted at the expected corridor are skipped;
            // the pattern binding supplies the root piece for later steps.
            if (!nativeStart.isValid() || nativeStart.getPieces().isEmpty()
                || !(nativeStart.getPieces().getFirst() instanceof PoolElementStructurePiece root)
                || !template(level, root).equals(ROOT))
                continue;
            // Only the first breeze spawner piece found is used for the BREEZE anchor and the
            // placement check.
            StructurePiece breeze = nativeStart.getPieces().stream()
                .filter(piece -> template(level, piece).equals(SPAWNER))
                .findFirst()
                .orElse(null);
            if (breeze == null)
                continue;
            // Offset (4, 3, 4) inside the root template is rotated with the root's rotation and
            // added to its position; with no rotation a root at (100, -30, 200) gives (104, -27,
            // 204).
            BlockPos bottom = root.getPosition().offset(StructureTemplate.calculateRelativePosition(
                new StructurePlaceSettings().setRotation(root.getRotation()), new BlockPos(4, 3, 4)));
            // Horizontal distance only; height does not count toward the ring.
            double radius = Math.hypot(bottom.getX() - origin.x(), bottom.getZ() - origin.z());
            if (radius < 1300D || radius > 2100D)
                continue;
            // A saved layout reuses the surface one below its entrance; otherwise the sampled
            // terrain height is clamped between the larger of sea level plus 2 and bottom plus 6,
            // and 240. For example terrain 58 with sea level 63 and bottom -27 gives 65.
            int surface = saved.map(record -> record.requireAnchor(LocationAnchorRole.ENTRANCE).getY() - 1)
                .orElseGet(() -> Math.clamp((int) terrain.sample(
                    bottom.getX(), bottom.getZ()).height(), Math.max(level.getSeaLevel() + 2,
                    bottom.getY() + 6), 240));
            // Requires more than four blocks between the surface and build height for the top of
            // the shaft.
            if (surface + 4 >= level.getMaxBuildHeight())
                continue;
            // The shaft faces the direction south takes under the root's rotation, so it turns
            // with the chamber.
            TrialAccessGeometry access = new TrialAccessGeometry(
                bottom, surface, root.getRotation().rotate(Direction.SOUTH));
            // The access shaft must not cut through any chamber piece other than the root corridor.
            if (nativeStart.getPieces().stream().skip(1)
                .anyMatch(piece -> piece.getBoundingBox().intersects(access.bounds())))
                continue;
            // The native pieces are kept unchanged and the shaft piece is added last, under the
            // owned structure rather than the vanilla one.
            ArrayList<StructurePiece> pieces = new ArrayList<>(nativeStart.getPieces());
            pieces.add(new TrialAccessPiece(access));
            StructureStart start = new StructureStart(owned, chunk, 0, new PiecesContainer(pieces));
            BoundingBox bounds = start.getBoundingBox();
            // The full bounds, shaft included, must fit the spacing reservations already accepted.
            if (!accepted.accepts(bounds))
                continue;
            // The approach column lies outside the start's bounds next to the entrance, at road
            // height plus one unless a saved approach exists.
            BlockPos column = PreparedTemplateLocation.exterior(bounds, access.entrance());
            int roadHeight = surface;
            BlockPos approach = saved.map(record -> record.requireAnchor(LocationAnchorRole.APPROACH))
                .orElse(new BlockPos(column.getX(), roadHeight + 1, column.getZ()));
            BoundingBox b = breeze.getBoundingBox();
            // Horizontal center of the spawner piece's box, one block above its floor; integer
            // division truncates toward zero, so minX -10 and maxX -5 give -7.
            BlockPos breezePos = new BlockPos((b.minX() + b.maxX()) / 2, b.minY() + 1, (b.minZ() + b.maxZ()) / 2);
            // Map.of rejects null values and duplicate keys, so every anchor must be present and
            // each role distinct.
            Map<ResourceLocation, BlockPos> anchors = Map.of(
                LocationAnchorRole.PRIMARY, bottom,
                LocationAnchorRole.ENTRANCE, access.entrance(),
                LocationAnchorRole.SAFE_ARRIVAL, access.entrance(),
                LocationAnchorRole.APPROACH, approach,
                LocationAnchorRole.STRUCTURE_ORIGIN, new BlockPos(chunk.getMinBlockX(), 0, chunk.getMinBlockZ()),
                BREEZE, breezePos
            );
            // The check passes only when the spawner block entity stands at the breeze anchor, a
            // ladder sits in the shaft at the bottom's height, tuff bricks lie under the entrance,
            // and the entrance and the block above it are air.
            PreparedLocationWorldgen.Plan result = new PreparedLocationWorldgen.Plan(ID, start, chunk, anchors,
                (world, plan) -> world.getBlockEntity(breezePos) instanceof TrialSpawnerBlockEntity
                    && world.getBlockState(access.at(0, bottom.getY(), -1)).is(Blocks.LADDER)
                    && world.getBlockState(access.entrance().below()).is(Blocks.TUFF_BRICKS)
                    && world.getBlockState(access.entrance()).isAir()
                    && world.getBlockState(access.entrance().above()).isAir(), false);
            // Terrain shaping around the bounds is added only on first planning; a saved layout
            // keeps its existing ground.
            if (saved.isEmpty())
                result = result.withTerrain(PreparedLocationTerrain.around(bounds, approach, surface));
            // The footprint is checked again, now including any terrain added above.
            if (accepted.accepts(result.footprint()))
                return result;
        }
        // Reached when all 128 candidates fail, or when the single saved chunk no longer yields a
        // matching layout.
        throw new IllegalStateException("No separated native Trial Chamber with Breeze and its entrance construction volume: " + site.id());
    }

    /**
     * Empty unless the singleton record is in the PREPARING or COMMITTED state.
     */
    static Optional<AuthoredLocationRecord> record(ServerPlayer player)
    {
        return AuthoredLocationAuthority.record(player.getServer(), LocationKey.worldSingleton(ID))
            .filter(record -> record.lifecycle() == LocationLifecycle.PREPARING
                || record.lifecycle() == LocationLifecycle.COMMITTED);
    }

    /**
     * Returns true whenever the player is at the story step and the record exists, even if the
     * location was already known; the sync and message are sent only when learn returns true.
     */
    static boolean reveal(ServerPlayer player)
    {
        if (!SpiritCourse.at(player, "story_trial") || record(player).isEmpty())
            return false;
        if (FastTravelWorldData.get(player.serverLevel()).learn(
            player.getUUID(), LocationKey.worldSingleton(ID)))
        {
            FastTravelService.sync(player, "");
            player.sendSystemMessage(Component.translatable("message.megamalum.trial_chamber"));
        }
        return true;
    }
}
