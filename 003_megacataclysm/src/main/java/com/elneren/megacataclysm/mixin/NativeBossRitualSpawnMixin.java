/*
 * Wraps spawnMyBoss on both listed Cataclysm block entities so the boss spawn runs inside a
 * DungeonPopulationPolicy ritual scope for the given level. The original result is returned
 * unchanged, and try-with-resources closes the scope after the spawn, even when the spawn throws.
 */
package com.elneren.megacataclysm.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elneren.megacore.world.DungeonPopulationPolicy;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = {
        "com.github.L_Ender.cataclysm.blockentities.AltarOfVoid_Block_Entity",
        "com.github.L_Ender.cataclysm.blockentities.Boss_Respawn_Spawner_Block_Entity"
}, remap = false)
public abstract class NativeBossRitualSpawnMixin {
    @WrapMethod(method = "spawnMyBoss")
    private boolean megacataclysm$ritual(
            ServerLevel serverLevel,
            BlockPos bossSpawnPos,
            Operation<Boolean> original) {
        try (DungeonPopulationPolicy.Scope ignored = DungeonPopulationPolicy.ritual(serverLevel)) {
            return original.call(serverLevel, bossSpawnPos);
        }
    }
}
