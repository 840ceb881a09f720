// Stand-in for Curios' PageButton: moves the curio list to the next or previous page.
package top.theillusivec4.curios.client.gui;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PageButton extends Button {
    private final boolean next;

    public PageButton(CuriosScreen screen, int x, int y, int width, int height, boolean next) {
        super(x, y, width, height, Component.literal(next ? "+" : "-"),
            button -> screen.getMenu().currentPage = Math.clamp(screen.getMenu().currentPage + (next ? 1 : -1), 0,
                Math.max(0, screen.getMenu().totalPages - 1)), DEFAULT_NARRATION);
        this.next = next;
    }

    public boolean next() {
        return next;
    }
}
