/*
 * Keeps the Kraken ship structure from running replaceWithDestroyed at any position where
 * ExpeditionBossRewards reports the Kraken seal as protected. At any other position the native
 * method proceeds unchanged.
 */
package com.elneren.megabossesrise.mixin;

import com.elneren.megabossesrise.ExpeditionBossRewards;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.unusual.block_factorys_bosses.structures.KrakenShipStructure")
abstract class KrakenRewardChestMixin {
    @Inject(method = "replaceWithDestroyed", at = @At("HEAD"), cancellable = true,
            remap = false)
    private static void megabossesrise$preserveReward(ServerLevel level, BlockPos position,
                                                      CallbackInfo callback) {
        if (ExpeditionBossRewards.protectsKrakenSeal(level, position)) callback.cancel();
    }
}
