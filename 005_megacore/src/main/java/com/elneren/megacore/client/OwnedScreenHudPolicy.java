/*
 * Maps the open screen's class to a HUD mode. Dialogue screens hide the GUI layers; the listed
 * container, inventory and apothecary screens hide those layers and quest guidance as well.
 */
package com.elneren.megacore.client;

import net.minecraft.client.gui.screens.Screen;

/** Decides which HUD layers stay hidden while owned screens are open. */
public final class OwnedScreenHudPolicy {
    private OwnedScreenHudPolicy() {}

    enum Mode { WORLD, DIALOGUE, MODAL }

    static Mode modeFor(Class<?> screenType) {
        if (screenType == null) return Mode.WORLD;
        // Checked first, so a class matching both dialogue and a modal type counts as dialogue.
        // Subclasses match too.
        if (NpcDialogueScreen.class.isAssignableFrom(screenType)) return Mode.DIALOGUE;
        if (SharpContainerScreen.class.isAssignableFrom(screenType)
                || RpgInventoryScreen.class.isAssignableFrom(screenType)
                || ApothecaryScreen.class.isAssignableFrom(screenType)) {
            return Mode.MODAL;
        }
        return Mode.WORLD;
    }

    public static boolean hidesGuiLayers(Screen screen) {
        return modeFor(screen == null ? null : screen.getClass()) != Mode.WORLD;
    }

    public static boolean hidesQuestGuidance(Screen screen) {
        return modeFor(screen == null ? null : screen.getClass()) == Mode.MODAL;
    }
}
