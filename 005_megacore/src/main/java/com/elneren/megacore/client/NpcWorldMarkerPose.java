/*
 * Finds where an NPC's overhead marker sits each frame. The Minecraft overload looks up the entity
 * by the snapshot's numeric id and samples its previous and current position, body height and
 * anchor adjustment into a LiveSample. The pure overload checks that sample against the snapshot's
 * id, UUID and role, then either interpolates it or returns the snapshot position.
 * Frame.liveEntity records which path was taken. hasMatchingLiveEntity repeats the identity check
 * without sampling, for the visibility filter.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.NpcQuestMarkerPayload;
import com.elneren.megacore.npc.NpcDialogueBodyRegistry;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves where an NPC's overhead marker sits, interpolating the live entity when it matches
 * the snapshot and falling back to the snapshot otherwise.
 */
final class NpcWorldMarkerPose {
    private NpcWorldMarkerPose() {
    }

    static Frame resolve(
            Minecraft minecraft,
            NpcQuestMarkerPayload.Entry snapshot,
            float partialTick) {
        if (minecraft.level == null) {
            return snapshot(snapshot);
        }
        // A missing, removed or dead entity falls back to the snapshot position rather than
        // producing no frame.
        Entity entity = minecraft.level.getEntity(snapshot.entityId());
        if (entity == null || entity.isRemoved() || !entity.isAlive()) {
            return snapshot(snapshot);
        }
        // A null role id means the entity has no marker identity. The null sample that results
        // makes resolve fall back to the snapshot.
        var roleId = NpcDialogueBodyRegistry.markerIdentityRoleId(entity);
        LiveSample live = roleId == null ? null : new LiveSample(
                entity.getId(),
                entity.getUUID(),
                roleId.toString(),
                entity.xo,
                entity.yo,
                entity.zo,
                entity.getX(),
                entity.getY(),
                entity.getZ(),
                entity.getBbHeight(),
                NpcDialogueBodyRegistry.overheadAnchorAdjustment(entity));
        return resolve(snapshot, live, partialTick);
    }

    static boolean hasMatchingLiveEntity(
            Minecraft minecraft,
            NpcQuestMarkerPayload.Entry snapshot) {
        if (minecraft.level == null) {
            return false;
        }
        Entity entity = minecraft.level.getEntity(snapshot.entityId());
        if (entity == null || entity.isRemoved() || !entity.isAlive()) {
            return false;
        }
        var roleId = NpcDialogueBodyRegistry.markerIdentityRoleId(entity);
        // The UUID and the role must both match the snapshot, so a numeric id now held by a
        // different entity or role does not count.
        return roleId != null
                && snapshot.entityUuid().equals(entity.getUUID())
                && snapshot.roleId().equals(roleId.toString());
    }

    static Frame resolve(
            NpcQuestMarkerPayload.Entry snapshot,
            @Nullable LiveSample live,
            float partialTick) {
        if (!matches(snapshot, live)) {
            return snapshot(snapshot);
        }
        // partialTick is clamped to 0..1, so 1.3 is treated as 1.0. Example: previousY 64, y 65,
        // alpha 0.5, bodyHeight 1.8 and adjustment 0.2 give entityTopY 64.5 + 1.8 + 0.2 = 66.5.
        double alpha = Math.max(0D, Math.min(1D, partialTick));
        return new Frame(
                lerp(alpha, live.previousX(), live.x()),
                lerp(alpha, live.previousY(), live.y())
                        + live.bodyHeight()
                        + live.anchorAdjustment(),
                lerp(alpha, live.previousZ(), live.z()),
                true);
    }

    /**
     * A non-finite coordinate, height or adjustment, or a negative height, rejects the sample, so
     * NaN or infinity never reaches the marker position.
     */
    static boolean matches(NpcQuestMarkerPayload.Entry snapshot, @Nullable LiveSample live) {
        return live != null
                && snapshot.entityId() == live.entityId()
                && snapshot.entityUuid().equals(live.entityUuid())
                && snapshot.roleId().equals(live.roleId())
                && finite(live.previousX())
                && finite(live.previousY())
                && finite(live.previousZ())
                && finite(live.x())
                && finite(live.y())
                && finite(live.z())
                && finite(live.bodyHeight())
                && live.bodyHeight() >= 0D
                && finite(live.anchorAdjustment());
    }

    /**
     * Snapshot frames use the top Y sent with the entry as it is, with no body height or
     * adjustment added.
     */
    private static Frame snapshot(NpcQuestMarkerPayload.Entry snapshot) {
        return new Frame(
                snapshot.x(),
                snapshot.entityTopY(),
                snapshot.z(),
                false);
    }

    private static boolean finite(double value) {
        return Double.isFinite(value);
    }

    private static double lerp(double alpha, double previous, double current) {
        return previous + alpha * (current - previous);
    }

    record Frame(double x, double entityTopY, double z, boolean liveEntity) {
    }

    /**
     * The previous fields hold the entity's position from the last tick, and x, y and z hold its
     * current one.
     */
    record LiveSample(
            int entityId,
            UUID entityUuid,
            String roleId,
            double previousX,
            double previousY,
            double previousZ,
            double x,
            double y,
            double z,
            double bodyHeight,
            double anchorAdjustment) {
    }
}
