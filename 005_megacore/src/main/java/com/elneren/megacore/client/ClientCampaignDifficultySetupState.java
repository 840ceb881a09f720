/*
 * Mirrors the server's campaign difficulty setup: whether a choice is required and the current
 * difficulty. clear restores the same defaults used before the first payload.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.CampaignDifficultySetupPayload;
import com.elneren.megacore.world.CampaignDifficulty;

public final class ClientCampaignDifficultySetupState {
    private static boolean required;
    private static CampaignDifficulty current = CampaignDifficulty.NORMAL;

    private ClientCampaignDifficultySetupState() {
    }

    public static void apply(CampaignDifficultySetupPayload payload) {
        required = payload.required();
        // An id that fromId does not recognise falls back to NORMAL rather than failing.
        current = CampaignDifficulty.fromId(payload.currentDifficultyId())
                .orElse(CampaignDifficulty.NORMAL);
    }

    public static boolean required() {
        return required;
    }

    public static CampaignDifficulty current() {
        return current;
    }

    public static void clear() {
        required = false;
        current = CampaignDifficulty.NORMAL;
    }
}
