// Stand-in for Minecraft's SoundEngine: the engine the sound events come from (no audio device).
package net.minecraft.client.sounds;

public class SoundEngine {
    private boolean loaded;

    public void reload() {
        loaded = true;
    }

    public boolean loaded() {
        return loaded;
    }
}
