package com.elneren.megamining.mine;

import com.elneren.megastart.api.StarterShelterApi;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/** Checks whether a ready starter shelter supports the scout room. */
public final class MineScoutRoomService {
    /**
     * Lowest shelter layout version the scout room accepts.
     */
    public static final int REQUIRED_SHELTER_LAYOUT = 15;

    private MineScoutRoomService() {
    }

    /** True when a ready shelter with a compatible layout exists. */
    public static boolean active(ServerLevel level) {
        return compatibleShelter(level).isPresent();
    }

    /** The scout point of a compatible shelter, or null when there is none. */
    @Nullable
    public static BlockPos npcHome(ServerLevel level) {
        return compatibleShelter(level)
                .map(shelter -> shelter.point("scout"))
                .orElse(null);
    }

    /** Short player-facing reason describing the scout room state. */
    public static Component status(ServerLevel level) {
        // The shelter is looked up again here, separately from compatibleShelter.
        Optional<StarterShelterApi.Shelter> shelter = StarterShelterApi.readyShelter(level);
        if (shelter.isEmpty()) {
            return Component.translatable("message.megamining.scout_room.waiting");
        }
        int layout = shelter.get().layoutVersion();
        // Only versions below 15 get the layout message, with the current version as its argument.
        if (layout < REQUIRED_SHELTER_LAYOUT) {
            return Component.translatable(
                    "message.megamining.scout_room.layout", layout);
        }
        return Component.translatable("message.megamining.scout_room.ready");
    }

    private static Optional<StarterShelterApi.Shelter> compatibleShelter(ServerLevel level) {
        return StarterShelterApi.readyShelter(level)
                .filter(shelter -> shelter.layoutVersion() >= REQUIRED_SHELTER_LAYOUT);
    }
}
