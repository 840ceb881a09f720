/*
 * Keeps the most recent current-location payload and hands out its name key only for the dimension
 * it was sent for. It returns an empty key for any other dimension, before any payload arrives, or
 * after clear.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.CurrentLocationPayload;

public final class ClientCurrentLocationState {
    private static CurrentLocationPayload current;

    private ClientCurrentLocationState() {
    }

    public static void apply(CurrentLocationPayload payload) {
        current = payload;
    }

    public static String nameKey(String dimension) {
        CurrentLocationPayload snapshot = current;
        return snapshot != null && snapshot.dimension().equals(dimension)
                ? snapshot.nameKey()
                : "";
    }

    public static void clear() {
        current = null;
    }
}
