/*
 * Client listener that inspects each sound about to play and removes one intro music track before
 * it starts.
 */
package com.elneren.megabossesrise.client;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

@EventBusSubscriber(modid = "megabossesrise", value = Dist.CLIENT)
public final class BossEncounterIntroAudio {
    private static final ResourceLocation INTRO = ResourceLocation.parse("block_factorys_bosses:music.yeti_intro");

    private BossEncounterIntroAudio() {
    }

    // Suppresses the native yeti intro music.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void play(PlaySoundEvent event) {
        // Setting the sound to null cancels that playback. The highest priority makes this run
        // before normal-priority listeners see the track.
        if (event.getSound() != null && event.getSound().getLocation().equals(INTRO)) {
            event.setSound(null);
        }
    }
}
