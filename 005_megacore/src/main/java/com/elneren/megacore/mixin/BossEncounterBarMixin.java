/*
 * Ties a server boss bar to a living entity, held weakly, and lets that entity control the bar.
 * Once a body is set, adding a player is cancelled unless BossEncounterAudience.mayView allows it.
 * Any setVisible request is replaced by whether the body is in battle, alive and not removed. With
 * no body set, or once the body has been collected, both hooks leave the vanilla behaviour as it
 * is.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.boss.BossEncounterAudience;
import com.elneren.megacore.boss.BossEncounterPhases;
import com.elneren.megacore.boss.EncounterBossBar;

import java.lang.ref.WeakReference;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerBossEvent.class)
abstract class BossEncounterBarMixin implements EncounterBossBar {
    /**
     * Weak so the bar does not keep the entity in memory; null until a body is first set.
     */
    @Unique private WeakReference<LivingEntity> megacore$encounter;

    @Override
    public void megacore$encounterBody(LivingEntity body) {
        megacore$encounter = new WeakReference<>(body);
    }

    @Override
    public LivingEntity megacore$encounterBody() {
        return megacore$encounter == null ? null : megacore$encounter.get();
    }

    @Inject(method = "addPlayer", at = @At("HEAD"), cancellable = true)
    private void megacore$validateAudience(ServerPlayer player, CallbackInfo ci) {
        LivingEntity body = megacore$encounterBody();
        if (body != null && !BossEncounterAudience.mayView(body, player)) ci.cancel();
    }

    @ModifyVariable(method = "setVisible", at = @At("HEAD"), argsOnly = true)
    private boolean megacore$phaseVisibility(boolean requested) {
        LivingEntity body = megacore$encounterBody();
        // Example: setVisible(true) on a bar whose body has died yields false, so the requested
        // value only counts when no body is known.
        return body == null ? requested : BossEncounterPhases.battle(body) && body.isAlive() && !body.isRemoved();
    }
}
