/*
 * Every ten ticks, for each server player, picks the committed world location that contains the
 * player and sends the dimension plus that definition's name key, or an empty key when none
 * matches. The last payload sent to each player is cached, so packets go out only on change. The
 * cache is cleared when the server stops. register attaches both handlers to the NeoForge event
 * bus.
 */
package com.elneren.megacore.location;

import com.elneren.megacore.network.CurrentLocationPayload;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Sends each player the name key of the committed location they are standing in. */
public final class CurrentLocationContext {
    /**
     * For records without bounds: the horizontal radius around the primary anchor, and also the
     * largest allowed vertical distance.
     */
    private static final int POINT_RADIUS = 24;
    /**
     * Weak keys let player objects that are no longer referenced drop out without explicit
     * removal.
     */
    private static final Map<ServerPlayer, CurrentLocationPayload> LAST_SENT =
            new WeakHashMap<>();

    private CurrentLocationContext() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(CurrentLocationContext::tick);
        NeoForge.EVENT_BUS.addListener(CurrentLocationContext::stop);
    }

    private static void stop(ServerStoppedEvent event) {
        // Clearing the cache means the first check after a later start sends a payload again.
        LAST_SENT.clear();
    }

    private static void tick(PlayerTickEvent.Post event) {
        // The tickCount % 10 test limits the check to one tick in ten for each player.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0)
            return;
        ResourceLocation dimension = player.level().dimension().location();
        String key = select(AuthoredLocationAuthority.committedPointsOfInterest(player.getServer()),
                dimension, player.blockPosition())
                .map(record -> AuthoredLocationCatalog
                        .require(record.key().definitionId()).nameKey())
                .orElse("");
        CurrentLocationPayload next = new CurrentLocationPayload(dimension.toString(), key);
        // On the first check the cache holds null, so the payload is always sent.
        if (!next.equals(LAST_SENT.get(player))) {
            PacketDistributor.sendToPlayer(player, next);
            LAST_SENT.put(player, next);
        }
    }

    /** Prefers structure-bounded records, then the nearest primary anchor, then the lowest key. */
    public static Optional<AuthoredLocationRecord> select(
            Iterable<AuthoredLocationRecord> records, ResourceLocation dimension, BlockPos position) {
        AuthoredLocationRecord best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (AuthoredLocationRecord record : records) {
            if (record.scope() != LocationScope.WORLD
                    || record.lifecycle() != LocationLifecycle.COMMITTED
                    || !record.dimension().equals(dimension)
                    || !record.anchors().containsKey(LocationAnchorRole.PRIMARY)
                    || !contains(record, position)) continue;
            // The squared distance to the primary anchor is used for ranking, even for records
            // that have bounds.
            double distance = record.requireAnchor(LocationAnchorRole.PRIMARY).distSqr(position);
            boolean boundedRecord = record.structureBounds().isPresent();
            boolean boundedBest = best != null && best.structureBounds().isPresent();
            // && binds tighter than ||. A bounded record beats an unbounded best, and an unbounded
            // record never replaces a bounded best. Between records of the same kind, the smaller
            // distance wins and a tie goes to the lexicographically smaller serialized key.
            // Example: a bounded record at distance 400 is kept over an unbounded one at distance
            // 1.
            if (best == null || boundedRecord && !boundedBest || boundedRecord == boundedBest
                    && (distance < bestDistance || distance == bestDistance
                    && record.key().serialized().compareTo(best.key().serialized()) < 0)) {
                best = record;
                bestDistance = distance;
            }
        }
        return Optional.ofNullable(best);
    }

    private static boolean contains(AuthoredLocationRecord record, BlockPos position) {
        if (record.structureBounds().isPresent()) {
            AuthoredLocationPlanningContext.StructureBounds bounds = record.structureBounds().get();
            // An inclusive box test, except that Y may reach two blocks above maxY.
            return position.getX() >= bounds.minX() && position.getX() <= bounds.maxX()
                    && position.getZ() >= bounds.minZ() && position.getZ() <= bounds.maxZ()
                    && position.getY() >= bounds.minY() && position.getY() <= bounds.maxY() + 2L;
        }
        BlockPos anchor = record.requireAnchor(LocationAnchorRole.PRIMARY);
        // Doubles keep the squaring below from overflowing int.
        double dx = (double) position.getX() - anchor.getX();
        double dz = (double) position.getZ() - anchor.getZ();
        // A vertical cylinder around the anchor. Example: dx=20, dz=14 gives 400+196 = 596, which
        // is more than 576, so the position is outside. The long cast stops the Y subtraction from
        // overflowing.
        return dx * dx + dz * dz <= POINT_RADIUS * POINT_RADIUS
                && Math.abs((long) position.getY() - anchor.getY()) <= POINT_RADIUS;
    }
}
