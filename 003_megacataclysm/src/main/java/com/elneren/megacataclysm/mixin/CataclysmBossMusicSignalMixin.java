/*
 * Applied to the mod's Animation_Monsters base class, it exposes the boss track and the hearing
 * check through NativeBossMusicAccess and ties native music to encounter phases. During tick, the
 * native canPlayMusic check is replaced: a true native result starts the encounter phase, and
 * music proceeds only while BossEncounterPhases reports battle for a living, non-silent boss.
 * After each server tick of a boss that has a track, encounter bars are projected and a diagnostic
 * line is recorded.
 */
package com.elneren.megacataclysm.mixin;

import com.elneren.megacataclysm.client.CataclysmEncounterBars;
import com.elneren.megacataclysm.client.NativeBossMusicAccess;
import com.elneren.megacore.boss.BossEncounterPhases;
import com.elneren.megacore.boss.BossMusicDiagnostics;
import com.elneren.megacore.boss.NativeBossEncounter;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.github.L_Ender.cataclysm.entity.etc.Animation_Monsters", remap = false)
public abstract class CataclysmBossMusicSignalMixin extends Monster implements NativeBossMusicAccess, NativeBossEncounter {
    protected CataclysmBossMusicSignalMixin(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Shadow
    public abstract SoundEvent getBossMusic();

    @Shadow
    protected abstract boolean canPlayMusic();

    @Shadow
    public abstract boolean canPlayerHearMusic(Player player);

    @Override
    public SoundEvent megacataclysm$musicTrack() {
        return getBossMusic();
    }

    @Override
    public boolean megacataclysm$canHearMusic(Player player) {
        return canPlayerHearMusic(player);
    }

    @Redirect(method = "tick", at = @At(value = "INVOKE",
            target = "Lcom/github/L_Ender/cataclysm/entity/etc/Animation_Monsters;canPlayMusic()Z"))
    private boolean megacataclysm$phaseMusic(@Coerce Object boss) {
        // The native canPlayMusic result still acts as the trigger and starts the encounter phase,
        // but it no longer decides the returned value.
        if (canPlayMusic()) {
            BossEncounterPhases.begin(this, "cataclysm-native-start");
        }
        return BossEncounterPhases.battle(this) && isAlive() && !isSilent();
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void megacataclysm$musicSignal(CallbackInfo ci) {
        // This runs only on the server and only for monsters that have a track, so
        // Animation_Monsters without boss music are skipped.
        if (!level().isClientSide && getBossMusic() != null) {
            CataclysmEncounterBars.project(this);
            LivingEntity target = getTarget();
            BossMusicDiagnostics.changed("server/cataclysm/" + getUUID(), "track="
                    + getBossMusic().getLocation()
                    + " playing=" + canPlayMusic() + " silent=" + isSilent()
                    + " alive=" + isAlive()
                    + " target=" + (target == null ? "none" : target.getUUID())
                    + " dimension=" + level().dimension().location());
        }
    }
}
