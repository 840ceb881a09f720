/*
 * Registers a Soul Quarry production policy that refuses the "coal" and "iron" modes and allows
 * every other mode. The position and level are ignored, so the refusal holds everywhere. allows
 * asks the shared gate rather than this lambda, so its answer reflects however the gate combines
 * registered policies.
 */
package com.elneren.megamining.mine;

import com.elneren.megacompanions.api.SoulQuarryProductionGate;
import com.elneren.megamining.MegaMining;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public final class CompanionMiningPolicy {
    private static final ResourceLocation POLICY_ID = ResourceLocation.fromNamespaceAndPath(
            "megamining", "authored_mine_progress"
    );

    private CompanionMiningPolicy() {
    }

    public static void register() {
        // The switch matches mode keys exactly and case-sensitively, so "Coal" would fall into the
        // default case and be allowed.
        SoulQuarryProductionGate.register(POLICY_ID, (level, quarryPosition, modeKey) -> switch (modeKey) {
            // Coal and iron are reserved for the finite authored veins; every other mode stays allowed.
            case "coal", "iron" -> false;
            default -> true;
        });
        MegaMining.LOGGER.info("Soul Quarry policy active: coal/iron are permanently reserved for finite authored veins");
    }

    public static boolean allows(ServerLevel level, BlockPos quarryPosition, String modeKey) {
        return SoulQuarryProductionGate.allows(level, quarryPosition, modeKey);
    }
}
