/*
 * Draws the quest target marker texture chosen by Style at one of several sizes. render anchors
 * the marker's bottom centre on a HUD point using DISPLAY_WIDTH by DISPLAY_HEIGHT. renderMap
 * centres a smaller MAP_DISPLAY size on a map point and can add an edge dot. Both pass through
 * renderSized, which always samples the whole texture.
 */
package com.elneren.megacore.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class QuestTargetMarkerRenderer {
  public static final int TEXTURE_WIDTH = 256;
  /**
   * Both texture dimensions are used as the source region and sheet size, so the full 256x448
   * image is scaled into the display box.
   */
  public static final int TEXTURE_HEIGHT = 448;
  public static final int DISPLAY_WIDTH = 18;
  public static final int DISPLAY_HEIGHT = 32;
  /**
   * The map size roughly keeps the HUD marker's 18:32 aspect ratio at a height of 18.
   */
  public static final int MAP_DISPLAY_WIDTH = 10;
  public static final int MAP_DISPLAY_HEIGHT = 18;
  /** World marker size, same aspect as the HUD marker. */
  public static final float WORLD_DISPLAY_WIDTH = 13.5F;
  public static final float WORLD_DISPLAY_HEIGHT = 24.0F;

  public enum Style {
    ORDINARY(ResourceLocation.fromNamespaceAndPath("megacore", "textures/gui/quest_target_marker.png")),
    PORTAL(ResourceLocation.fromNamespaceAndPath("megacore", "textures/gui/quest_portal_marker.png"));

    private final ResourceLocation texture;

    Style(ResourceLocation texture) {
      this.texture = texture;
    }
  }

  private QuestTargetMarkerRenderer() {
  }

  public static ResourceLocation texture(Style style) {
    return style.texture;
  }

  public static int scaledWidth(int displayHeight) {
    // Derives a width from a height using the 18:32 aspect ratio, with a minimum of 1. A height of
    // 18 gives round(10.125) = 10, which matches MAP_DISPLAY_WIDTH.
    return Math.max(1, Math.round(displayHeight * (float) DISPLAY_WIDTH / DISPLAY_HEIGHT));
  }

  /** Draws the marker with its bottom centre at the anchor point. */
  public static void render(GuiGraphics graphics, double iconX, double anchorY, Style style) {
    renderSized(graphics, iconX, anchorY, DISPLAY_WIDTH, DISPLAY_HEIGHT, true, style);
  }

  public static void renderMap(GuiGraphics graphics, int iconX, int iconY, Style style, boolean outside) {
    renderSized(graphics, iconX, iconY, MAP_DISPLAY_WIDTH, MAP_DISPLAY_HEIGHT, false, style);
    // For markers clamped to the map edge, adds a 3x3 white dot centred on the icon's bottom edge
    // (iconY + 9).
    if (outside) {
      graphics.fill(iconX - 1, iconY + MAP_DISPLAY_HEIGHT / 2 - 1,
          iconX + 2, iconY + MAP_DISPLAY_HEIGHT / 2 + 2, 0xFFFFFFFF);
    }
  }

  private static void renderSized(
      GuiGraphics graphics, double anchorX, double anchorY, int displayWidth, int displayHeight,
      boolean anchorAtBottom, Style style
  ) {
    graphics.pose().pushPose();
    // A z of 620 draws the marker above ordinary GUI elements.
    graphics.pose().translate((float) anchorX, (float) anchorY, 620.0F);
    graphics.blit(
        style.texture,
        -displayWidth / 2,
        anchorAtBottom ? -displayHeight : -displayHeight / 2,
        displayWidth,
        displayHeight,
        0.0F,
        0.0F,
        TEXTURE_WIDTH,
        TEXTURE_HEIGHT,
        TEXTURE_WIDTH,
        TEXTURE_HEIGHT
    );
    graphics.pose().popPose();
  }
}
