/*
 * Turns a player's quest markers into QuestGuidancePayload.BlockTarget entries and hands them to
 * QuestGuidanceService, or clears that quest's block intent instead. The public show methods
 * differ in marker kind (physical, portal or route), in whether the point is an exact block, and
 * in whether it is the objective marker. All of them pass through the chained payloadTarget
 * overloads, which fill in defaults, and then through publish. publish forwards targets only while
 * the quest is the player's tracked, ACTIVE quest. The class holds no state of its own, and its
 * clear, reconcile, forget and reset helpers delegate to QuestGuidanceService.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.network.QuestGuidancePayload;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** Publishes a player's quest guidance targets without touching client-only types. */
public final class QuestBlockTargetService {
    /**
     * Marker id shared by every single-target method. Only showWaypoints sends other ids.
     */
    private static final String PRIMARY_MARKER_ID = "primary";
    /**
     * Base reach in blocks for the exact-block search, before the horizontal radius is added. With
     * a radius of 8 the player must be within 136 blocks of the authored point, checked in squared
     * form against 18496.
     */
    private static final double EXACT_REFINEMENT_DISTANCE = 128.0D;

    private QuestBlockTargetService() {}

    /** One map waypoint of a quest route. */
    public record Waypoint(
            String markerId,
            QuestTarget target,
            ResourceLocation iconTexture,
            int color,
            String label,
            boolean objectiveMarker
    ) {
        /**
         * Plain waypoint with an empty label that is not flagged as the objective marker.
         */
        public Waypoint(
                String markerId,
                QuestTarget target,
                ResourceLocation iconTexture,
                int color
        ) {
            this(markerId, target, iconTexture, color, "", false);
        }

        /**
         * Resolves the label component to a string through QuestMarkerText before the main
         * constructor normalizes it.
         */
        public Waypoint(
                String markerId,
                QuestTarget target,
                ResourceLocation iconTexture,
                int color,
                Component label
        ) {
            this(markerId, target, iconTexture, color, QuestMarkerText.fromComponent(label), false);
        }

        /**
         * Trims the marker id, so " gate " becomes "gate", and rejects an id that is blank after
         * trimming. A null id, target or icon throws NullPointerException. The label is normalized
         * for the wire.
         */
        public Waypoint {
            markerId = Objects.requireNonNull(markerId, "markerId").trim();
            if (markerId.isBlank()) {
                throw new IllegalArgumentException("Quest waypoint id must not be blank");
            }
            Objects.requireNonNull(target, "target");
            Objects.requireNonNull(iconTexture, "iconTexture");
            label = QuestMarkerText.normalizeForWire(label);
        }

        /** Creates a waypoint flagged as the quest's objective marker. */
        public static Waypoint objectiveMarker(
                String markerId,
                QuestTarget target,
                ResourceLocation mapIconTexture,
                int mapColor,
                Component mapLabel
        ) {
            // Same as the label constructor but with the objective flag set to true.
            return new Waypoint(markerId, target, mapIconTexture, mapColor,
                    QuestMarkerText.fromComponent(mapLabel), true);
        }
    }

    /** Shows an exact block target as the objective marker. */
    public static void showBlock(
            ServerPlayer player,
            ResourceLocation questId,
            QuestTarget target,
            ResourceLocation iconTexture,
            int color,
            String label,
            String interactionPrompt
    ) {
        // String overload that marks the target as an exact block and as the objective marker.
        showSingle(player, questId, target, true, iconTexture, color, label, interactionPrompt, true);
    }

    /** Publishes a portal block target. */
    public static void showPortalBlock(
            ServerPlayer player, ResourceLocation questId, QuestTarget target,
            ResourceLocation iconTexture, int color, String label, String interactionPrompt
    ) {
        // The portal is sent as an exact block but not as the objective marker, with PORTAL kind
        // and presentation at the block centre.
        publish(player, questId, List.of(payloadTarget(PRIMARY_MARKER_ID, target, true,
                iconTexture, color, label, interactionPrompt, false,
                QuestGuidancePayload.BlockKind.PORTAL)));
    }

    /**
     * Resolves the label and prompt components to strings, then publishes the same exact objective
     * marker as the String overload.
     */
    public static void showBlock(
            ServerPlayer player,
            ResourceLocation questId,
            QuestTarget target,
            ResourceLocation iconTexture,
            int color,
            Component label,
            Component interactionPrompt
    ) {
        showSingle(
                player,
                questId,
                target,
                true,
                iconTexture,
                color,
                QuestMarkerText.fromComponent(label),
                QuestMarkerText.fromComponent(interactionPrompt),
                true
        );
    }

    /** Publishes a non-exact route waypoint. */
    public static void showRouteWaypoint(
            ServerPlayer player,
            ResourceLocation questId,
            QuestTarget target,
            ResourceLocation iconTexture,
            int color,
            String label
    ) {
        // Route waypoints are never exact blocks, have an empty interaction prompt and use ROUTE
        // kind.
        publish(player, questId, List.of(payloadTarget(
                PRIMARY_MARKER_ID,
                target,
                false,
                iconTexture,
                color,
                label,
                "",
                false,
                QuestGuidancePayload.BlockKind.ROUTE
        )));
    }

    /** Publishes a portal target drawn at the endpoint's presentation position. */
    public static void showPortalBlock(
            ServerPlayer player, ResourceLocation questId, QuestPortalEndpoint endpoint,
            ResourceLocation iconTexture, int color, String label, String interactionPrompt
    ) {
        // Block coordinates come from the endpoint's target, while the drawn position comes from
        // the endpoint's presentation coordinates instead of the +0.5 block centre.
        QuestTarget target = endpoint.target();
        publish(player, questId, List.of(payloadTarget(PRIMARY_MARKER_ID, target, true,
                iconTexture, color, label, interactionPrompt, false,
                QuestGuidancePayload.BlockKind.PORTAL,
                endpoint.presentationX(), endpoint.presentationY(), endpoint.presentationZ())));
    }

    /**
     * Resolves the label and reuses the String overload.
     */
    public static void showRouteWaypoint(
            ServerPlayer player,
            ResourceLocation questId,
            QuestTarget target,
            ResourceLocation iconTexture,
            int color,
            Component label
    ) {
        showRouteWaypoint(player, questId, target, iconTexture, color,
                QuestMarkerText.fromComponent(label));
    }

    /**
     * Refines the authored point only when the expected block is already loaded and nearby.
     * Otherwise the authored point is shown without an interaction prompt.
     */
    public static void showExpectedBlock(
            ServerPlayer player,
            ResourceLocation questId,
            QuestTarget authoredTarget,
            ResourceLocation expectedBlock,
            int horizontalRadius,
            int verticalRadius,
            ResourceLocation mapIconTexture,
            int mapColor,
            String label,
            String interactionPrompt
    ) {
        // Negative radii are clamped to 0, so the search box always contains at least the authored
        // block. A radius of 0 checks only that block.
        BlockPos exact = findExpectedBlock(
                player,
                authoredTarget,
                expectedBlock,
                Math.max(0, horizontalRadius),
                Math.max(0, verticalRadius)
        );
        // A found block keeps the authored dimension but takes the exact coordinates. The exact
        // flag and the interaction prompt are sent only in that case. Either way the marker is
        // published as the objective marker.
        QuestTarget published = exact == null
                ? authoredTarget
                : new QuestTarget(authoredTarget.dimension(), exact.getX(), exact.getY(), exact.getZ());
        showSingle(
                player,
                questId,
                published,
                exact != null,
                mapIconTexture,
                mapColor,
                label,
                exact == null ? "" : interactionPrompt,
                true
        );
    }

    /**
     * Returns the matching block closest to the authored point, or null. It returns null if the
     * player is in another dimension, is out of range, the centre chunk is unloaded, or nothing
     * matches. The search covers a cube of (2h+1)×(2v+1)×(2h+1) blocks: h=2 and v=1 give 5×3×5 =
     * 75 positions.
     */
    @Nullable
    private static BlockPos findExpectedBlock(
            ServerPlayer player,
            QuestTarget target,
            ResourceLocation expectedBlock,
            int horizontalRadius,
            int verticalRadius
    ) {
        ServerLevel level = player.serverLevel();
        // Compares the level's dimension id with the target's dimension ResourceLocation.
        if (!level.dimension().location().equals(target.dimension())) {
            return null;
        }
        BlockPos center = new BlockPos(target.x(), target.y(), target.z());
        double refinementRange = EXACT_REFINEMENT_DISTANCE + horizontalRadius;
        // Distance is measured to the centre of the authored block and compared in squared form.
        // The loaded-chunk check stops the search from reaching into unloaded terrain.
        if (player.distanceToSqr(center.getCenter()) > refinementRange * refinementRange
                || !level.hasChunkAt(center)) {
            return null;
        }
        BlockPos selected = null;
        double selectedDistance = Double.MAX_VALUE;
        for (BlockPos candidate : BlockPos.betweenClosed(
                center.offset(-horizontalRadius, -verticalRadius, -horizontalRadius),
                center.offset(horizontalRadius, verticalRadius, horizontalRadius)
        )) {
            // The box can span several chunks, so each candidate is checked on its own, and
            // unloaded ones are skipped rather than loaded.
            if (!level.hasChunkAt(candidate)) {
                continue;
            }
            // Matches by the registry id of the block at the candidate, so any block state of that
            // block counts.
            if (!expectedBlock.equals(BuiltInRegistries.BLOCK.getKey(
                    level.getBlockState(candidate).getBlock()))) {
                continue;
            }
            double distance = center.distSqr(candidate);
            // The strict less-than keeps the first visited candidate when two are equally close.
            if (distance < selectedDistance) {
                // betweenClosed reuses one mutable position while it iterates, so the selected
                // position must be copied or it would keep moving with the loop.
                selected = candidate.immutable();
                selectedDistance = distance;
            }
        }
        return selected;
    }

    /** Publishes all waypoints together; marker ids must be unique. */
    public static void showWaypoints(
            ServerPlayer player,
            ResourceLocation questId,
            List<Waypoint> waypoints
    ) {
        // LinkedHashMap keeps the caller's order, and put returns the previous entry so a repeated
        // id can be detected.
        LinkedHashMap<String, QuestGuidancePayload.BlockTarget> unique = new LinkedHashMap<>();
        // Iterates a List.copyOf snapshot, which throws on a null list or a null element.
        // Waypoints are always sent as non-exact with an empty prompt.
        for (Waypoint waypoint : List.copyOf(waypoints)) {
            QuestGuidancePayload.BlockTarget previous = unique.put(
                    waypoint.markerId(),
                    payloadTarget(
                            waypoint.markerId(),
                            waypoint.target(),
                            false,
                            waypoint.iconTexture(),
                            waypoint.color(),
                            waypoint.label(),
                            "",
                            waypoint.objectiveMarker()
                    )
            );
            // A duplicate id throws before publish is called, so nothing from this call is sent.
            if (previous != null) {
                throw new IllegalArgumentException("Duplicate quest waypoint id: " + waypoint.markerId());
            }
        }
        // An empty waypoint list reaches publish as an empty list, which clears the quest's
        // intent.
        publish(player, questId, List.copyOf(unique.values()));
    }

    /**
     * Delegates with the objective flag set to false.
     */
    private static void showSingle(
            ServerPlayer player,
            ResourceLocation questId,
            QuestTarget target,
            boolean exactBlock,
            ResourceLocation iconTexture,
            int color,
            String label,
            String interactionPrompt
    ) {
        showSingle(player, questId, target, exactBlock, iconTexture, color, label, interactionPrompt, false);
    }

    private static void showSingle(
            ServerPlayer player,
            ResourceLocation questId,
            QuestTarget target,
            boolean exactBlock,
            ResourceLocation iconTexture,
            int color,
            String label,
            String interactionPrompt,
            boolean objectiveMarker
    ) {
        publish(player, questId, List.of(payloadTarget(
                PRIMARY_MARKER_ID,
                target,
                exactBlock,
                iconTexture,
                color,
                label,
                interactionPrompt,
                objectiveMarker
        )));
    }

    /**
     * Defaults the marker kind to PHYSICAL.
     */
    private static QuestGuidancePayload.BlockTarget payloadTarget(
            String markerId,
            QuestTarget target,
            boolean exactBlock,
            ResourceLocation iconTexture,
            int color,
            String label,
            String interactionPrompt,
            boolean objectiveMarker
    ) {
        return payloadTarget(markerId, target, exactBlock, iconTexture, color, label,
                interactionPrompt, objectiveMarker, QuestGuidancePayload.BlockKind.PHYSICAL);
    }

    private static QuestGuidancePayload.BlockTarget payloadTarget(
            String markerId, QuestTarget target, boolean exactBlock, ResourceLocation iconTexture,
            int color, String label, String interactionPrompt, boolean objectiveMarker,
            QuestGuidancePayload.BlockKind kind
    ) {
        // Presentation defaults to the block centre, so a target at (10, 64, -3) is drawn at
        // (10.5, 64.5, -2.5).
        return payloadTarget(markerId, target, exactBlock, iconTexture, color, label,
                interactionPrompt, objectiveMarker, kind,
                target.x() + 0.5D, target.y() + 0.5D, target.z() + 0.5D);
    }

    private static QuestGuidancePayload.BlockTarget payloadTarget(
            String markerId, QuestTarget target, boolean exactBlock, ResourceLocation iconTexture,
            int color, String label, String interactionPrompt, boolean objectiveMarker,
            QuestGuidancePayload.BlockKind kind, double presentationX, double presentationY,
            double presentationZ
    ) {
        // The dimension and icon are sent as strings. The last five fields are always an empty
        // string, false, false and 0.
        return new QuestGuidancePayload.BlockTarget(
                markerId,
                kind,
                target.dimension().toString(),
                target.x(),
                target.y(),
                target.z(),
                presentationX,
                presentationY,
                presentationZ,
                exactBlock,
                objectiveMarker,
                iconTexture.toString(),
                color,
                label,
                interactionPrompt,
                "",
                false,
                false,
                0
        );
    }

    private static void publish(
            ServerPlayer player,
            ResourceLocation questId,
            List<QuestGuidancePayload.BlockTarget> targets
    ) {
        // Forwards only when the quest is the player's tracked quest, its status is ACTIVE and at
        // least one target exists. Otherwise only this quest's block intent is cleared.
        if (!questId.equals(QuestProgress.trackedQuestId(player))
                || QuestProgress.status(player, questId) != QuestStatus.ACTIVE
                || targets.isEmpty()) {
            clear(player, questId);
            return;
        }
        QuestGuidanceService.publishBlockIntent(player, questId, targets);
    }

    /**
     * Clears the player's block intent without naming a quest.
     */
    public static void clear(ServerPlayer player) { QuestGuidanceService.clearBlockIntent(player); }
    public static void clear(ServerPlayer player, ResourceLocation questId) {
        QuestGuidanceService.clearBlockIntent(player, questId);
    }
    /**
     * Re-checks the player's tracked quest through QuestGuidanceService.
     */
    static void reconcileOwner(ServerPlayer player) { QuestGuidanceService.reconcileTrackedQuest(player); }
    /**
     * Drops guidance kept for the given player id.
     */
    static void forget(UUID playerId) { QuestGuidanceService.forget(playerId); }
    /**
     * Resets all guidance state held by QuestGuidanceService.
     */
    static void reset() { QuestGuidanceService.reset(); }
}
