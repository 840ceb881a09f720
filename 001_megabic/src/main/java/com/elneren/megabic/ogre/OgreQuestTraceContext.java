/*
 * Carries the player and world identifiers that OgreQuestTrace attaches to each event and
 * snapshot; unlike the event record, it checks none of its fields for null.
 */
package com.elneren.megabic.ogre;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

record OgreQuestTraceContext(
        UUID playerId,
        String playerName,
        String correlation,
        UUID captainId,
        UUID merchantId,
        ResourceLocation canonicalOutpostId,
        ResourceLocation canonicalOutpostDimension,
        String release,
        String version) {
}
