/*
 * Exposes the shelter's anchor once worldgen has marked it ready for the current layout version.
 */
package com.elneren.megastart.shelter;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** Public view of the Survivor Shelter's ready state. */
public final class SurvivorShelterAccess {
    private SurvivorShelterAccess() {
    }

    public static int layoutVersion() {
        // readyAnchor compares against the same literal 18, so the two values must change
        // together.
        return 18;
    }

    /**
     * Empty unless this is the Overworld, the saved state is WORLDGEN_READY, the layout version is
     * 18 and an anchor exists; otherwise it returns an immutable copy of the anchor.
     */
    public static Optional<BlockPos> readyAnchor(ServerLevel level) {
        if (!level.dimension().equals(Level.OVERWORLD)) return Optional.empty();
        SurvivorShelterData data = SurvivorShelterData.get(level);
        if (data.state() != SurvivorShelterData.State.WORLDGEN_READY
                || data.layoutVersion() != 18 || data.anchor() == null) {
            return Optional.empty();
        }
        return Optional.of(data.anchor().immutable());
    }
}
