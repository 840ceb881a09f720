// Stand-in for NeoForge's client SoundEvent: base of the sound engine events.
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.sounds.SoundEngine;
import net.neoforged.bus.api.Event;

/**
 * Keeps the sound engine; the nested source event adds the sound, its channel, and the sound
 * location's path as its name.
 */
public abstract class SoundEvent extends Event {
    private final SoundEngine engine;

    protected SoundEvent(SoundEngine engine) {
        this.engine = engine;
    }

    public SoundEngine getEngine() {
        return engine;
    }

    /** A sound that has started in a channel. */
    public abstract static class SoundSourceEvent extends SoundEvent {
        private final net.minecraft.client.resources.sounds.SoundInstance sound;
        private final com.mojang.blaze3d.audio.Channel channel;
        private final String name;

        protected SoundSourceEvent(SoundEngine engine, net.minecraft.client.resources.sounds.SoundInstance sound,
                                   com.mojang.blaze3d.audio.Channel channel) {
            super(engine);
            this.sound = sound;
            this.channel = channel;
            this.name = sound.getLocation().getPath();
        }

        public net.minecraft.client.resources.sounds.SoundInstance getSound() {
            return sound;
        }

        public com.mojang.blaze3d.audio.Channel getChannel() {
            return channel;
        }

        public String getName() {
            return name;
        }
    }
}
