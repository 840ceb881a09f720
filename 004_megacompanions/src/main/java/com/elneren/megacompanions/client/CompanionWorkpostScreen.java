/*
 * Client screen for the workpost menu. It draws a framed panel whose info band has a left stripe
 * coloured by the installed definition's work kind, plus an outline behind each menu slot. The
 * labels show either the installed companion's name and current activity or an empty-socket
 * prompt. The take button is re-evaluated at init and on every container tick, and a click sends
 * button id 0 to the server. Hovering slot 1 while it is empty shows a tooltip that depends on
 * whether a definition is installed.
 */
package com.elneren.megacompanions.client;

import com.elneren.megacompanions.api.CompanionDefinition;
import com.elneren.megacompanions.content.SoulWorkpostMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class CompanionWorkpostScreen extends AbstractContainerScreen<SoulWorkpostMenu> {
    /**
     * The panel size is copied into imageWidth and imageHeight in the constructor, because
     * super.init reads them to centre the panel through leftPos and topPos.
     */
    private static final int PANEL_WIDTH = 250;
    private static final int PANEL_HEIGHT = 188;
    private Button takeButton;

    public CompanionWorkpostScreen(SoulWorkpostMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = PANEL_WIDTH;
        imageHeight = PANEL_HEIGHT;
        titleLabelX = 8;
        titleLabelY = 8;
        // renderLabels reads these at the end to place the player inventory title, relative to the
        // panel.
        inventoryLabelX = 44;
        inventoryLabelY = 91;
    }

    @Override
    protected void init() {
        super.init();
        // Widget bounds are absolute screen coordinates, so the button is built after super.init
        // has set leftPos and topPos. Its x of 66 and width of 168 match the text column used by
        // drawTruncated.
        takeButton = addRenderableWidget(Button.builder(Component.translatable("screen.megacompanions.workpost.button.take_seal"),
                button -> takeSeal())
                .bounds(leftPos + 66, topPos + 60, 168, 20)
                .build());
        // Sets the correct active state and message before the first frame is drawn.
        updateButton();
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // Polling the menu on each tick keeps the button in step with install and upgrade changes
        // while the screen stays open.
        updateButton();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        // Drawn after the standard tooltip so it lands on top; it only shows when the hovered slot
        // is empty.
        renderEmptyUpgradeTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole screen with a translucent black (alpha 0xA8) instead of the default
        // background, then draws the panel over it.
        graphics.fill(0, 0, width, height, 0xA8000000);
        renderBg(graphics, partialTick, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Draws a 3-pixel border, then the panel body, then a 3-pixel top strip. Next comes the
        // 234 by 60 info band at (8,24), with a 4-pixel accent stripe along its left edge.
        graphics.fill(leftPos - 3, topPos - 3, leftPos + imageWidth + 3, topPos + imageHeight + 3, 0xFF493852);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF17131C);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 3, 0xFF9B68C0);
        graphics.fill(leftPos + 8, topPos + 24, leftPos + 242, topPos + 84, 0xFF211B28);
        graphics.fill(leftPos + 8, topPos + 24, leftPos + 12, topPos + 84, accent());
        // Slot x and y are relative to the panel; drawSlot adds leftPos and topPos.
        for (int index = 0; index < menu.slots.size(); index++) {
            drawSlot(graphics, menu.getSlot(index).x, menu.getSlot(index).y);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are panel-relative here, so imageWidth / 2 = 125 centres text on the
        // 250-pixel panel.
        graphics.drawCenteredString(font, title, imageWidth / 2, 4, 0xFFE9D7F4);
        graphics.drawCenteredString(font,
                Component.translatable("screen.megacompanions.workpost.one_worker_rule"),
                imageWidth / 2, 15, 0xFFAAA1B2);

        CompanionDefinition definition = menu.installedDefinition();
        // The "+" marks the upgrade slot only while it is empty. It is dim when no definition is
        // installed, which matches the requires_seal tooltip.
        if (!menu.hasUpgrade()) {
            int upgradeColor = definition == null ? 0xFF5F5666 : 0xFFB58BD3;
            graphics.drawCenteredString(font, "+", 50, 42, upgradeColor);
        }
        if (definition == null) {
            drawTruncated(graphics, Component.translatable("screen.megacompanions.workpost.socket.empty"),
                    66, 31, 168, 0xFFE4A15B, true);
            drawTruncated(graphics, Component.translatable("screen.megacompanions.workpost.socket.insert"),
                    66, 45, 168, 0xFFAAA1B2, false);
        } else {
            drawTruncated(graphics, Component.translatable(definition.nameKey()), 66, 31, 168, 0xFFE9E5EC, false);
            // The key is built from the activity key, so "working" becomes
            // "screen.megacompanions.workpost.activity.working", coloured green by statusColor.
            drawTruncated(graphics, Component.translatable("screen.megacompanions.workpost.activity." + menu.activityKey()),
                    66, 45, 168, statusColor(menu.activityKey()), true);
        }
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFB9AFBE, false);
    }

    private int accent() {
        CompanionDefinition definition = menu.installedDefinition();
        if (definition == null) {
            return 0xFF9B68C0;
        }
        // The switch covers every work kind; NONE falls back to the same purple as an empty
        // socket.
        return switch (definition.workKind()) {
            case GARDEN -> 0xFF70B66A;
            case FORGE -> 0xFFD08A55;
            case GATHER -> 0xFF8B94A5;
            case NONE -> 0xFF9B68C0;
        };
    }

    private int statusColor(String activity) {
        // Green marks progress, blue marks transit or startup, amber marks the listed waiting
        // states, and red marks any other key.
        return switch (activity) {
            case "working", "completed" -> 0xFF79C77B;
            case "moving", "starting" -> 0xFF86B8D8;
            case "no_garden_target", "waiting_growth", "no_forge_task", "no_gather_target" -> 0xFFE4C56A;
            default -> 0xFFC96565;
        };
    }

    private void updateButton() {
        if (takeButton != null) {
            // Active only with a definition and no upgrade. With an upgrade present the button is
            // inactive and reads remove_core_first. With no definition it is inactive but still
            // reads take_seal.
            takeButton.active = menu.installedDefinition() != null && !menu.hasUpgrade();
            takeButton.setMessage(Component.translatable(menu.hasUpgrade()
                    ? "screen.megacompanions.workpost.button.remove_core_first"
                    : "screen.megacompanions.workpost.button.take_seal"));
        }
    }

    private void takeSeal() {
        if (minecraft != null && minecraft.gameMode != null) {
            // Sends button id 0 for this container id to the server; nothing is sent if there is
            // no game mode.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
        }
    }

    private void drawSlot(GuiGraphics graphics, int x, int y) {
        // Draws an 18 by 18 outline with a 16 by 16 dark inner square at the slot position.
        graphics.fill(leftPos + x - 1, topPos + y - 1, leftPos + x + 17, topPos + y + 17, 0xFF67596F);
        graphics.fill(leftPos + x, topPos + y, leftPos + x + 16, topPos + y + 16, 0xFF0D0A10);
    }

    private void drawTruncated(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color,
            boolean shadow) {
        // Text is flattened with getString, then cut to the widest prefix that fits maxWidth
        // pixels, so any styling carried by the component is dropped.
        graphics.drawString(font, font.plainSubstrByWidth(text.getString(), maxWidth), x, y, color, shadow);
    }

    private void renderEmptyUpgradeTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // Slot index 1 is treated as the upgrade socket; the check is skipped whenever another
        // slot, or no slot, is hovered.
        if (hoveredSlot == menu.getSlot(1) && !hoveredSlot.hasItem()) {
            Component tooltip = Component.translatable(menu.installedDefinition() == null
                    ? "screen.megacompanions.upgrade.requires_seal"
                    : "screen.megacompanions.upgrade.socket");
            graphics.renderTooltip(font, tooltip, mouseX, mouseY);
        }
    }
}
