/*
 * After each server AI step of a Wither, starts the "wither-awakened" encounter phase once the
 * spawn invulnerability has run out and the boss bar has at least one viewer. It then binds the
 * boss bar to BossEncounterPhases on every step, whether or not the phase began.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.boss.BossEncounterPhases;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.entity.boss.wither.WitherBoss;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WitherBoss.class)
abstract class WitherEncounterMixin {
    /**
     * Shadowed so its player list can be read and the bar handed to bind.
     */
    @Shadow @Final private ServerBossEvent bossEvent;

    @Inject(method = "customServerAiStep", at = @At("RETURN"))
    private void megacore$encounter(CallbackInfo ci) {
        WitherBoss boss = (WitherBoss) (Object) this;
        // begin is reached on every step while both conditions hold, not only the first.
        if (boss.getInvulnerableTicks() == 0 && !bossEvent.getPlayers().isEmpty()) {
            BossEncounterPhases.begin(boss, "wither-awakened");
        }
        BossEncounterPhases.bind(boss, bossEvent);
    }
}
