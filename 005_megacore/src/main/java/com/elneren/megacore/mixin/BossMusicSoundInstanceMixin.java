/*
 * Changes how sounds listed in BossMusicTracks play. Their category is reported as MASTER instead
 * of their own, and their volume is the normal volume times BossMusicConfig.volume(). All other
 * sounds pass through unchanged.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.boss.BossMusicConfig;
import com.elneren.megacore.boss.BossMusicTracks;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractSoundInstance.class)
public abstract class BossMusicSoundInstanceMixin {
    @Shadow @Final protected ResourceLocation location;

    @Inject(method = "getSource", at = @At("RETURN"), cancellable = true)
    private void megacore$bossMusicSource(CallbackInfoReturnable<SoundSource> cir) {
        if (BossMusicTracks.contains(location)) {
            // Reporting MASTER places these tracks under the master category instead of the one
            // they were declared with.
            cir.setReturnValue(SoundSource.MASTER);
        }
    }

    @Inject(method = "getVolume", at = @At("RETURN"), cancellable = true)
    private void megacore$bossMusicVolume(CallbackInfoReturnable<Float> cir) {
        if (BossMusicTracks.contains(location)) {
            // Applied to the value vanilla computed. Example: a base of 0.8 and a configured 0.5
            // give 0.4.
            cir.setReturnValue(cir.getReturnValueF() * BossMusicConfig.volume());
        }
    }
}
