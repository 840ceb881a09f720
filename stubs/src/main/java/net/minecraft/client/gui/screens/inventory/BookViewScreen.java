// Stand-in for Minecraft's BookViewScreen: shows a book page by page, caching the page it drew.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BookViewScreen extends Screen {
    private int currentPage;
    private int cachedPage = -1;

    public BookViewScreen() {
        super(Component.empty());
    }
}
