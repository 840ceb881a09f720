/*
 * Opens the Malum codex screen, picking the esoteric variant or the standard arcana screen.
 */
package com.elneren.megamalum.client;

import com.sammy.malum.client.screen.codex.screens.progression.ArcanaProgressionScreen;
import com.sammy.malum.client.screen.codex.screens.progression.ProgressionScreenHolder;

public final class EncyclopediaScreen {
    private EncyclopediaScreen() {}

    public static void open(boolean esoterica) {
        if (esoterica) {
            ProgressionScreenHolder.getAppropriateCodexScreen().openCodexViaItem(true);
        } else {
            ArcanaProgressionScreen.SCREEN.openCodexViaItem(false);
        }
    }
}
