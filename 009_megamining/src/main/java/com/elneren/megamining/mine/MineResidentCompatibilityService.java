/*
 * On each server tick, this reapplies the binding configuration to every living managed mob whose
 * archetype body is configured, then enforces player-only aggression through the faction policy.
 */
package com.elneren.megamining.mine;

import com.google.common.collect.ImmutableList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class MineResidentCompatibilityService {
    private MineResidentCompatibilityService() {}

    public static void tick(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : ImmutableList.copyOf(level.getAllEntities())) {
                if (!(entity instanceof Mob mob) || !mob.isAlive() || !MineResidentBinding.isManaged(mob)) continue;
                MineResidentArchetype archetype = MineResidentBinding.archetype(mob);
                if (archetype == null || !ExternalMineResidentCatalog.isConfiguredBody(archetype, mob)) continue;
                BlockPos home = MineResidentBinding.home(mob);
                // The mob's own terminal id and home are passed back in. A mob with no stored home
                // gets its current block position, which is then kept on later ticks.
                MineResidentBinding.configure(mob, archetype,
                        MineResidentBinding.terminalId(mob),
                        home == null ? mob.blockPosition() : home);
                MineResidentFactionPolicy.enforcePlayerOnlyAggression(mob);
            }
        }
    }
}
