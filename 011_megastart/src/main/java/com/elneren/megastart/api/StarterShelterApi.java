/*
 * Gives other code the starter shelter only once SurvivorShelterAccess reports a ready anchor,
 * paired with the current layout version. Shelter then turns anchor-relative offsets, named points
 * and workplaces into world positions through SurfaceManorLayout.
 */
package com.elneren.megastart.api;

import com.elneren.megacore.npc.NpcWorkplace;
import com.elneren.megastart.shelter.SurfaceManorLayout;
import com.elneren.megastart.shelter.SurvivorShelterAccess;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Public access to the ready starter shelter. */
public final class StarterShelterApi {
    private StarterShelterApi() {}

    public static Optional<Shelter> readyShelter(ServerLevel level) {
        return SurvivorShelterAccess.readyAnchor(level)
                .map(anchor -> new Shelter(anchor, SurvivorShelterAccess.layoutVersion()));
    }

    public record Shelter(BlockPos anchor, int layoutVersion) {
        public Shelter { anchor = anchor.immutable(); }

        /**
         * A plain offset from the anchor: an anchor at (100, 64, 200) with (2, 1, -3) gives (102,
         * 65, 197).
         */
        public BlockPos local(int x, int y, int z) { return anchor.offset(x, y, z); }

        public NpcWorkplace workplace(String name) {
            return SurfaceManorLayout.workplace(anchor, name);
        }

        public BlockPos point(String name) {
            return SurfaceManorLayout.point(anchor, name);
        }
    }
}
