/*
 * Attaches an optional diagnostics probe to an OpenAL sound channel and feeds it the channel's
 * lifecycle. megacore$observeBossMusic creates the probe and reports the channel's source id as
 * started. After that, each stream update reports a tick and each buffer cleanup reports how many
 * buffers were processed. Destroy reports a finish and drops the probe. Channels that were never
 * observed keep a null probe, and every hook skips them.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.BossMusicChannelAccess;
import com.elneren.megacore.client.BossMusicChannelDiagnostics;
import com.mojang.blaze3d.audio.Channel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Channel.class)
public abstract class BossMusicChannelMixin implements BossMusicChannelAccess {
    /**
     * OpenAL source handle of this channel, passed to the probe on start, on each tick and on
     * finish.
     */
    @Shadow @Final private int source;
    @Unique private BossMusicChannelDiagnostics megacore$bossMusicProbe;

    @Override
    public void megacore$observeBossMusic(String event, String asset) {
        megacore$bossMusicProbe = new BossMusicChannelDiagnostics(event, asset);
        megacore$bossMusicProbe.started(source);
    }

    @Inject(method = "updateStream", at = @At("TAIL"))
    private void megacore$sampleBossMusic(CallbackInfo ci) {
        if (megacore$bossMusicProbe != null) megacore$bossMusicProbe.tick(source);
    }

    @Inject(method = "removeProcessedBuffers", at = @At("RETURN"))
    private void megacore$countBossMusicBuffers(CallbackInfoReturnable<Integer> cir) {
        // The value is the number of buffers that removeProcessedBuffers returns.
        if (megacore$bossMusicProbe != null) megacore$bossMusicProbe.processed(cir.getReturnValueI());
    }

    @Inject(method = "destroy", at = @At("HEAD"))
    private void megacore$releaseBossMusic(CallbackInfo ci) {
        if (megacore$bossMusicProbe != null) {
            megacore$bossMusicProbe.finish(source);
            // Cleared so no later hook reports to a probe that has already finished.
            megacore$bossMusicProbe = null;
        }
    }
}
