/*
 * Handles an apothecary payload by refreshing the water level when the open screen already shows
 * that same table position, and by opening a new ApothecaryScreen otherwise.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.OpenApothecaryPayload;

import net.minecraft.client.Minecraft;

public final class ApothecaryClient {
    private ApothecaryClient() {
    }

    public static void openOrUpdate(OpenApothecaryPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof ApothecaryScreen screen && screen.isFor(payload.pos())) {
            screen.updateWater(payload.water());
        } else {
            minecraft.setScreen(new ApothecaryScreen(payload.pos(), payload.water()));
        }
    }
}
