// Stand-in for Weather2's SoundRegistry: only the members this project calls.
package weather2;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class SoundRegistry {
    private static final Map<String, SoundEvent> SOUNDS = new HashMap<>();

    private SoundRegistry() {}

    public static SoundEvent get(String name) {
        return SOUNDS.computeIfAbsent(name,
                key -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("weather2", key)));
    }
}
