/*
 * Every 100 server ticks, keeps the foreman NPC role at the scout-room home in the overworld. When
 * the mine is physical and its anchor pair is known, it first tries to move the foreman from the
 * old spot near the surface anchor. If that move is not reported, or does not apply, it falls back
 * to ensuring the role at the new home.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.npc.NpcService;
import com.elneren.megacore.npc.NpcWorkplace;
import com.elneren.megastart.api.StarterShelterApi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Keeps the mine foreman NPC at the scout room home. */
public final class MineNpcService {
    private static final int RETRY_INTERVAL_TICKS = 100;

    private MineNpcService() {
    }

    public static void tick(MinecraftServer server) {
        // floorMod stays non-negative, so the work runs only on ticks that are exact multiples of
        // 100.
        if (Math.floorMod(server.getTickCount(), RETRY_INTERVAL_TICKS) != 0) {
            return;
        }
        ServerLevel overworld = server.overworld();
        BlockPos newHome = MineScoutRoomService.npcHome(overworld);
        // With no scout-room home yet, nothing is done until a later retry.
        if (newHome == null) {
            return;
        }
        // Once a home exists, a missing ready shelter throws NoSuchElementException instead of
        // being skipped.
        StarterShelterApi.Shelter shelter = StarterShelterApi.readyShelter(overworld)
                .orElseThrow();
        NpcWorkplace workplace = shelter.workplace("scout");
        MineWorldData data = MineWorldData.get(overworld);
        // With a physical mine, move the foreman from its old spot beside the mine
        // entrance to the new home before falling back to a plain ensure.
        MineAuthoredLocationProjection.AnchorPair canonical =
                MineAuthoredLocationProjection.currentOldIron(server).orElse(null);
        if (MineGeometry.isPhysicalMine(data, overworld) && canonical != null) {
            BlockPos surface = canonical.surface();
            Direction forward = MineGeometry.forward(surface, canonical.interior());
            // Old home offset from the surface anchor: -4 right, 0 up, -2 ahead.
            BlockPos oldHome = MineGeometry.at(
                    surface, forward, -4, 0, -2);
            // A successful relocation already places the role, so the ensure below is skipped.
            if (NpcService.relocateRole(
                    overworld, MineForemanNpcRole.ID, oldHome, newHome, workplace)) {
                return;
            }
        }
        NpcService.ensureRole(overworld, MineForemanNpcRole.ID, newHome, workplace);
    }
}
