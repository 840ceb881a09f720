// Stand-in for Ambient Sounds' sound group: its settings, schedule state and playing streams.
package team.creative.ambientsounds.sound;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import team.creative.ambientsounds.condition.AmbientTime;
import team.creative.ambientsounds.engine.AmbientEngine;

public class AmbientSound {
    public String fullName;
    public SoundStream stream1;
    public SoundStream stream2;
    public double volumeSetting = 1.0D;
    public AmbientTime time;
    public Boolean overallRaining;
    protected float cachedAimedConditionVolume;
    protected float cachedAimedOutputVolume;
    protected float currentOutputVolume;
    protected int pauseTimer;
    protected AmbientEngine engine;

    /** One playing sound of a group, with its play time and own volume. */
    public static class SoundStream extends AbstractSoundInstance {
        public int ticksPlayed;
        public int duration = -1;
        public double effectiveVolume = 1.0D;
        public double transitionVolume = 1.0D;

        public SoundStream(ResourceLocation location, SoundSource source) {
            super(location, source, RandomSource.create());
        }

        public int remaining() {
            return duration < 0 ? Integer.MAX_VALUE : duration - ticksPlayed;
        }
    }
}
