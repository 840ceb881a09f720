/*
 * Overrides both overloads of the storm's biome test so that AzhariqStorm.biome alone decides
 * which biomes count. Each hook sets a return value at HEAD, which skips the original checks
 * entirely.
 */
package com.elneren.megabossesrise.mixin;

import com.BreadRes.DesertStorms.logic.SandstormUtils;
import com.elneren.megabossesrise.AzhariqStorm;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SandstormUtils.class, remap = false)
abstract class DesertStormBiomeMixin {
    @Inject(method = "isSandstormBiome(Lnet/minecraft/core/Holder;)Z",
        at = @At("HEAD"), cancellable = true)
    private static void megabossesrise$holder(Holder<Biome> biome,
        CallbackInfoReturnable<Boolean> cir) {
        // A null holder, or one with no registry key, yields false; otherwise the key's location
        // goes through the same check as the ResourceLocation overload.
        cir.setReturnValue(biome != null && biome.unwrapKey()
            .map(key -> AzhariqStorm.biome(key.location()))
            .orElse(false));
    }

    @Inject(method = "isSandstormBiome(Lnet/minecraft/resources/ResourceLocation;)Z",
        at = @At("HEAD"), cancellable = true)
    private static void megabossesrise$key(ResourceLocation biome,
        CallbackInfoReturnable<Boolean> cir) {
        // The location is passed through unchanged, including null, so null handling rests with
        // AzhariqStorm.biome.
        cir.setReturnValue(AzhariqStorm.biome(biome));
    }
}
