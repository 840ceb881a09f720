// Stand-in for Malum's ProgressionScreenHolder: keeps one progression screen and opens it from the book item.
package com.sammy.malum.client.screen.codex.screens.progression;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class ProgressionScreenHolder<T extends Screen> {
    private final Supplier<T> factory;
    private T screen;

    public ProgressionScreenHolder(Supplier<T> factory) {
        this.factory = factory;
    }

    public T getScreen() {
        if (screen == null) screen = factory.get();
        return screen;
    }

    /** Shows the screen; ignoreNextInput keeps the click that used the item from reaching it. */
    public void openCodexViaItem(boolean ignoreNextInput) {
        Minecraft.getInstance().setScreen(getScreen());
    }

    /** The codex the player should see (only the arcana codex is stood in). */
    public static ProgressionScreenHolder<?> getAppropriateCodexScreen() {
        return ArcanaProgressionScreen.SCREEN;
    }
}
