/*
 * Lets the island storm renderer take over the storm mod's client dust. Before spawnDust runs, the
 * renderer is asked whether it replaces sand visuals and the answer goes to diagnostics. The
 * native dust spawn is cancelled only when the answer is true.
 */
package com.elneren.megabossesrise.mixin;

import com.BreadRes.DesertStorms.client.StormAtmosphereController;
import com.elneren.megabossesrise.client.IslandStormRenderer;
import com.elneren.megabossesrise.client.StormDiagnostics;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = StormAtmosphereController.class, remap = false)
public abstract class DesertStormParticlesMixin {
    @Inject(method = "spawnDust", at = @At("HEAD"), cancellable = true)
    private static void localGrains(ClientLevel level, LocalPlayer player, int phase, float phaseT,
                                    float proximity, float exposure, float visualStrength, CallbackInfo ci) {
        boolean replaced = IslandStormRenderer.replacesSandVisuals();
        // The diagnostic is recorded on every call, whether or not the native dust is then
        // skipped.
        StormDiagnostics.nativeDust(replaced);
        if (replaced) ci.cancel();
    }
}
