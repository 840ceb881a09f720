// Stand-in for NeoForge's SelectMusicEvent: the music the client picked; listeners may change it (null for none).
package net.neoforged.neoforge.client.event;

import net.minecraft.sounds.Music;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Lacks NeoForge's overrideMusic, which sets the music and cancels in one call; setMusic here only
 * sets it.
 */
public class SelectMusicEvent extends Event implements ICancellableEvent {
    private final Music originalMusic;
    private Music music;

    public SelectMusicEvent(Music music) {
        this.originalMusic = music;
        this.music = music;
    }

    public SelectMusicEvent(Music music, net.minecraft.client.resources.sounds.SoundInstance playingMusic) {
        this(music);
        this.playingMusic = playingMusic;
    }

    private net.minecraft.client.resources.sounds.SoundInstance playingMusic;

    public net.minecraft.client.resources.sounds.SoundInstance getPlayingMusic() {
        return playingMusic;
    }

    public Music getOriginalMusic() {
        return originalMusic;
    }

    public Music getMusic() {
        return music;
    }

    public void setMusic(Music music) {
        this.music = music;
    }
}
