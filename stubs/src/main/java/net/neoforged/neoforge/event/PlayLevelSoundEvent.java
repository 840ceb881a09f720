// Stand-in for NeoForge's PlayLevelSoundEvent: a sound about to play in a level; volume may change or it may be cancelled.
package net.neoforged.neoforge.event;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * This stub is a concrete class without the AtEntity and AtPosition subclasses that NeoForge's
 * abstract event is posted as.
 */
public class PlayLevelSoundEvent extends Event implements ICancellableEvent {
    private final Level level;
    private final float originalVolume;
    private final float originalPitch;
    @Nullable
    private Holder<SoundEvent> sound;
    private SoundSource source;
    private float newVolume;
    private float newPitch;

    public PlayLevelSoundEvent(Level level, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        this.level = level;
        this.sound = sound;
        this.source = source;
        this.originalVolume = volume;
        this.originalPitch = pitch;
        this.newVolume = volume;
        this.newPitch = pitch;
    }

    public Level getLevel() { return level; }

    @Nullable
    public Holder<SoundEvent> getSound() { return sound; }

    public void setSound(@Nullable Holder<SoundEvent> sound) { this.sound = sound; }

    public SoundSource getSource() { return source; }

    public float getOriginalVolume() { return originalVolume; }

    public float getOriginalPitch() { return originalPitch; }

    public float getNewVolume() { return newVolume; }

    public void setNewVolume(float volume) { this.newVolume = volume; }

    /**
     * NeoForge also has setNewPitch; this stub has no pitch setter, so the new pitch stays the one
     * passed in.
     */
    public float getNewPitch() { return newPitch; }
}
