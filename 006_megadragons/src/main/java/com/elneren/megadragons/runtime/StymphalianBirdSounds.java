package com.elneren.megadragons.runtime;

import com.iafenvoy.iceandfire.entity.StymphalianBirdEntity;
import com.iafenvoy.iceandfire.registry.IafSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

/**
 * On the server only, doubles the volume of the bird's idle sound when it plays through a level
 * sound event. It also plays the attack sound when an encounter first moves into the PECK phase.
 */
public final class StymphalianBirdSounds {
    private static final String IDLE = "iceandfire:stymphalian_bird_idle";

    private StymphalianBirdSounds() {
    }

    public static void onLevelSound(PlayLevelSoundEvent event) {
        if (event.getLevel().isClientSide() || event.getSound() == null) {
            return;
        }
        // The sound is matched by its location string. levelVolume repeats the check, so a volume
        // of 0.8 becomes 1.6.
        if (IDLE.equals(event.getSound().value().getLocation().toString())) {
            event.setNewVolume(levelVolume(event.getSound().value().getLocation().toString(),
                    event.getLevel().isClientSide(), event.getNewVolume()));
        }
    }

    static float levelVolume(String event, boolean client, float volume) {
        return !client && IDLE.equals(event) ? volume * 2.0F : volume;
    }

    /**
     * Returns true only on a change into PECK; for example, PECK to PECK is false, and any other
     * phase to PECK is true.
     */
    static boolean attackCue(StymphalianEncounterState.Phase before,
                             StymphalianEncounterState.Phase after) {
        return before != after
                && after == StymphalianEncounterState.Phase.PECK;
    }

    public static void onPhase(StymphalianBirdEntity bird,
                               StymphalianEncounterState.Phase before,
                               StymphalianEncounterState.Phase after) {
        if (!bird.level().isClientSide() && attackCue(before, after)) {
            // Plays at normal volume and pitch, and only on the server side.
            bird.playSound((SoundEvent) IafSounds.STYMPHALIAN_BIRD_ATTACK.get(), 1.0F, 1.0F);
        }
    }
}
