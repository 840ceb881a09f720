/*
 * Adds a small sort button to container screens whose menu ContainerSorting accepts. The button is
 * placed near the container's top-right corner. Pressing it while the cursor holds nothing sends a
 * Sort packet to the server with the menu's container id and current state id. The button draws
 * its own icon from filled rectangles, and the icon turns grey while an item is carried. register
 * attaches the screen-init listener to the NeoForge event bus.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.inventory.ContainerSortNetwork;
import com.elneren.megacore.inventory.ContainerSorting;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Adds the client-facing inventory-sort button to supported chest interfaces.
 */
public final class ContainerSortClient {
    private ContainerSortClient() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(ContainerSortClient::init);
    }

    private static void init(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof ContainerScreen screen
                && ContainerSorting.supports(screen.getMenu())) {
            // The button is added in Init.Post, after the screen has computed its gui left and
            // top. Adding it through the event puts it among the screen's widgets.
            event.addListener(new SortButton(screen));
        }
    }

    private static final class SortButton extends AbstractButton {
        private final ContainerScreen screen;

        SortButton(ContainerScreen screen) {
            // The button is 14x12 pixels, placed 21 pixels in from the container's right edge and
            // 3 below its top. For example, guiLeft 100 with xSize 176 puts its left edge at 255.
            super(screen.getGuiLeft() + screen.getXSize() - 21,
                    screen.getGuiTop() + 3, 14, 12,
                    Component.translatable("gui.megacore.sort_chest"));
            this.screen = screen;
            setTooltip(Tooltip.create(getMessage()));
        }

        @Override
        public void onPress() {
            var menu = screen.getMenu();
            // A sort is requested only when the cursor stack is empty. Otherwise the press does
            // nothing.
            if (menu.getCarried().isEmpty()) {
                PacketDistributor.sendToServer(new ContainerSortNetwork.Sort(menu.containerId, menu.getStateId()));
            }
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            var menu = screen.getMenu();
            // active is recomputed from the carried stack on every frame, so the icon colour
            // follows whatever the cursor is holding.
            active = menu.getCarried().isEmpty();
            int x = getX(), y = getY();
            int ink = active ? 0xFFF3DB83 : 0xFF777777;
            int fill = isHoveredOrFocused() ? 0xFF756245 : 0xFF39342B;
            g.fill(x, y, x + width, y + height, fill);
            // Three bars 6, 4 and 2 pixels wide are drawn next to a small downward arrow built by
            // the last three fills, forming the sort icon.
            g.fill(x + 2, y + 2, x + 8, y + 3, ink);
            g.fill(x + 2, y + 5, x + 6, y + 6, ink);
            g.fill(x + 2, y + 8, x + 4, y + 9, ink);
            g.fill(x + 10, y + 2, x + 11, y + 8, ink);
            g.fill(x + 9, y + 7, x + 12, y + 8, ink);
            g.fill(x + 10, y + 8, x + 11, y + 9, ink);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
