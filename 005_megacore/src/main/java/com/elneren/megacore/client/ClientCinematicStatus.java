/*
 * Stores the last cinematic status payload and reports whether a cinematic is running in a given
 * dimension.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.CinematicStatusPayload;

import net.minecraft.resources.ResourceLocation;

public final class ClientCinematicStatus {
    private static CinematicStatusPayload current;

    private ClientCinematicStatus() {
    }

    public static void apply(CinematicStatusPayload payload) {
        current = payload;
    }

    public static boolean active(ResourceLocation dimension) {
        // False when no payload has arrived, when the flag is off, or when the payload names
        // another dimension.
        return current != null && current.active() && current.dimension().equals(dimension);
    }

    public static void clear() {
        current = null;
    }
}
