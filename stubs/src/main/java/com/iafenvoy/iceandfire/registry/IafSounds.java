// Stand-in for Ice and Fire's IafSounds: only the sounds this project plays.
package com.iafenvoy.iceandfire.registry;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class IafSounds {
    public static final Supplier<SoundEvent> STYMPHALIAN_BIRD_ATTACK = sound("stymphalian_bird_attack");

    private IafSounds() {
    }

    private static Supplier<SoundEvent> sound(String path) {
        SoundEvent event = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("iceandfire", path));
        return () -> event;
    }
}
