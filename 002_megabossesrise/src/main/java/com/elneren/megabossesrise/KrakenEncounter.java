/*
 * Read access to a kraken fight's state: ship position and facing, boss phase, hidden flag, loaded
 * tentacle entities and the keys of destroyed tentacles.
 */
package com.elneren.megabossesrise;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;

public interface KrakenEncounter {
    BlockPos getShipPosition();
    Direction getShipFacing();
    int getBossPhase();
    boolean isHidden();
    List<? extends LivingEntity> getLoadedTentacles();
    /** Keys of the tentacles that have been destroyed. */
    Set<String> megabossesrise$destroyedTentacles();
}
