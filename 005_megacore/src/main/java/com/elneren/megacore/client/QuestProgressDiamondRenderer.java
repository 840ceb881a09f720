/*
 * Draws the diamond one pixel row at a time. The dark diamond of radius 8 goes first, then the
 * gold diamond of radius 7 on top, which leaves a one-pixel border.
 */
package com.elneren.megacore.client;

import net.minecraft.client.gui.GuiGraphics;

/** Draws a two-tone diamond progress marker centered on the given screen point. */
public final class QuestProgressDiamondRenderer {
  public static final int OUTER_RADIUS = 8;
  public static final int INNER_RADIUS = OUTER_RADIUS - 1;
  public static final int DIAMETER = OUTER_RADIUS * 2 + 1;
  private static final int BORDER_COLOR = 0xFF3A2500;
  private static final int FILL_COLOR = 0xFFFFC94A;

  private QuestProgressDiamondRenderer() {
  }

  public static void render(GuiGraphics graphics, double screenX, double screenY) {
    graphics.pose().pushPose();
    // A z of 620 lifts the diamond above ordinary GUI layers.
    graphics.pose().translate((float) screenX, (float) screenY, 620.0F);
    renderDiamond(graphics, OUTER_RADIUS, BORDER_COLOR);
    renderDiamond(graphics, INNER_RADIUS, FILL_COLOR);
    graphics.pose().popPose();
  }

  /**
   * Returns how far a row reaches from the centre column, or -1 for a negative radius or a row
   * outside the diamond. For example, radius 8 and row -3 give 5.
   */
  static int halfWidth(int radius, int row) {
    if (radius < 0 || row < -radius || row > radius) return -1;
    return radius - Math.abs(row);
  }

  private static void renderDiamond(GuiGraphics graphics, int radius, int color) {
    for (int row = -radius; row <= radius; row++) {
      int width = halfWidth(radius, row);
      // Filling from -width to width + 1 covers 2 * width + 1 pixels, so the middle row (width 8)
      // is DIAMETER = 17 wide.
      graphics.fill(-width, row, width + 1, row + 1, color);
    }
  }
}
