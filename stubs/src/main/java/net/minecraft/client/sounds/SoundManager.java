// Stand-in for Minecraft's SoundManager: the registered sound events and the sounds now playing (no audio device).
package net.minecraft.client.sounds;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final Set<SoundInstance> playing = new LinkedHashSet<>();
    private final Map<SoundSource, Float> sourceVolumes = new EnumMap<>(SoundSource.class);

    public void register(ResourceLocation id, WeighedSoundEvents events) {
        registry.put(id, events);
    }

    public WeighedSoundEvents getSoundEvent(ResourceLocation id) {
        return registry.get(id);
    }

    public void play(SoundInstance sound) {
        sound.resolve(this);
        playing.add(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public void stop() {
        playing.clear();
    }

    /** Ticks playing sounds and drops the finished ones. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) playing.remove(sound);
            } else if (!sound.isLooping()) {
                // A plain sound that does not loop ends at its first tick in this stub; Minecraft
                // keeps it until its audio finishes.
                playing.remove(sound);
            }
        }
    }

    public void updateSourceVolume(SoundSource source, float volume) {
        sourceVolumes.put(source, volume);
    }
}
