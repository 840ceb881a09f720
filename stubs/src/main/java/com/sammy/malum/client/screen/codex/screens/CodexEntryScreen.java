// Stand-in for Malum's CodexEntryScreen: the open pages of one encyclopedia entry.
package com.sammy.malum.client.screen.codex.screens;

import com.sammy.malum.client.screen.codex.BookEntry;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CodexEntryScreen extends Screen {
    protected final BookEntry openEntry;

    public CodexEntryScreen(BookEntry openEntry) {
        super(Component.translatable("malum.gui.book.entry." + openEntry.identifier));
        this.openEntry = openEntry;
    }

    /** Leaves the entry; autoClose is true when the game, not the player, closes it. */
    public void close(boolean autoClose) {
        onClose();
    }
}
