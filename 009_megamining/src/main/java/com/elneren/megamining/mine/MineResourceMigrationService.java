/*
 * Every 100 server ticks, rewrites the placed ore blocks and the saved resource ledger of mines
 * whose stored layout version is in a fixed set, so they match a newly computed layout. Each check
 * handles the legacy old-iron mine first and then at most one catalog mine. Each handler builds a
 * layout plan from the mine's surface and interior anchors and passes the old node snapshots, the
 * new deposits, the mine bounds and a ledger-commit callback to migrate. The static
 * REPORTED_BLOCKERS set limits each mine's "waiting" warning to one log line until that mine
 * migrates or the set is cleared by prepareAfterServerStart or stop.
 */
package com.elneren.megamining.mine;

import com.elneren.megamining.MegaMining;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Reprojects finite mine resource ledgers, deferring while a player is inside the mine. */
public final class MineResourceMigrationService {
    private static final int CHECK_INTERVAL_TICKS = 100;
    /**
     * Mine paths whose current deferral has already been logged. A path is removed once its mine
     * migrates, so a later blocker for the same mine is logged again.
     */
    private static final Set<String> REPORTED_BLOCKERS = new LinkedHashSet<>();

    /**
     * Server tick count at which the next check may run. Zero after stop, so the first tick after
     * a restart checks at once unless prepareAfterServerStart pushed it forward.
     */
    private static int nextCheckTick;

    private MineResourceMigrationService() {
    }

    public static void prepareAfterServerStart(MinecraftServer server) {
        nextCheckTick = server.getTickCount() + CHECK_INTERVAL_TICKS;
        REPORTED_BLOCKERS.clear();
    }

    public static void stop() {
        REPORTED_BLOCKERS.clear();
        nextCheckTick = 0;
    }

    /**
     * Example: prepareAfterServerStart at tick 500 sets 600, so ticks 500 to 599 return early.
     * Tick 600 sets 700 and runs both migrations. The booleans returned by the two migrations are
     * ignored.
     */
    public static void tick(MinecraftServer server) {
        if (server.getTickCount() < nextCheckTick) {
            return;
        }
        nextCheckTick = server.getTickCount() + CHECK_INTERVAL_TICKS;
        migrateOldIron(server);
        migrateOneCatalogMine(server);
    }

    /**
     * Runs only when the overworld data is ACTIVE, its layout version is supported and a current
     * old-iron anchor pair exists. It then rebuilds the plan as layout 19 and commits the ledger
     * with the same number. Returns true whenever migrate was reached, even if it deferred.
     */
    private static boolean migrateOldIron(MinecraftServer server) {
        ServerLevel level = server.overworld();
        MineWorldData data = MineWorldData.get(level);
        MineAuthoredLocationProjection.AnchorPair canonical =
                MineAuthoredLocationProjection.currentOldIron(server).orElse(null);
        if (data.state() != MineWorldData.State.ACTIVE
                || !supportsOldIronSource(data.layoutVersion())
                || canonical == null) {
            return false;
        }

        // The facing comes from the surface anchor toward the interior anchor, so the new plan
        // keeps the mine's existing orientation.
        Direction forward = MineGeometry.forward(canonical.surface(), canonical.interior());
        OldIronMineLayout.Plan plan = OldIronMineLayout.createForLayout(
                canonical.interior(), forward, 19);
        return migrate(level, "old_iron_mine", data.nodeSnapshots(), plan.deposits(),
                plan.bounds(), () -> data.reprojectResources(19, plan.deposits()));
    }

    /**
     * Walks mines in ordered() order and returns after the first eligible one, whether it
     * migrated, deferred or has no loaded dimension. A mine that keeps deferring therefore keeps
     * every later catalog mine waiting on each check.
     */
    private static boolean migrateOneCatalogMine(MinecraftServer server) {
        MineCatalogData data = MineCatalogData.get(server.overworld());
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            // The legacy old-iron mine is stored in MineWorldData and is handled by
            // migrateOldIron, so it is skipped here.
            if (mine.legacyOldIron()) {
                continue;
            }
            MineCatalogData.Entry entry = data.entry(mine);
            if (entry.state() != MineCatalogData.State.ACTIVE
                    || !supportsCatalogSource(entry.layoutVersion())
                    || entry.surface() == null || entry.interior() == null) {
                continue;
            }

            // The catalog ledger lives in overworld data, but the blocks are rewritten in the
            // mine's own dimension.
            ServerLevel level = level(server, mine.dimension());
            if (level == null) {
                reportOnce(mine.path(), "dimension is unavailable: " + mine.dimension());
                return true;
            }
            Direction forward = MineGeometry.forward(entry.surface(), entry.interior());
            CatalogMineLayout.Plan plan = CatalogMineLayout.createForLayout(
                    mine, entry.interior(), forward, 10);
            return migrate(level, mine.path(), data.nodeSnapshots(mine),
                    plan.deposits(), plan.bounds(),
                    () -> data.reprojectResources(mine, 10, plan.deposits()));
        }
        return false;
    }

    /**
     * Only these source versions are migrated. Any other value, including the target 19, makes the
     * old-iron mine ineligible.
     */
    static boolean supportsOldIronSource(int layoutVersion) {
        return layoutVersion == 14 || layoutVersion == 16
                || layoutVersion == 17 || layoutVersion == 18;
    }

    /**
     * Only these source versions are migrated. Any other value, including the target 10, makes the
     * catalog mine ineligible.
     */
    static boolean supportsCatalogSource(int layoutVersion) {
        return layoutVersion == 5 || layoutVersion == 7
                || layoutVersion == 8 || layoutVersion == 9;
    }

    /**
     * Every return is true. A ledger that rejects the commit throws instead, after the blocks have
     * already been rewritten.
     */
    private static boolean migrate(
            ServerLevel level,
            String minePath,
            List<MineWorldData.NodeSnapshot> oldNodes,
            List<OldIronMineLayout.Deposit> newDeposits,
            BoundingBox bounds,
            BooleanSupplier commitLedger) {
        // Only players in the level being rewritten count, and spectators are ignored (see
        // inside).
        if (level.players().stream().anyMatch(player -> inside(player, bounds))) {
            reportOnce(minePath, "a player is inside the mine; conversion deferred");
            return true;
        }

        // Keyed by packed block position. If two entries share a position, the later one wins.
        Map<Long, MineWorldData.NodeSnapshot> oldByPosition = new LinkedHashMap<>();
        for (MineWorldData.NodeSnapshot node : oldNodes) {
            oldByPosition.put(node.position().asLong(), node);
        }
        Map<Long, OldIronMineLayout.Deposit> newByPosition = new LinkedHashMap<>();
        for (OldIronMineLayout.Deposit deposit : newDeposits) {
            newByPosition.put(deposit.position().asLong(), deposit);
        }

        // Validation runs before any block is changed, so a mismatch leaves the world untouched
        // and is retried on the next check.
        String invalid = validatePhysicalState(level, oldByPosition, newByPosition);
        if (invalid != null) {
            reportOnce(minePath, invalid);
            return true;
        }

        Set<String> consumedIds = consumedTargetIds(oldNodes, newDeposits);
        // Old nodes that the new layout does not reuse are cleared. Shared positions are left for
        // the next loop to overwrite.
        for (MineWorldData.NodeSnapshot old : oldNodes) {
            if (!newByPosition.containsKey(old.position().asLong())) {
                // Flag 2 sends the change to clients without a neighbour block update.
                level.setBlock(old.position(), Blocks.AIR.defaultBlockState(), 2);
            }
        }
        for (OldIronMineLayout.Deposit deposit : newDeposits) {
            // Deposits chosen by consumedTargetIds are placed as air, so the mined-out count
            // carries over. All others get their kind's native ore state.
            BlockState state = consumedIds.contains(deposit.id())
                    ? Blocks.AIR.defaultBlockState()
                    : deposit.kind().nativeState();
            level.setBlock(deposit.position(), state, 2);
        }
        // The ledger is committed only after the blocks are written.
        if (!commitLedger.getAsBoolean()) {
            throw new IllegalStateException("Resource migration ledger rejected " + minePath);
        }

        REPORTED_BLOCKERS.remove(minePath);
        MegaMining.LOGGER.info(
                "Reprojected finite resources for {}: old_nodes={}, new_nodes={}",
                minePath, oldNodes.size(), newDeposits.size());
        return true;
    }

    /**
     * A consumed old node carries over to the new deposit with the same ID, or
     * else the same position; consumed nodes without a match consume the first
     * remaining new deposits of the same kind.
     */
    static Set<String> consumedTargetIds(
            List<MineWorldData.NodeSnapshot> oldNodes,
            List<OldIronMineLayout.Deposit> newDeposits) {
        // Example: consumed old IRON nodes with ids "a1" and "x", where "x" matches no new id or
        // position, and new IRON deposits "a1", "b", "c". Here "a1" matches by id and "x" adds 1
        // to IRON, so the second pass takes "b", giving {a1, b}.
        Map<ResourceKind, Integer> remainingConsumed = new EnumMap<>(ResourceKind.class);
        Set<String> consumedTargetIds = new LinkedHashSet<>();
        for (MineWorldData.NodeSnapshot old : oldNodes) {
            if (!old.consumed()) {
                continue;
            }
            // An id match is preferred over a position match, and both must be of the same kind.
            Optional<OldIronMineLayout.Deposit> match = newDeposits.stream()
                    .filter(d -> d.kind() == old.kind() && d.id().equals(old.id()))
                    .findFirst().or(() -> newDeposits.stream()
                            .filter(d -> d.kind() == old.kind() && d.position().equals(old.position()))
                            .findFirst());
            if (match.isPresent()) {
                consumedTargetIds.add(match.get().id());
            } else {
                remainingConsumed.merge(old.kind(), 1, Integer::sum);
            }
        }
        // Unmatched counts are spent in newDeposits list order, skipping deposits already chosen.
        for (OldIronMineLayout.Deposit deposit : newDeposits) {
            if (consumedTargetIds.contains(deposit.id())) {
                continue;
            }
            int remaining = remainingConsumed.getOrDefault(deposit.kind(), 0);
            if (remaining <= 0) {
                continue;
            }
            consumedTargetIds.add(deposit.id());
            remainingConsumed.put(deposit.kind(), remaining - 1);
        }
        return Set.copyOf(consumedTargetIds);
    }

    /**
     * Returns the first mismatch message, or null when the world fits. Air is accepted everywhere
     * as already mined, and so is any block whose resource kind equals the expected one.
     */
    @Nullable
    private static String validatePhysicalState(
            ServerLevel level,
            Map<Long, MineWorldData.NodeSnapshot> oldByPosition,
            Map<Long, OldIronMineLayout.Deposit> newByPosition) {
        for (MineWorldData.NodeSnapshot old : oldByPosition.values()) {
            BlockState actual = level.getBlockState(old.position());
            ResourceKind actualKind = MegaMiningBlocks.resourceKind(actual);
            if (!actual.isAir() && actualKind != old.kind()) {
                return "unexpected block " + actual.getBlock()
                        + " at legacy node " + old.position().toShortString();
            }
        }
        for (OldIronMineLayout.Deposit deposit : newByPosition.values()) {
            // New positions that are also old nodes were already checked against the old node's
            // kind in the first loop.
            if (oldByPosition.containsKey(deposit.position().asLong())) {
                continue;
            }
            BlockState actual = level.getBlockState(deposit.position());
            ResourceKind actualKind = MegaMiningBlocks.resourceKind(actual);
            if (!actual.isAir() && actualKind != deposit.kind()) {
                return "new ore position is occupied by " + actual.getBlock()
                        + " at " + deposit.position().toShortString();
            }
        }
        return null;
    }

    /**
     * Spectators never block migration. Only the player's block position is tested, not their full
     * hitbox.
     */
    private static boolean inside(Player player, BoundingBox bounds) {
        return !player.isSpectator() && bounds.isInside(player.blockPosition());
    }

    private static void reportOnce(String minePath, String reason) {
        if (REPORTED_BLOCKERS.add(minePath)) {
            MegaMining.LOGGER.warn("Resource reprojection for {} is waiting: {}",
                    minePath, reason);
        }
    }

    /**
     * Returns null when the server has no level for that dimension id, which the caller reports as
     * a blocker.
     */
    @Nullable
    private static ServerLevel level(MinecraftServer server, ResourceLocation dimension) {
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
    }
}
