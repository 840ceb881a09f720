// Stand-in for Ambient Sounds' sound engine: the streams it has started.
package team.creative.ambientsounds.sound;

import java.util.ArrayList;
import java.util.List;

public class AmbientSoundEngine {
    private final List<AmbientSound.SoundStream> playing = new ArrayList<>();

    public void stop(AmbientSound.SoundStream sound) {
        playing.remove(sound);
    }
}
