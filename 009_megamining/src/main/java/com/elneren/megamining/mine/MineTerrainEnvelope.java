/*
 * Decides whether an authored overworld mine fits at a candidate surface point and facing, and
 * builds the terrain formation that reshapes ground around it. A per-mine envelope is computed
 * once in a local frame (right, height, ahead) from the entrance layout, then placed onto each
 * candidate through MineGeometry. resolve tries four horizontal facings through accepts, which
 * checks the vertical range via verticalEnvelope, the coordinate limits of the formation area and
 * the distance from the road origin. formation caches masked columns for recent (mine, surface,
 * facing) keys and throws when the vertical check fails, so accepts checks first.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.world.road.AuthoredLocationSeedPlan;
import com.elneren.megacore.world.road.LocationSiteSpacing;
import com.elneren.megacore.world.road.RoadOrigin;
import com.elneren.megacore.world.road.RoadTerrainSampler;
import com.elneren.megacore.world.road.TerrainColumnMask;
import com.elneren.megacore.world.road.WildernessTerrainPlan;
import com.elneren.megamining.MegaMining;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Horizontal mine envelope shared by siting and terrain planning. */
final class MineTerrainEnvelope {

   static final int MINIMUM_COVER = 3;

   /**
    * Blend width handed to Formation.masked for every formation built here.
    */
   static final int TERRAIN_BLEND = 6;

   static final int BURIED_DESCENT_START = 9;

   /**
    * Minimum distance from the road origin to the mine surface point; clearOfStarter compares
    * against 10816.0, which is 104 squared.
    */
   private static final int MOUTH_CLEARANCE = 104;

   /**
    * Minimum distance from the road origin to the nearest point of the formation area; 9216.0 in
    * clearOfStarter is 96 squared.
    */
   private static final int WORKINGS_CLEARANCE = 96;

   /**
    * Local envelopes per mine definition, filled lazily by envelope and never evicted.
    */
   private static final Map<AuthoredMineDefinition, MineTerrainEnvelope.Envelope> ENVELOPES = new ConcurrentHashMap<>();

   /**
    * Pairs of mine id and rejection reason already logged, so each pair is warned about once until
    * resetDiagnostics clears the set.
    */
   private static final Set<String> REPORTED_REJECTIONS = ConcurrentHashMap.newKeySet();

   /**
    * Insertion-ordered cache of built formations, capped at 12 entries; it is only touched inside
    * the synchronized formation method, which is why a plain LinkedHashMap is used.
    */
   private static final Map<MineTerrainEnvelope.FormationKey, WildernessTerrainPlan.Formation> FORMATIONS = new LinkedHashMap<>();

   private MineTerrainEnvelope() {
   }

   /**
    * Returns the candidate re-faced to the first facing that accepts, starting from the direction
    * MineGeometry.outward gives from the origin toward the surface point, or empty when none does.
    * The surface point is one block above the candidate's primary position.
    */
   static Optional<AuthoredLocationSeedPlan.Site> resolve(
      AuthoredMineDefinition mine, AuthoredLocationSeedPlan.Site candidate, RoadOrigin origin, RoadTerrainSampler terrain
   ) {
      BlockPos surface = candidate.primary().above();
      Direction preferred = MineGeometry.outward(BlockPos.containing(origin.x(), 0.0, origin.z()), surface);
      for (Direction facing : directions(preferred)) {
         checkCancellation();
         if (accepts(mine, surface, facing, origin, terrain)) {
            return Optional.of(candidate.withFacing(facing));
         }
      }

      return Optional.empty();
   }

   /**
    * Orders facings from first choice to last: for NORTH the result is NORTH, EAST, WEST, SOUTH.
    * Up and down throw IllegalArgumentException.
    */
   static List<Direction> directions(Direction preferred) {
      if (!preferred.getAxis().isHorizontal()) {
         throw new IllegalArgumentException("Mine direction must be horizontal");
      }

      return List.of(
         preferred, preferred.getClockWise(), preferred.getCounterClockWise(), preferred.getOpposite()
      );
   }

   static boolean accepts(
      AuthoredMineDefinition mine, BlockPos surface, Direction facing, RoadOrigin origin, RoadTerrainSampler terrain
   ) {
      checkCancellation();
      // The vertical check must come first: formation throws PlanningFailure for a rejected
      // height, while this path logs the rejection once and returns false.
      if (!verticalEnvelope(mine, surface.getY()).accepted()) {
         reportRejection(mine, surface.getY());
         return false;
      } else {
         WildernessTerrainPlan.Formation formation = formation(mine, surface, facing);
         LocationSiteSpacing.Area area = formation.area();
         // The formation's horizontal area must lie strictly inside ±30,000,000 on X and Z; only
         // then is the distance from the origin tested.
         return area.minX() > -30000000
            && area.maxX() < 30000000
            && area.minZ() > -30000000
            && area.maxZ() < 30000000
            && clearOfStarter(mine, surface, facing, origin);
      }
   }

   /**
    * Requires every point of a 9 by 9 grid, 4 blocks apart, spanning 0 to 32 ahead and 16 to
    * either side, to be a dry structure site whose standing height (sampled height plus one) is
    * within 5 blocks of the surface Y.
    */
   private static boolean dryFissureRim(BlockPos surface, Direction facing, RoadTerrainSampler terrain) {
      for (int ahead = 0; ahead <= 32; ahead += 4) {
         for (int right = -16; right <= 16; right += 4) {
            BlockPos point = MineGeometry.at(surface, facing, right, 0, ahead);
            if (!terrain.isDryStructureSite(point.getX(), point.getZ())) {
               return false;
            }

            if (Math.abs(terrain.sample(point.getX(), point.getZ()).height() + 1.0 - surface.getY()) > 5.0) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * The surface point must be at least 104 blocks from the origin, then the closest point of the
    * formation rectangle, found by clamping the origin's X and Z into the area, must be at least
    * 96 away. Example: origin (0, 0) and surface (100, 0) fail the first test since 10000 < 10816;
    * an origin inside the area clamps to itself and fails the second.
    */
   static boolean clearOfStarter(AuthoredMineDefinition mine, BlockPos surface, Direction facing, RoadOrigin origin) {
      double dx = surface.getX() - origin.x();
      double dz = surface.getZ() - origin.z();
      if (dx * dx + dz * dz < 10816.0) {
         return false;
      } else {
         LocationSiteSpacing.Area area = formation(mine, surface, facing).area();
         double nearestX = Math.max(area.minX(), Math.min(origin.x(), area.maxX()));
         double nearestZ = Math.max(area.minZ(), Math.min(origin.z(), area.maxZ()));
         dx = nearestX - origin.x();
         dz = nearestZ - origin.z();
         return dx * dx + dz * dz >= 9216.0;
      }
   }

   /**
    * Samples 12 points behind the mouth (ahead -7, -5, -3, -1; right -4, 0, 4); all must be dry,
    * their standing heights may spread by at most 5, and the highest may differ from surface Y by
    * at most 4. Example: heights 64 to 68 with surface Y 66 pass, since the spread is 4 and 68 is
    * 2 above.
    */
   static boolean dryWalkup(BlockPos surface, Direction facing, RoadTerrainSampler terrain) {
      double minimum = Double.POSITIVE_INFINITY;
      double maximum = Double.NEGATIVE_INFINITY;
      for (int ahead = -7; ahead <= -1; ahead += 2) {
         for (int right : new int[]{-4, 0, 4}) {
            BlockPos point = MineGeometry.at(surface, facing, right, 0, ahead);
            if (!terrain.isDryStructureSite(point.getX(), point.getZ())) {
               return false;
            }

            double standingY = terrain.sample(point.getX(), point.getZ()).height() + 1.0;
            minimum = Math.min(minimum, standingY);
            maximum = Math.max(maximum, standingY);
         }
      }

      return maximum - minimum <= 5.0 && Math.abs(maximum - surface.getY()) <= 4.0;
   }

   /**
    * Places each local column (right, Y of its highest closed block, ahead) at surface and facing,
    * keeping the envelope's highest-first order.
    */
   static List<BlockPos> roofColumns(AuthoredMineDefinition mine, BlockPos surface, Direction facing) {
      return envelope(mine)
         .columns()
         .stream()
         .map(column -> MineGeometry.at(surface, facing, column.getX(), column.getY(), column.getZ()))
         .toList();
   }

   /**
    * Only the two extreme corners are placed; turning by facing can swap which is smaller on X or
    * Z, so each axis takes the min and max of both. Y skips that step and is the local range
    * shifted by surface Y.
    */
   static BoundingBox bounds(AuthoredMineDefinition mine, BlockPos surface, Direction facing) {
      BoundingBox local = envelope(mine).bounds();
      BlockPos first = MineGeometry.at(surface, facing, local.minX(), local.minY(), local.minZ());
      BlockPos last = MineGeometry.at(surface, facing, local.maxX(), local.maxY(), local.maxZ());
      return new BoundingBox(
         Math.min(first.getX(), last.getX()),
         local.minY() + surface.getY(),
         Math.min(first.getZ(), last.getZ()),
         Math.max(first.getX(), last.getX()),
         local.maxY() + surface.getY(),
         Math.max(first.getZ(), last.getZ())
      );
   }

   /**
    * Synchronized because it reads and evicts the shared FORMATIONS map. Throws PlanningFailure
    * when verticalEnvelope rejects the surface height.
    */
   static synchronized WildernessTerrainPlan.Formation formation(
      AuthoredMineDefinition mine, BlockPos surface, Direction facing
   ) {
      MineTerrainEnvelope.VerticalEnvelope vertical = verticalEnvelope(mine, surface.getY());
      if (!vertical.accepted()) {
         reportRejection(mine, surface.getY());
         throw new AuthoredLocationSeedPlan.PlanningFailure(
            "Incompatible mine terrain: " + mine.id() + " surfaceY=" + surface.getY() + " " + vertical
         );
      } else {
         // surface.immutable() keeps a mutable position from the caller from changing the stored
         // cache key.
         MineTerrainEnvelope.FormationKey key = new MineTerrainEnvelope.FormationKey(mine, surface.immutable(), facing);
         WildernessTerrainPlan.Formation cached = FORMATIONS.get(key);
         if (cached != null) {
            return cached;
         } else {
            int bottom = vertical.bottom();
            // Keyed by ChunkPos.asLong of block X and Z, used only as a packed column key; later
            // passes overwrite earlier entries for the same column, so the surface cells and the
            // pad replace roof columns.
            LinkedHashMap<Long, TerrainColumnMask.Column> columns = new LinkedHashMap<>();
            for (BlockPos roof : roofColumns(mine, surface, facing)) {
               long packed = ChunkPos.asLong(roof.getX(), roof.getZ());
               // Each roof column carries a height three blocks above its highest closed block,
               // Integer.MAX_VALUE, and the vertical envelope's bottom.
               columns.put(packed, new TerrainColumnMask.Column(roof.getX(), roof.getZ(), roof.getY() + 3, Integer.MAX_VALUE, bottom));
            }

            // Authored cells more than three blocks below the surface are left to the roof
            // columns; those at or above that floor become surface columns at ground level,
            // surface Y minus 1.
            int authoredSupportFloor = surface.getY() - 3;
            for (OldIronMineLayout.Placement cell : AuthoredCaveLayout.surface(mine, surface, facing).placements()) {
               BlockPos p = cell.position();

               if (p.getY() < authoredSupportFloor) continue;
               columns.put(ChunkPos.asLong(p.getX(), p.getZ()), TerrainColumnMask.Column.surface(p.getX(), p.getZ(), surface.getY() - 1, bottom));
            }

            // A 9 by 9 patch from ahead -8 to 0 and 4 blocks to either side is also set to ground
            // level.
            for (int ahead = -8; ahead <= 0; ahead++) {
               for (int right = -4; right <= 4; right++) {
                  BlockPos p = MineGeometry.at(surface, facing, right, 0, ahead);
                  columns.put(ChunkPos.asLong(p.getX(), p.getZ()), TerrainColumnMask.Column.surface(p.getX(), p.getZ(), surface.getY() - 1, bottom));
               }
            }

            WildernessTerrainPlan.Formation result = WildernessTerrainPlan.Formation.masked(
               surface.getY() - 1, TERRAIN_BLEND, columns.values()
            );
            // Once 12 entries exist, the oldest inserted key is dropped before adding, so the
            // cache never exceeds 12.
            if (FORMATIONS.size() >= 12) {
               FORMATIONS.remove(FORMATIONS.keySet().iterator().next());
            }

            FORMATIONS.put(key, result);
            return result;
         }
      }
   }

   /**
    * Throws for NETHER_ORE_DRIFT; every other mine's envelope is built once by create and reused,
    * since ConcurrentHashMap.computeIfAbsent runs create at most once per key.
    */
   private static MineTerrainEnvelope.Envelope envelope(AuthoredMineDefinition mine) {
      if (mine == AuthoredMineDefinition.NETHER_ORE_DRIFT) {
         throw new IllegalArgumentException("Overworld surface envelope does not describe a Nether cavern");
      } else {
         return ENVELOPES.computeIfAbsent(mine, MineTerrainEnvelope::create);
      }
   }

   /**
    * Builds in a local frame at BlockPos.ZERO facing south, so stored Y values are offsets from
    * the surface and X and Z are right and ahead offsets.
    */
   private static MineTerrainEnvelope.Envelope create(AuthoredMineDefinition mine) {
      BlockPos surface = BlockPos.ZERO;
      Direction facing = Direction.SOUTH;
      MineGeometry.interiorAnchor(surface, facing);
      OldIronMineSurfaceLayout.Plan entrance = OldIronMineSurfaceLayout.create(surface, facing);
      List<OldIronMineLayout.Placement> workings = List.of();
      ArrayList<BlockPos> closed = new ArrayList<>();
      workings.forEach(placement -> closed.add(placement.position()));
      // Only entrance blocks more than 14 below the surface (local Y below -14) count as closed
      // blocks needing roof cover.
      entrance.placements().stream().filter(placement -> placement.position().getY() < surface.getY() - 14).forEach(placement -> closed.add(placement.position()));
      Map<Long, BlockPos> columns = new LinkedHashMap<>();

      // Each closed block claims its own column and the eight around it, and a column keeps the
      // highest closed Y seen. Example: blocks at local Y -20 and -16 in neighbouring columns
      // leave -16 where their 3 by 3 footprints overlap.
      for (BlockPos position : closed) {
         int right = MineGeometry.right(surface, facing, position);
         int ahead = MineGeometry.ahead(surface, facing, position);

         for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
               int x = right + dx;
               int z = ahead + dz;
               // Packs the local (right, ahead) column into one key.
               long key = (long)x << 32 ^ z & 4294967295L;
               BlockPos previous = columns.get(key);
               if (previous == null || position.getY() > previous.getY()) {
                  columns.put(key, new BlockPos(x, position.getY(), z));
               }
            }
         }
      }

      int minX = Integer.MAX_VALUE;
      int minY = Integer.MAX_VALUE;
      int minZ = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;
      int maxY = Integer.MIN_VALUE;
      int maxZ = Integer.MIN_VALUE;
      ArrayList<OldIronMineLayout.Placement> all = new ArrayList<>(entrance.placements());
      all.addAll(workings);

      // Bounds cover every entrance placement, not only the closed ones, measured as right, Y and
      // ahead.
      for (OldIronMineLayout.Placement placement : all) {
         BlockPos p = placement.position();
         int right = MineGeometry.right(surface, facing, p);
         int ahead = MineGeometry.ahead(surface, facing, p);
         minX = Math.min(minX, right);
         maxX = Math.max(maxX, right);
         minY = Math.min(minY, p.getY());
         maxY = Math.max(maxY, p.getY());
         minZ = Math.min(minZ, ahead);
         maxZ = Math.max(maxZ, ahead);
      }

      // Highest column first, ties broken by ahead then right, giving a fixed order for
      // roofColumns and formation.
      List<BlockPos> sorted = columns.values()
         .stream()
         .sorted(
            Comparator.comparingInt((BlockPos point) -> point.getY())
               .reversed()
               .thenComparingInt(Vec3i::getZ)
               .thenComparingInt(Vec3i::getX)
         )
         .toList();
      // Both limits sit three blocks above the closed Y values; orElseThrow raises
      // NoSuchElementException when no entrance block lies below -14.
      int roofMin = sorted.stream().mapToInt(Vec3i::getY).min().orElseThrow() + 3;
      int roofMax = sorted.stream().mapToInt(Vec3i::getY).max().orElseThrow() + 3;
      return new MineTerrainEnvelope.Envelope(sorted, new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ), roofMin, roofMax);
   }

   /**
    * Shifts the local envelope to a real surface Y and returns the first failing reason, checked
    * in order, or accepted. Example: surfaceY 70 with local Y from -40 to 10 gives shell 30 to 80,
    * ground 69 and bottom max(-60, 26) = 26.
    */
   static MineTerrainEnvelope.VerticalEnvelope verticalEnvelope(AuthoredMineDefinition mine, int surfaceY) {
      MineTerrainEnvelope.Envelope local = envelope(mine);
      int shellMin = surfaceY + local.bounds().minY();
      int shellMax = surfaceY + local.bounds().maxY();
      int roofMin = surfaceY + local.roofMin();
      int roofMax = surfaceY + local.roofMax();
      int ground = surfaceY - 1;
      // The bottom sits four blocks under the shell but never below -60.
      int bottom = Math.max(-60, shellMin - 4);
      String reason;
      // -64 and 320 are the vanilla overworld build limits; the shell must lie strictly inside
      // them.
      if (shellMin <= -64 || shellMax >= 320) {
         reason = "shell_outside_world";
      } else if (ground < -48 || ground > 280) {
         reason = "surface_outside_formation";
      } else if (roofMin < -48 || roofMax > 280) {
         reason = "roof_outside_columns";
      } else if (bottom > Math.min(roofMin, ground)) {
         reason = "bottom_above_support";
      } else {
         reason = "accepted";
      }

      return new MineTerrainEnvelope.VerticalEnvelope(shellMin, shellMax, roofMin, roofMax, ground, bottom, reason);
   }

   /**
    * Recomputes the vertical envelope for the log line; the set add is true only the first time a
    * mine id and reason pair appears, so repeats stay silent.
    */
   private static void reportRejection(AuthoredMineDefinition mine, int surfaceY) {
      MineTerrainEnvelope.VerticalEnvelope vertical = verticalEnvelope(mine, surfaceY);
      if (REPORTED_REJECTIONS.add(mine.id() + "/" + vertical.reason())) {
         MegaMining.LOGGER
            .warn(
               "MINE_TERRAIN_REJECT mine={} surfaceY={} shell=[{},{}] roof=[{},{}] bottom={} reason={}",
               new Object[]{
                  mine.id(),
                  surfaceY,
                  vertical.shellMin(),
                  vertical.shellMax(),
                  vertical.roofMin(),
                  vertical.roofMax(),
                  vertical.bottom(),
                  vertical.reason()
               }
            );
      }
   }

   /**
    * Clears the logged pairs so the next rejection of each kind is warned about again.
    */
   static void resetDiagnostics() {
      REPORTED_REJECTIONS.clear();
   }

   /**
    * isInterrupted leaves the interrupt flag set while turning it into a CancellationException for
    * the planning caller.
    */
   private static void checkCancellation() {
      if (Thread.currentThread().isInterrupted()) {
         throw new CancellationException("Mine terrain planning cancelled");
      }
   }

   /**
    * Local frame: columns and bounds use right, Y offset and ahead; roofMin and roofMax already
    * include the three-block lift.
    */
   private record Envelope(List<BlockPos> columns, BoundingBox bounds, int roofMin, int roofMax) {
   }

   /**
    * World Y values for one surface height; accepted only when reason is exactly "accepted".
    */
   static record VerticalEnvelope(int shellMin, int shellMax, int roofMin, int roofMax, int ground, int bottom, String reason) {
      boolean accepted() {
         return this.reason.equals("accepted");
      }
   }

   /**
    * Formation cache key; forward is the mine facing.
    */
   private static record FormationKey(AuthoredMineDefinition mine, BlockPos surface, Direction forward) {
   }
}
