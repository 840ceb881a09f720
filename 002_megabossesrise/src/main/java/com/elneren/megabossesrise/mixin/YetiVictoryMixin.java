/*
 * Watches the yeti's setState to drive intro music and encounter events. The state name is read
 * through NativeBossStateAccess before and after each call, and both names go to YetiIntroMusic.
 * When the requested state is the one now held, DEATH reports a native victory, and INTRO opens
 * the encounter phase and tells YetiRuntime the boss awoke.
 */
package com.elneren.megabossesrise.mixin;

import com.elneren.megabossesrise.YetiIntroMusic;
import com.elneren.megabossesrise.YetiRuntime;
import com.elneren.megacore.boss.BossEncounterPhases;

import net.minecraft.world.entity.LivingEntity;
import net.unusual.block_factorys_bosses.entity.boss.AbstractBossEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.unusual.block_factorys_bosses.entity.boss.yeti.YetiEntity")
abstract class YetiVictoryMixin {
    /**
     * Holds the state name between the head and return hooks of one setState call; it is null when
     * no state was set.
     */
    @Unique private String megabossesrise$previousMusicState;

    @Unique
    private String megabossesrise$musicState() {
        AbstractBossEntity.State state =
                ((NativeBossStateAccess) this).megabossesrise$nativeState();
        return state == null ? null : state.name();
    }

    @Inject(method = "setState", at = @At("HEAD"), remap = false)
    private void megabossesrise$captureMusicState(String state, CallbackInfo callback) {
        megabossesrise$previousMusicState = megabossesrise$musicState();
    }

    @Inject(method = "setState", at = @At("RETURN"), remap = false)
    private void megabossesrise$finishIntroMusic(String state, CallbackInfo callback) {
        YetiIntroMusic.onStateChanged((LivingEntity) (Object) this,
                megabossesrise$previousMusicState,
                megabossesrise$musicState());
    }

    @Inject(method = "setState", at = @At("TAIL"), remap = false)
    private void megabossesrise$nativeVictory(String state, CallbackInfo callback) {
        // TAIL fires only at the last return, and the requested name must equal the state now
        // held, so a request that leaves a different state in place triggers nothing.
        if (!state.equals(megabossesrise$musicState())) return;
        if ("DEATH".equals(state)) {
            YetiRuntime.nativeVictory((LivingEntity) (Object) this);
        }
        if ("INTRO".equals(state)) {
            BossEncounterPhases.begin((LivingEntity) (Object) this, "skor-ice-broken");
            YetiRuntime.nativeAwakened((LivingEntity) (Object) this);
        }
    }
}
