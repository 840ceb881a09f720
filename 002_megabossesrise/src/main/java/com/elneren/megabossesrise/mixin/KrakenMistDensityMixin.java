/*
 * Replaces both 2.5 double constants in the Kraken's displayWaterMistParticles with 8.0. With
 * require and allow of 2, applying the mixin fails unless exactly two such constants match.
 */
package com.elneren.megabossesrise.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(targets = "net.unusual.block_factorys_bosses.entity.boss.kraken.KrakenEntity")
abstract class KrakenMistDensityMixin {
    @ModifyConstant(method = "displayWaterMistParticles",
            constant = @Constant(doubleValue = 2.5),
            require = 2, allow = 2, remap = false)
    private double megabossesrise$mistSpacing(double nativeSpacing) {
        return 8.0D;
    }
}
