/*
 * Hooks the infernal dragon's cinematic start in two places. At the head of onCinematicStarted it
 * hands the boss, its state name and the duration to CinematicScenes.prelude. Inside that method's
 * lambda it wraps the second addEffect call, so a server player receives that effect only when its
 * duration is 90 ticks.
 */
package com.elneren.megabossesrise.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elneren.megabossesrise.CinematicScenes;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.unusual.block_factorys_bosses.entity.boss.AbstractBossEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Inject the Azhariq prelude and limit the shared cinematic protection effect. */
@Mixin(targets = "net.unusual.block_factorys_bosses.entity.boss.dragon.boss.InfernalDragonEntity", remap = false)
abstract class CinematicDragonResistanceMixin {
    /** Cinematics lasting exactly 90 ticks get no prelude. */
    @Inject(method = "onCinematicStarted", at = @At("HEAD"))
    private void megabossesrise$prelude(int duration, CallbackInfo ci) {
        if (duration == 90) {
            return;
        }
        AbstractBossEntity boss = (AbstractBossEntity) (Object) this;
        // A null state is passed on as a null name rather than dereferenced.
        CinematicScenes.prelude(boss,
            boss.getState() == null ? null : boss.getState().name(), duration);
    }

    @WrapOperation(
        method = "lambda$onCinematicStarted$2",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z",
            ordinal = 1))
    private static boolean megabossesrise$sharedProtection(Player player,
        MobEffectInstance effect, Operation<Boolean> original) {
        // A player that is not a ServerPlayer always gets the original call, while a ServerPlayer
        // gets it only for a 90-tick effect. For example, a 200-tick effect returns false without
        // being applied. The && short-circuits, so addEffect is not invoked at all when the
        // condition fails.
        return (!(player instanceof ServerPlayer) || effect.getDuration() == 90)
            && original.call(player, effect);
    }
}
