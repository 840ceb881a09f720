/*
 * Immutable value pairing a portal block id and its block target with a role and a world-space
 * presentation point. Every constructor path goes through the compact constructor, which rejects
 * null parts and NaN or infinite coordinates.
 */
package com.elneren.megacore.quest;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** A quest portal block, its target and the center at which it is presented. */
public record QuestPortalEndpoint(
        PortalEndpointRole role,
        ResourceLocation portalBlock,
        QuestTarget target,
        double presentationX,
        double presentationY,
        double presentationZ) {
    /**
     * Sets the presentation point to the center of the target block. For example, a target of (10,
     * 64, -3) gives (10.5, 64.5, -2.5).
     */
    public QuestPortalEndpoint(PortalEndpointRole role, ResourceLocation portalBlock, QuestTarget target) {
        this(role, portalBlock, target,
                target.x() + 0.5D, target.y() + 0.5D, target.z() + 0.5D);
    }

    public QuestPortalEndpoint {
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(portalBlock, "portalBlock");
        Objects.requireNonNull(target, "target");
        if (!Double.isFinite(presentationX)
                || !Double.isFinite(presentationY)
                || !Double.isFinite(presentationZ)) {
            throw new IllegalArgumentException("Portal presentation center must be finite");
        }
    }
}
