/*
 * Computes the world point where a quest marker floats above an entity.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.skills.SkillTargeting;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

public final class QuestEntityMarkerPosition {
    private QuestEntityMarkerPosition() {
    }

    /**
     * Places the marker above the target, or above its pickable part nearest
     * to the observer when the entity is made of parts.
     */
    public static Vec3 above(Entity target, Vec3 observer, float partialTick) {
        Entity anchor = target;
        // Parts that are removed, not pickable or null are skipped. The closest part is chosen by
        // squared distance from the observer to the nearest point of its box; the earlier part
        // wins a tie. If no part qualifies, the entity itself stays the anchor.
        if (target.getParts() != null) {
            double nearest = Double.POSITIVE_INFINITY;
            for (PartEntity<?> part : target.getParts()) {
                if (part == null || part.isRemoved() || !part.isPickable()) {
                    continue;
                }
                double distance = SkillTargeting.nearest(part.getBoundingBox(), observer).distanceToSqr(observer);
                if (distance < nearest) {
                    nearest = distance;
                    anchor = part;
                }
            }
        }
        // Uses the interpolated position plus the anchor's own box height plus 0.35 blocks.
        return anchor.getPosition(partialTick).add(0.0, anchor.getBbHeight() + 0.35, 0.0);
    }
}
