/*
 * Exposes the target block entity's spawnMyBoss(ServerLevel, BlockPos) as a callable method; remap
 * is off because the target belongs to the mod, not the game.
 */
package com.elneren.megacataclysm.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(targets = "com.github.L_Ender.cataclysm.blockentities.AltarOfVoid_Block_Entity", remap = false)
public interface AltarOfVoidBlockEntityInvoker {
    @Invoker("spawnMyBoss")
    boolean megacataclysm$invokeSpawnMyBoss(ServerLevel level, BlockPos position);
}
