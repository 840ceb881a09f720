// Stand-in for Desert Storms' SandstormSounds: only the members this project calls.
package com.BreadRes.DesertStorms.sounds;

import java.util.EnumMap;
import java.util.Map;
import com.BreadRes.DesertStorms.logic.SandstormPhase;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class SandstormSounds {
    private static final Map<SandstormPhase, SoundEvent> BY_PHASE = new EnumMap<>(SandstormPhase.class);

    static {
        for (SandstormPhase phase : SandstormPhase.values()) {
            BY_PHASE.put(phase, SoundEvent.createVariableRangeEvent(
                    ResourceLocation.fromNamespaceAndPath("desertstorms", "sandstorm_" + phase.name().toLowerCase())));
        }
    }

    private SandstormSounds() {}

    public static SoundEvent pickRandomSoundFor(SandstormPhase phase) { return BY_PHASE.get(phase); }

    public static int getSoundDurationTicks(SoundEvent event) { return 200; }
}
