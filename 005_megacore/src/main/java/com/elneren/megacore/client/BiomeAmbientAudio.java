package com.elneren.megacore.client;

import net.neoforged.bus.api.IEventBus;

/**
 * Ambience is left to AmbientSounds; these hooks do nothing and let every track play.
 */
public final class BiomeAmbientAudio {
    private BiomeAmbientAudio() {
    }

    public static void register(IEventBus modEventBus) {
        // Intentionally empty. Register nothing.
    }

    public static void reportWeather(float rainStrength) {
        // Weather is left to AmbientSounds.
    }

    /**
     * Permits every track, so no caller filtering by this drops anything.
     */
    public static boolean allows(String trackId) {
        return true;
    }

    /**
     * Neutral mix; multiplying by it leaves volume unchanged.
     */
    public static float mix() {
        return 1.0f;
    }

    public static String diagnosticState() {
        return "owner=AmbientSounds/basic";
    }
}
