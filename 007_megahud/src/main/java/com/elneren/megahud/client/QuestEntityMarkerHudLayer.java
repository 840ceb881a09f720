/*
 * Draws a diamond above each loaded entity that the client's quest guidance marks as a target.
 * This happens only while guidance is in entity mode, the HUD is shown and no screen is open.
 * Candidates come from the render list, de-duplicated by UUID. A candidate is skipped if an
 * objective block marker lies within 8 blocks or if it fails the visibility check. Otherwise it is
 * projected into camera space and drawn at that point, or pinned to the screen edge. Each path
 * reports its decisions through diagnose, which logs only when the text changes.
 */
package com.elneren.megahud.client;

import com.elneren.megacore.client.ClientQuestGuidanceState;
import com.elneren.megacore.client.QuestEntityMarkerPosition;
import com.elneren.megacore.client.QuestTargetMarkerRenderer;
import com.elneren.megacore.client.QuestTargetMarkerVisibility;
import com.elneren.megacore.client.QuestWaypointScreenProjection;
import com.elneren.megacore.network.QuestGuidancePayload;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

public final class QuestEntityMarkerHudLayer {
    private static final int EDGE_MARGIN_X = 42;
    private static final int EDGE_MARGIN_Y = 38;
    /**
     * 64 is 8 squared, so objective block markers within 8 blocks of a target suppress its
     * diamond.
     */
    private static final double AUTHORED_MARKER_DEDUPLICATION_RADIUS_SQUARED = 64.0;
    /**
     * Last logged diagnostic; it is emptied whenever the player or level is missing.
     */
    private static String lastDiagnostic = "";

    private QuestEntityMarkerHudLayer() {}

    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            lastDiagnostic = "";
            return;
        }
        if (ClientQuestGuidanceState.mode() != QuestGuidancePayload.Mode.ENTITY) {
            // Logs the mode only if something was logged before, so a client that never drew in
            // entity mode stays silent.
            if (!lastDiagnostic.isEmpty()) diagnose("mode=" + ClientQuestGuidanceState.mode());
            return;
        }
        if (minecraft.options.hideGui || minecraft.screen != null) {
            diagnose(minecraft.options.hideGui ? "HUD_HIDDEN" : "SCREEN_OPEN");
            return;
        }

        // Keyed by UUID, keeping the first entity seen in render order, so no entity is drawn
        // twice.
        Map<UUID, Entity> targets = new LinkedHashMap<>();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (ClientQuestGuidanceState.isTarget(entity)) addEligible(targets, minecraft, entity);
        }
        if (targets.isEmpty()) {
            StringBuilder missing = new StringBuilder("NO_RENDER_TARGET ");
            // With nothing drawable, each expected target is explained as "id:uuid=REASON;". The
            // checks run in order: not loaded, id resolves to another UUID, dead, removed,
            // otherwise not in the render list.
            for (QuestGuidancePayload.EntityTarget expected : ClientQuestGuidanceState.snapshot().entityTargets()) {
                Entity actual = minecraft.level.getEntity(expected.entityId());
                missing.append(expected.entityId()).append(':').append(expected.entityUuid())
                        .append('=').append(actual == null ? "NOT_LOADED"
                                : !actual.getUUID().equals(expected.entityUuid()) ? "UUID_MISMATCH:" + actual.getUUID()
                                : !actual.isAlive() ? "DEAD" : actual.isRemoved() ? "REMOVED" : "NOT_IN_RENDER_LIST")
                        .append(';');
            }
            diagnose(missing.toString());
            return;
        }

        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        StringBuilder decisions = new StringBuilder();
        for (Entity target : targets.values()) {
            decisions.append(target.getId()).append(':').append(target.getUUID()).append('=');
            // Skip targets already covered by a nearby authored objective marker.
            if (hasNearbyAuthoredObjectiveMarker(target)) {
                decisions.append("AUTHORED_MARKER;");
                continue;
            }
            Vec3 anchor = QuestEntityMarkerPosition.above(
                    target, minecraft.player.getEyePosition(), partialTick);
            // Compares the player's position, not the camera's, with the marker anchor.
            if (!QuestTargetMarkerVisibility.isVisible(minecraft.player.getX(),
                    minecraft.player.getY(), minecraft.player.getZ(), anchor.x, anchor.y, anchor.z)) {
                decisions.append("OUTSIDE_64_BLOCKS;");
                continue;
            }
            QuestWaypointScreenProjection.PrecisePlacement placement = projectToScreen(
                    minecraft, anchor, graphics.guiWidth(), graphics.guiHeight());
            if (placement != null) {
                QuestTargetMarkerRenderer.render(graphics, placement.x(), placement.y(),
                        QuestTargetMarkerRenderer.Style.ORDINARY);
                decisions.append(placement.edge() ? "DRAWN_AT_EDGE;" : "DRAWN_ABOVE_TARGET;");
            } else {
                decisions.append("PROJECTION_REJECTED;");
            }
        }
        diagnose(decisions.toString());
    }

    /**
     * Prefixes the decision with the quest id and logs it only when the combined string differs
     * from the last one. Identical decisions every frame therefore log once.
     */
    private static void diagnose(String decision) {
        String current = ClientQuestGuidanceState.questId() + " " + decision;
        if (current.equals(lastDiagnostic)) return;
        lastDiagnostic = current;
        LoggerFactory.getLogger(QuestEntityMarkerHudLayer.class)
                .info("Quest entity diamond: {}", current);
    }

    /**
     * Skips the local player, entities in another level, and dead or removed entities.
     */
    private static void addEligible(Map<UUID, Entity> targets, Minecraft minecraft, Entity entity) {
        if (entity == null || entity == minecraft.player || entity.level() != minecraft.level
                || !entity.isAlive() || entity.isRemoved()) return;
        targets.putIfAbsent(entity.getUUID(), entity);
    }

    /**
     * Measures from each objective marker's block center (+0.5 per axis) to the target. A marker
     * block at (10, 64, 10) and a target at (14.5, 64, 10.5) give dx = -4, dy = 0.5, dz = 0. That
     * is 16.25 ≤ 64, so the target is skipped. Non-objective markers never suppress.
     */
    private static boolean hasNearbyAuthoredObjectiveMarker(Entity target) {
        for (QuestGuidancePayload.BlockTarget marker : ClientQuestGuidanceState.visibleBlockTargets()) {
            if (!marker.objectiveMarker()) continue;
            double dx = marker.x() + 0.5 - target.getX();
            double dy = marker.y() + 0.5 - target.getY();
            double dz = marker.z() + 0.5 - target.getZ();
            if (dx * dx + dy * dy + dz * dz
                    <= AUTHORED_MARKER_DEDUPLICATION_RADIUS_SQUARED) return true;
        }
        return false;
    }

    /**
     * Expresses the anchor in camera axes: x to the right (negated left), y up, z along the look
     * vector. An anchor within 0.1 blocks of the camera (squared length below 0.01) returns null;
     * render logs any null placement as rejected.
     */
    private static QuestWaypointScreenProjection.PrecisePlacement projectToScreen(
            Minecraft minecraft, Vec3 anchor, int screenWidth, int screenHeight) {
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 relative = anchor.subtract(camera.getPosition());
        if (relative.lengthSqr() < 0.01) return null;
        Vector3f look = camera.getLookVector();
        Vector3f up = camera.getUpVector();
        Vector3f left = camera.getLeftVector();
        return QuestWaypointScreenProjection.projectPrecise(
                -dot(relative, left), dot(relative, up), dot(relative, look),
                minecraft.options.fov().get(), screenWidth, screenHeight,
                EDGE_MARGIN_X, EDGE_MARGIN_Y);
    }

    private static double dot(Vec3 vector, Vector3f axis) {
        return vector.x * axis.x() + vector.y * axis.y() + vector.z * axis.z();
    }
}
