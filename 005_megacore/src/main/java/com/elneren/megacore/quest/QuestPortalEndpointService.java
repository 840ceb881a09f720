/*
 * Checks that portal blocks recorded for quests exist in the world and turns each one into a
 * presentation center plus a representative anchor block. The center comes from a breadth-first
 * flood over face-adjacent blocks of the same portal block id. The flood is limited to a cube of
 * radius 8 around the anchor and to 512 blocks. The player overload of materialized and
 * refreshPresentation write the result into quest progress. verified caches it in
 * QuestPortalFieldData so that an anchor in an unloaded chunk can still be answered from its last
 * loaded result. clear and onReturnTraversed only remove progress state.
 */
package com.elneren.megacore.quest;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class QuestPortalEndpointService {
    /**
     * No accepted block is more than 8 blocks from the anchor on any axis, so a field is at most
     * 17 blocks wide per axis. centralPortalBlockOffset uses the same limit for its scan.
     */
    private static final int MAX_PORTAL_FIELD_RADIUS = 8;
    /**
     * Once 512 blocks are accepted, the flood stops. The bounds and center of a larger field then
     * cover only the first 512 blocks reached in breadth-first order.
     */
    private static final int MAX_PORTAL_FIELD_BLOCKS = 512;

    private QuestPortalEndpointService() {}

    /**
     * When the block is missing or its chunk is unloaded, returns false and writes nothing.
     * Otherwise it caches the presentation under the requested endpoint and stores the presented
     * endpoint, whose anchor may differ from target, as the quest's portal endpoint.
     */
    public static boolean materialized(ServerPlayer player, ResourceLocation questId,
                                       PortalEndpointRole role, ResourceLocation portalBlock,
                                       QuestTarget target) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(questId, "questId");
        QuestPortalEndpoint endpoint = new QuestPortalEndpoint(role, portalBlock, target);
        if (!isMaterialized(player, endpoint)) {
            return false;
        }
        QuestPortalEndpoint presented = presentationEndpoint(player, endpoint);
        QuestPortalFieldData.get(player.serverLevel()).remember(endpoint, presented);
        QuestProgress.setPortalEndpoint(player, questId, presented);
        return true;
    }

    /**
     * Treats the position as an ENTRY endpoint in this level's dimension. The chunk check here
     * returns false for unloaded chunks before verified can fall back to cached data.
     */
    public static boolean materialized(ServerLevel level, ResourceLocation portalBlock,
                                       BlockPos position) {
        if (!level.hasChunkAt(position)) {
            return false;
        }
        return verified(level, new QuestPortalEndpoint(PortalEndpointRole.ENTRY, portalBlock,
                new QuestTarget(level.dimension().location(), position.getX(),
                        position.getY(), position.getZ()))) != null;
    }

    /**
     * Looks up the endpoint's own dimension through the context's server and returns null if that
     * dimension does not exist. With the anchor chunk unloaded, it answers from the cache, or null
     * if nothing is cached. With the chunk loaded but a different block there, it drops the cached
     * entry and returns null.
     */
    static QuestPortalEndpoint verified(ServerLevel context, QuestPortalEndpoint endpoint) {
        ServerLevel level = context.getServer()
                .getLevel(ResourceKey.create(Registries.DIMENSION, endpoint.target().dimension()));
        if (level == null) {
            return null;
        }
        QuestPortalFieldData data = QuestPortalFieldData.get(context);
        BlockPos position = new BlockPos(endpoint.target().x(), endpoint.target().y(),
                endpoint.target().z());
        if (!level.hasChunkAt(position)) {
            return data.remembered(endpoint);
        }
        if (!endpoint.portalBlock().equals(
                BuiltInRegistries.BLOCK.getKey(level.getBlockState(position).getBlock()))) {
            data.forget(endpoint);
            return null;
        }
        // Positions in unloaded chunks count as non-portal, so the flood stops at chunk edges.
        QuestPortalEndpoint presented = connectedPortalPresentation(endpoint,
                pos -> level.hasChunkAt(pos) && endpoint.portalBlock().equals(
                        BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock())));
        data.remember(endpoint, presented);
        // Also storing under the presented endpoint's own key means a later lookup by the chosen
        // anchor also hits the cache when that anchor's chunk is unloaded.
        data.remember(presented, presented);
        return presented;
    }

    /**
     * Recomputes the presentation of a materialized endpoint and stores it for the quest when
     * it changed.
     */
    static QuestPortalEndpoint refreshPresentation(ServerPlayer player, ResourceLocation questId,
                                                   QuestPortalEndpoint endpoint) {
        // An endpoint that is not materialized comes back unchanged and nothing is written. The
        // comparison is record equality, so a change in the anchor or in any center coordinate
        // causes a write.
        if (!isMaterialized(player, endpoint)) {
            return endpoint;
        }
        QuestPortalEndpoint refreshed = presentationEndpoint(player, endpoint);
        if (!refreshed.equals(endpoint)) {
            QuestProgress.setPortalEndpoint(player, questId, refreshed);
        }
        return refreshed;
    }

    /** Removes only waypoint state and never destroys world infrastructure. */
    public static void clear(ServerPlayer player, ResourceLocation questId) {
        QuestProgress.clearPortalEndpoint(player, questId);
    }

    /**
     * Clears the tracked quest's instance-leaving portal endpoint once the player is no longer
     * in the endpoint's dimension.
     */
    public static void onReturnTraversed(ServerPlayer player) {
        // Returns early unless a tracked quest is ACTIVE and has a stored endpoint whose role
        // leaves the instance.
        ResourceLocation tracked = QuestProgress.trackedQuestId(player);
        if (tracked == null || QuestProgress.status(player, tracked) != QuestStatus.ACTIVE) {
            return;
        }
        QuestPortalEndpoint endpoint = QuestProgress.portalEndpoint(player, tracked).orElse(null);
        if (endpoint == null || !endpoint.role().leavesInstance()
                || endpoint.target().dimension().equals(player.level().dimension().location())) {
            return;
        }
        QuestProgress.clearPortalEndpoint(player, tracked);
        // Reached only after progress has been cleared, so the sync runs only when something
        // changed.
        QuestService.syncAll(player, "");
    }

    /**
     * Strict check: an unknown dimension or an unloaded anchor chunk both count as not
     * materialized, unlike isStillMaterialized.
     */
    static boolean isMaterialized(ServerPlayer player, QuestPortalEndpoint endpoint) {
        ResourceKey<Level> dimension =
                ResourceKey.create(Registries.DIMENSION, endpoint.target().dimension());
        ServerLevel level = player.getServer().getLevel(dimension);
        if (level == null) {
            return false;
        }
        BlockPos position = new BlockPos(endpoint.target().x(), endpoint.target().y(),
                endpoint.target().z());
        return level.hasChunkAt(position) && endpoint.portalBlock().equals(
                BuiltInRegistries.BLOCK.getKey(level.getBlockState(position).getBlock()));
    }

    /**
     * Callers check materialization first, because connectedPortalPresentation throws if the
     * anchor is not a portal block. An unknown dimension returns the endpoint unchanged.
     */
    private static QuestPortalEndpoint presentationEndpoint(ServerPlayer player,
                                                            QuestPortalEndpoint endpoint) {
        ResourceKey<Level> dimension =
                ResourceKey.create(Registries.DIMENSION, endpoint.target().dimension());
        ServerLevel level = player.getServer().getLevel(dimension);
        if (level == null) {
            return endpoint;
        }
        return connectedPortalPresentation(endpoint,
                position -> level.hasChunkAt(position) && endpoint.portalBlock().equals(
                        BuiltInRegistries.BLOCK.getKey(level.getBlockState(position).getBlock())));
    }

    /**
     * Infers the center of the connected portal field around the anchor. The returned
     * endpoint's storage anchor is the field block nearest to that center, with ties broken
     * by position order.
     */
    public static QuestPortalEndpoint connectedPortalPresentation(QuestPortalEndpoint endpoint,
                                                                  Predicate<BlockPos> portalAt) {
        BlockPos origin = new BlockPos(endpoint.target().x(), endpoint.target().y(),
                endpoint.target().z());
        // The anchor must pass the predicate, which also guarantees that portalBlocks is never
        // empty for closestPortalBlock.
        if (!portalAt.test(origin)) {
            throw new IllegalArgumentException("Portal field must contain its declared anchor");
        }
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        // Keyed by BlockPos.asLong. Positions are added when first seen, including ones that fail
        // the predicate, so each position is tested at most once.
        Set<Long> visited = new HashSet<>();
        open.add(origin);
        visited.add(origin.asLong());
        int minX = origin.getX();
        int minY = origin.getY();
        int minZ = origin.getZ();
        int maxX = minX;
        int maxY = minY;
        int maxZ = minZ;
        int accepted = 0;
        List<BlockPos> portalBlocks = new ArrayList<>();
        while (!open.isEmpty() && accepted < MAX_PORTAL_FIELD_BLOCKS) {
            BlockPos current = open.removeFirst();
            accepted++;
            portalBlocks.add(current);
            minX = Math.min(minX, current.getX());
            minY = Math.min(minY, current.getY());
            minZ = Math.min(minZ, current.getZ());
            maxX = Math.max(maxX, current.getX());
            maxY = Math.max(maxY, current.getY());
            maxZ = Math.max(maxZ, current.getZ());
            for (Direction direction : Direction.values()) {
                BlockPos neighbor = current.relative(direction);
                // Order matters: the range test runs first, so out-of-range positions are never
                // marked or tested. visited.add runs before portalAt, so the predicate runs only
                // for unseen positions.
                if (Math.abs(neighbor.getX() - origin.getX()) <= MAX_PORTAL_FIELD_RADIUS
                        && Math.abs(neighbor.getY() - origin.getY()) <= MAX_PORTAL_FIELD_RADIUS
                        && Math.abs(neighbor.getZ() - origin.getZ()) <= MAX_PORTAL_FIELD_RADIUS
                        && visited.add(neighbor.asLong())
                        && portalAt.test(neighbor)) {
                    open.addLast(neighbor);
                }
            }
        }
        // The bounds are inclusive block coordinates, so the box's world-space center is (min +
        // max + 1) / 2. A field spanning x 10 to 12 gives 11.5, the middle of block 11. A field
        // spanning x 10 to 11 gives 11.0, the face the two blocks share.
        double presentationX = (minX + maxX + 1.0D) / 2.0D;
        double presentationY = (minY + maxY + 1.0D) / 2.0D;
        double presentationZ = (minZ + maxZ + 1.0D) / 2.0D;
        // The box center can fall on no portal block, as in an L-shaped field. So the stored
        // anchor is the field block closest to the center, which keeps the anchor a real portal
        // block for later checks.
        BlockPos trustedAnchor = closestPortalBlock(
                portalBlocks, presentationX, presentationY, presentationZ);
        return new QuestPortalEndpoint(endpoint.role(), endpoint.portalBlock(),
                new QuestTarget(endpoint.target().dimension(), trustedAnchor.getX(),
                        trustedAnchor.getY(), trustedAnchor.getZ()),
                presentationX, presentationY, presentationZ);
    }

    private static BlockPos closestPortalBlock(List<BlockPos> portalBlocks,
                                               double presentationX, double presentationY,
                                               double presentationZ) {
        BlockPos selected = portalBlocks.getFirst();
        double selectedDistance = centerDistanceSquared(
                selected, presentationX, presentationY, presentationZ);
        for (BlockPos candidate : portalBlocks) {
            double distance = centerDistanceSquared(
                    candidate, presentationX, presentationY, presentationZ);
            // Block centers and presentation coordinates are multiples of 0.5, so the squared
            // distances are exact and the equality test finds real ties. For a field at x 10 and
            // 11, both blocks are 0.25 away, and the tie goes to x = 10.
            if (distance < selectedDistance
                    || (distance == selectedDistance
                    && lexicographicallyBefore(candidate, selected))) {
                selected = candidate;
                selectedDistance = distance;
            }
        }
        return selected;
    }

    private static double centerDistanceSquared(BlockPos position, double presentationX,
                                                double presentationY, double presentationZ) {
        // Distance is measured from each block's center, which puts it in the same world-space
        // frame as the presentation coordinates.
        double dx = position.getX() + 0.5D - presentationX;
        double dy = position.getY() + 0.5D - presentationY;
        double dz = position.getZ() + 0.5D - presentationZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Orders by x, then y, then z. The first block in this order wins a distance tie.
     */
    private static boolean lexicographicallyBefore(BlockPos candidate, BlockPos selected) {
        return candidate.getX() < selected.getX()
                || candidate.getX() == selected.getX() && candidate.getY() < selected.getY()
                || candidate.getX() == selected.getX() && candidate.getY() == selected.getY()
                && candidate.getZ() < selected.getZ();
    }

    /** Centers the continuous vertical portal slice containing offset zero. */
    static int centralPortalBlockOffset(IntPredicate portalAtOffset) {
        // Offset 0 must be a portal block, because the scans below grow outward from it.
        if (!portalAtOffset.test(0)) {
            throw new IllegalArgumentException("Portal column must contain its declared anchor");
        }
        int lowest = 0;
        // Each scan goes at most 8 steps and stops at the first gap, so only the unbroken run
        // through offset 0 counts.
        while (lowest > -MAX_PORTAL_FIELD_RADIUS && portalAtOffset.test(lowest - 1)) {
            lowest--;
        }
        int highest = 0;
        while (highest < MAX_PORTAL_FIELD_RADIUS && portalAtOffset.test(highest + 1)) {
            highest++;
        }
        // Returns the middle offset, taking the upper one for an even count. A run from -2 to 2
        // gives -2 + 5 / 2 = 0. A run from -1 to 2 gives -1 + 4 / 2 = 1.
        return lowest + (highest - lowest + 1) / 2;
    }

    /**
     * Like {@link #isMaterialized}, but an unloaded anchor chunk counts as still materialized.
     */
    static boolean isStillMaterialized(ServerPlayer player, QuestPortalEndpoint endpoint) {
        ResourceKey<Level> dimension =
                ResourceKey.create(Registries.DIMENSION, endpoint.target().dimension());
        ServerLevel level = player.getServer().getLevel(dimension);
        if (level == null) {
            return false;
        }
        BlockPos position = new BlockPos(endpoint.target().x(), endpoint.target().y(),
                endpoint.target().z());
        // An unloaded anchor chunk gives true, but an unknown dimension still gives false.
        return !level.hasChunkAt(position) || endpoint.portalBlock().equals(
                BuiltInRegistries.BLOCK.getKey(level.getBlockState(position).getBlock()));
    }
}
