/*
 * Holds the class the server last synced for the player, with a flag recording that a sync has
 * happened. clear returns to NONE and unsynchronized.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.network.ClassSyncPayload;

public final class ClientClassState {
    private static boolean synchronizedWithServer;
    private static PlayerClass playerClass = PlayerClass.NONE;

    private ClientClassState() {
    }

    public static void apply(ClassSyncPayload payload) {
        playerClass = PlayerClass.fromId(payload.classId());
        synchronizedWithServer = true;
    }

    public static boolean isSynchronizedWithServer() {
        return synchronizedWithServer;
    }

    public static PlayerClass playerClass() {
        return playerClass;
    }

    public static boolean requiresSelection() {
        // Returns false whatever the synced state is.
        return false;
    }

    public static void clear() {
        synchronizedWithServer = false;
        playerClass = PlayerClass.NONE;
    }
}
