// Stand-in for Malum's ArcanaProgressionScreen: the encyclopedia's map of entries.
package com.sammy.malum.client.screen.codex.screens.progression;

import java.util.ArrayList;
import java.util.List;

import com.sammy.malum.client.screen.codex.PlacedBookEntry;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ArcanaProgressionScreen extends Screen {
    public static final ProgressionScreenHolder<ArcanaProgressionScreen> SCREEN = new ProgressionScreenHolder<>(ArcanaProgressionScreen::new);
    private final List<PlacedBookEntry> entries = new ArrayList<>();

    public ArcanaProgressionScreen() {
        super(Component.translatable("malum.gui.book.title"));
    }

    public List<PlacedBookEntry> getEntries() {
        return entries;
    }

    /** Lays out the entries (Malum's book data is not stood in, so none are added here). */
    public void setupEntries() {
        entries.clear();
    }
}
