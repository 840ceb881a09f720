/*
 * Reads the static BossMusic flag and BossMusicVolume value of the mod's client config; Mixin
 * replaces both bodies, so the AssertionError appears only when the mixin was not applied.
 */
package com.elneren.megacataclysm.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "com.github.L_Ender.cataclysm.config.CMClientConfig", remap = false)
public interface CataclysmBossMusicConfigAccess {
    @Accessor("BossMusic")
    static boolean megacataclysm$musicEnabled() {
        throw new AssertionError("Mixin not applied");
    }

    @Accessor("BossMusicVolume")
    static int megacataclysm$musicDivisor() {
        throw new AssertionError("Mixin not applied");
    }
}
