/*
 * Renders the incubator's container screen: a dark panel whose accent colour follows the heat
 * tier, with a progress bar, a time label and a hatch button. The drawing reads the menu's synced
 * values (ready, heat tier, progress percent, remaining seconds). The button state is refreshed
 * after init and on every container tick. Pressing hatch sends button id 0 to the server-side
 * menu.
 */
package com.elneren.megadragons.client;

import com.elneren.megadragons.content.DragonIncubatorMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class DragonIncubatorScreen extends AbstractContainerScreen<DragonIncubatorMenu> {
  private static final int PANEL_WIDTH = 248;
  private static final int PANEL_HEIGHT = 194;
  private Button hatchButton;

  public DragonIncubatorScreen(DragonIncubatorMenu menu, Inventory playerInventory, Component title) {
    super(menu, playerInventory, title);
    // These values replace the default panel size before super.init runs, so leftPos and topPos
    // are centred on the 248×194 panel.
    imageWidth = PANEL_WIDTH;
    imageHeight = PANEL_HEIGHT;
    titleLabelX = 8;
    titleLabelY = 7;
    inventoryLabelX = 40;
    inventoryLabelY = 99;
  }

  @Override
  protected void init() {
    super.init();
    hatchButton = addRenderableWidget(Button.builder(
        Component.translatable("screen.megadragons.incubator.hatch"), button -> hatch())
        .bounds(leftPos + 162, topPos + 68, 72, 20)
        .build());
    // This sets the button correctly on the first frame rather than waiting for the first
    // container tick.
    updateButton();
  }

  @Override
  public void containerTick() {
    super.containerTick();
    updateButton();
  }

  @Override
  public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    super.render(graphics, mouseX, mouseY, partialTick);
    renderTooltip(graphics, mouseX, mouseY);
  }

  @Override
  public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    // The whole screen is dimmed first, then the panel is drawn on top.
    graphics.fill(0, 0, width, height, 0xA8000000);
    renderBg(graphics, partialTick, mouseX, mouseY);
  }

  @Override
  protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    // Once the egg is ready, a fixed amber accent replaces the heat colour in the border, top
    // strip, side bar and progress fill.
    int accent = menu.ready() ? 0xFFFFB44F : heatColor();
    graphics.fill(leftPos - 3, topPos - 3, leftPos + imageWidth + 3, topPos + imageHeight + 3, accent);
    graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF171316);
    graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 3, accent);
    graphics.fill(leftPos + 8, topPos + 23, leftPos + 240, topPos + 94, 0xFF251C1B);
    graphics.fill(leftPos + 8, topPos + 23, leftPos + 12, topPos + 94, accent);

    // Slot 0 is drawn on its own, before the progress bar; the loop below starts at 1 for the
    // remaining slots.
    drawSlot(graphics, menu.getSlot(0).x, menu.getSlot(0).y);
    graphics.fill(leftPos + 58, topPos + 69, leftPos + 154, topPos + 77, 0xFF3B302E);
    graphics.fill(
        leftPos + 58,
        topPos + 69,
        leftPos + 58 + 96 * menu.progressPercent() / 100,
        topPos + 77,
        accent
    );
    for (int index = 1; index < menu.slots.size(); index++) {
      drawSlot(graphics, menu.getSlot(index).x, menu.getSlot(index).y);
    }
  }

  @Override
  protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    // Coordinates here are relative to the panel, not the screen, so no leftPos or topPos is
    // added.
    graphics.drawCenteredString(font, title, imageWidth / 2, 7, 0xFFFFE6D8);
    graphics.drawString(font, Component.translatable("screen.megadragons.incubator.egg_slot"), 58, 30, 0xFFFFE6D8, false);
    graphics.drawString(font, Component.translatable(
        "screen.megadragons.incubator.heat." + menu.heatTier()), 58, 45, heatColor(), false);
    int seconds = menu.remainingSeconds();
    // For example, 125 seconds becomes the arguments 2 and "05", with the seconds padded to two
    // digits.
    Component time = menu.ready()
        ? Component.translatable("screen.megadragons.incubator.ready")
        : Component.translatable(
            "screen.megadragons.incubator.remaining",
            seconds / 60,
            String.format("%02d", seconds % 60));
    graphics.drawString(font, time, 58, 57, menu.ready() ? 0xFFFFC76B : 0xFFC9B4AA, false);
    graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFB9AAA5, false);
  }

  private void updateButton() {
    // The guard makes this a no-op while init has not yet created the button.
    if (hatchButton == null) {
      return;
    }
    hatchButton.active = menu.ready();
    hatchButton.setMessage(Component.translatable(
        menu.ready() ? "screen.megadragons.incubator.hatch" : "screen.megadragons.incubator.wait"));
  }

  private void hatch() {
    if (minecraft != null && minecraft.gameMode != null) {
      minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
    }
  }

  private int heatColor() {
    // Tiers 1 and 2 get warm colours; any other tier, including 0, falls back to blue.
    return switch (menu.heatTier()) {
      case 1 -> 0xFFE6B75C;
      case 2 -> 0xFFFF8A42;
      default -> 0xFF7FA6C7;
    };
  }

  private void drawSlot(GuiGraphics graphics, int x, int y) {
    // A 1 px border around the 16×16 slot gives an 18×18 frame at the slot's menu position.
    graphics.fill(leftPos + x - 1, topPos + y - 1, leftPos + x + 17, topPos + y + 17, 0xFF735447);
    graphics.fill(leftPos + x, topPos + y, leftPos + x + 16, topPos + y + 16, 0xFF100C0D);
  }
}
