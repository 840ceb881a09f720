/*
 * Reads the current authored-location record for a definition and turns its entrance anchor into a
 * quest target, or reports whether a record for it is still unfinished.
 */
package com.elneren.megabic.quest;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.quest.QuestTarget;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

final class BicExteriorLocations {
    private BicExteriorLocations() {}

    /**
     * Returns null, not an empty Optional, when no current record exists, so callers must check
     * for null.
     */
    static QuestTarget entrance(ServerLevel level, ResourceLocation definitionId) {
        return AuthoredLocationAuthority.current(level.getServer(), definitionId)
                .map(record -> {
                    BlockPos position = record.requireAnchor(LocationAnchorRole.ENTRANCE);
                    return new QuestTarget(
                            record.dimension(),
                            position.getX(),
                            position.getY(),
                            position.getZ());
                })
                .orElse(null);
    }

    static boolean preparing(ServerLevel level, ResourceLocation definitionId) {
        return AuthoredLocationAuthority.unfinished(level.getServer(), definitionId).isPresent();
    }
}
