// Stand-in for Minecraft's Sound: one sound file entry of a sound event.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation location;
    private final int attenuationDistance;

    /** A sound heard within the default 16 blocks. */
    public Sound(ResourceLocation location) {
        this(location, 16);
    }

    public Sound(ResourceLocation location, int attenuationDistance) {
        this.location = location;
        this.attenuationDistance = attenuationDistance;
    }

    /** Blocks within which the sound is heard. */
    public int getAttenuationDistance() {
        return attenuationDistance;
    }

    public ResourceLocation getLocation() {
        return location;
    }

    /** The asset path of the sound file, e.g. sounds/music/track.ogg. */
    public ResourceLocation getPath() {
        return ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg");
    }
}
