package com.elneren.megacore.audio;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

@EventBusSubscriber(modid = "megacore")
public final class BirdLevelSoundDiagnostics {
    /**
     * Weak keys let an entry go away with its event object if after never removes it.
     */
    private static final Map<PlayLevelSoundEvent, String> ORIGINALS =
        Collections.synchronizedMap(new WeakHashMap<>());

    private BirdLevelSoundDiagnostics() {}

    /**
     * Runs first, and also sees canceled events, so it captures the sound id before other
     * listeners can replace it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void before(PlayLevelSoundEvent event) {
        if (event.getSound() == null) return;
        String id = ((SoundEvent) event.getSound().value()).getLocation().toString();
        // Only bird ids are tracked, and at most 64 at once; further events go unlogged while the
        // map is full.
        if (AudioDiagnostics.birdEvent(id) && ORIGINALS.size() < 64) ORIGINALS.put(event, id);
    }

    /**
     * Runs last, so the logged sound, cancellation, volume and pitch reflect every other
     * listener's changes.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void after(PlayLevelSoundEvent event) {
        // Removing the entry means each event is logged at most once and the map does not grow.
        String original = ORIGINALS.remove(event);
        if (original == null) return;
        String side = event.getLevel().isClientSide() ? "client" : "server";
        // The key includes the original id and the side, so each id gets up to 6 lines a minute on
        // each side.
        if (!AudioDiagnostics.allow("bird-level/" + original + "/" + event.getLevel().isClientSide(), 6)) return;
        AudioDiagnostics.log("level-event", "original=" + original
            + " selected=" + (event.getSound() == null ? "null" : event.getSound().value().getLocation())
            + " side=" + side + " canceled=" + event.isCanceled()
            + " volume=" + event.getOriginalVolume() + "->" + event.getNewVolume()
            + " pitch=" + event.getOriginalPitch() + "->" + event.getNewPitch()
            + " category=" + event.getSource());
    }
}
