package com.elneren.megahud.client;

import com.elneren.megacore.skills.ManaService;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/** Reads the local player's mana pool from {@code ManaService} for the HUD. */
final class ManaHudState {
    /**
     * Shared result for a null player and for an invalid maximum.
     */
    private static final Stamina UNAVAILABLE_STAMINA = new Stamina(0.0F, 0.0F, false);

    private ManaHudState() {
    }

    static Stamina stamina(LocalPlayer player) {
        if (player == null) {
            return UNAVAILABLE_STAMINA;
        }
        float current = ManaService.current(player);
        float maximum = ManaService.maximum(player);
        return Stamina.available(current, maximum);
    }

    /** Current mana is clamped into [0, maximum]; a non-positive or non-finite maximum means unavailable. */
    record Stamina(float current, float maximum, boolean available) {
        private static Stamina available(float current, float maximum) {
            if (!Float.isFinite(maximum) || maximum <= 0.0F) {
                return UNAVAILABLE_STAMINA;
            }
            // A non-finite current becomes 0 instead of being clamped. A finite one is kept within
            // [0, maximum].
            float safeCurrent = Float.isFinite(current) ? Mth.clamp(current, 0.0F, maximum) : 0.0F;
            return new Stamina(safeCurrent, maximum, true);
        }

        float ratio() {
            // Always within [0, 1], and 0 when unavailable.
            return available ? Mth.clamp(current / maximum, 0.0F, 1.0F) : 0.0F;
        }
    }
}
