/*
 * Renders the roost screen. Each dragon lineage gets one row with its egg icon, name, growth
 * status, bond counter and a select button, and a dismiss button sits at the bottom. All displayed
 * state comes from the menu's bit masks and active index, which are indexed by the lineage's
 * index. Select buttons send the lineage index as the button id, and dismiss sends id 6. Button
 * states are refreshed after init and on every container tick.
 */
package com.elneren.megadragons.client;

import com.elneren.megadragons.content.DragonLineage;
import com.elneren.megadragons.content.DragonRoostMenu;
import com.elneren.megadragons.content.MegaDragonContent;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class DragonRoostScreen extends AbstractContainerScreen<DragonRoostMenu> {
  private static final int PANEL_WIDTH = 420;
  private static final int PANEL_HEIGHT = 246;
  private static final int ROW_TOP = 28;
  private static final int ROW_HEIGHT = 31;
  /**
   * The array has one slot per lineage, indexed by lineage.index(), which init and updateButtons
   * both rely on.
   */
  private final Button[] selectButtons = new Button[DragonLineage.values().length];
  private Button dismissButton;

  public DragonRoostScreen(DragonRoostMenu menu, Inventory playerInventory, Component title) {
    super(menu, playerInventory, title);
    imageWidth = PANEL_WIDTH;
    imageHeight = PANEL_HEIGHT;
    titleLabelX = 12;
    titleLabelY = 9;
  }

  @Override
  protected void init() {
    super.init();
    for (DragonLineage lineage : DragonLineage.values()) {
      int index = lineage.index();
      // Rows are 31 px apart starting 28 px down, and each button sits 5 px into its row; for
      // index 2 that is topPos + 28 + 62 + 5 = topPos + 95.
      int y = topPos + ROW_TOP + index * ROW_HEIGHT + 5;
      selectButtons[index] = addRenderableWidget(Button.builder(
              Component.translatable("screen.megadragons.roost.select"),
              button -> click(index))
          .bounds(leftPos + 260, y, 148, 20)
          .build());
    }
    dismissButton = addRenderableWidget(Button.builder(
            Component.translatable("screen.megadragons.roost.dismiss"),
            button -> click(6))
        .bounds(leftPos + 260, topPos + 218, 148, 20)
        .build());
    updateButtons();
  }

  @Override
  public void containerTick() {
    super.containerTick();
    updateButtons();
  }

  @Override
  public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    super.render(graphics, mouseX, mouseY, partialTick);
    renderTooltip(graphics, mouseX, mouseY);
  }

  @Override
  public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    graphics.fill(0, 0, width, height, 0xB0000000);
    renderBg(graphics, partialTick, mouseX, mouseY);
  }

  @Override
  protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    graphics.fill(leftPos - 3, topPos - 3, leftPos + imageWidth + 3, topPos + imageHeight + 3, 0xFF9C622F);
    graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF151315);
    graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 3, 0xFFE4A052);
    for (DragonLineage lineage : DragonLineage.values()) {
      int y = topPos + ROW_TOP + lineage.index() * ROW_HEIGHT;
      // The active lineage's row gets a warmer fill and a brighter left accent strip.
      int rowColor = menu.activeIndex() == lineage.index() ? 0xFF3B2C1E : 0xFF242023;
      // The 2 px cut from each row's height leaves a gap between rows.
      graphics.fill(leftPos + 8, y, leftPos + imageWidth - 8, y + ROW_HEIGHT - 2, rowColor);
      graphics.fill(leftPos + 8, y, leftPos + 11, y + ROW_HEIGHT - 2,
          menu.activeIndex() == lineage.index() ? 0xFFFFB35A : 0xFF6A4A34);
      // The egg item is looked up through the content registry on every frame.
      graphics.renderItem(MegaDragonContent.egg(lineage).get().getDefaultInstance(),
          leftPos + 17, y + 6);
    }
  }

  @Override
  protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    graphics.drawString(font, title, titleLabelX, titleLabelY, 0xFFFFE1C5, false);
    for (DragonLineage lineage : DragonLineage.values()) {
      int index = lineage.index();
      // Label coordinates are relative to the panel, so this is the same row layout as renderBg
      // without topPos.
      int y = ROW_TOP + index * ROW_HEIGHT;
      graphics.drawString(font, Component.translatable(lineage.dragonNameKey()), 42, y + 5, 0xFFF3D8BF, false);
      graphics.drawString(font, status(index), 42, y + 17, statusColor(index), false);
      // The bond counter shows only for lineages that are hatched but not yet adult.
      if ((menu.hatchedMask() & lineage.bit()) != 0 && (menu.adultMask() & lineage.bit()) == 0) {
        int bondTarget = (menu.youngMask() & lineage.bit()) != 0 ? 20 : 20;
        graphics.drawString(font, Component.translatable("screen.megadragons.roost.bond",
                menu.bond(index), bondTarget), 169, y + 17, 0xFFBDAA9A, false);
      }
    }
    graphics.drawString(font, Component.translatable("screen.megadragons.roost.feed_count", menu.feedCount()),
        12, 224, 0xFFC9B19D, false);
  }

  private Component status(int index) {
    // This builds the same bit that lineage.bit() is compared against elsewhere, with the
    // assumption that the two agree.
    int bit = 1 << index;
    // The checks run from the most grown stage down: adult, then young, then hatchling, then
    // claimed egg, then available. A lineage set in several masks shows only its highest stage.
    if ((menu.adultMask() & bit) != 0) {
      return Component.translatable("screen.megadragons.roost.status.adult");
    }
    if ((menu.youngMask() & bit) != 0) {
      return Component.translatable("screen.megadragons.roost.status.young");
    }
    if ((menu.hatchedMask() & bit) != 0) {
      return Component.translatable("screen.megadragons.roost.status.hatchling");
    }
    if ((menu.claimedMask() & bit) != 0) {
      return Component.translatable("screen.megadragons.roost.status.egg");
    }
    if ((menu.eligibleMask() & bit) != 0) {
      return Component.translatable("screen.megadragons.roost.status.available");
    }
    return Component.translatable("screen.megadragons.roost.status.unknown");
  }

  private int statusColor(int index) {
    int bit = 1 << index;
    if ((menu.adultMask() & bit) != 0) {
      return 0xFFA9E887;
    }
    if ((menu.youngMask() & bit) != 0) {
      return 0xFF7DD989;
    }
    if ((menu.hatchedMask() & bit) != 0) {
      return 0xFFFFC66E;
    }
    // Claimed eggs and available lineages share one colour; anything else is grey.
    if ((menu.claimedMask() & bit) != 0 || (menu.eligibleMask() & bit) != 0) {
      return 0xFFB9D2E8;
    }
    return 0xFF777077;
  }

  private void updateButtons() {
    for (DragonLineage lineage : DragonLineage.values()) {
      int index = lineage.index();
      int bit = lineage.bit();
      boolean hatched = (menu.hatchedMask() & bit) != 0;
      if (selectButtons[index] != null) {
        // A lineage can be selected only once it has hatched and only if it is not already the
        // active one.
        selectButtons[index].active = hatched && menu.activeIndex() != index;
        selectButtons[index].setMessage(Component.translatable(
            menu.activeIndex() == index
                ? "screen.megadragons.roost.active"
                : "screen.megadragons.roost.select"));
      }
    }
    if (dismissButton != null) {
      // A negative active index means no lineage is active, so there is nothing to dismiss.
      dismissButton.active = menu.activeIndex() >= 0;
    }
  }

  private void click(int id) {
    // The button id is sent through the game mode, so the menu's handling of the id runs on the
    // server.
    if (minecraft != null && minecraft.gameMode != null) {
      minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }
  }
}
