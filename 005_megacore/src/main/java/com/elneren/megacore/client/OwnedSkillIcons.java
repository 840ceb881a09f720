/*
 * Draws skill icons from pixel lines and small rectangle fills on a 16-unit grid, scaled to the
 * requested size. render accepts only ids in the megacore namespace under skill_icon/ and picks a
 * shape from the name after that prefix. Any other name gets a diamond fallback. arrow builds on
 * line, which plots one pixel per step.
 */
package com.elneren.megacore.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Draws Megacore-owned skill ids as pixel icons. */
public final class OwnedSkillIcons {
    private OwnedSkillIcons() {}

    public static boolean render(GuiGraphics graphics, ResourceLocation id,
                                 int x, int y, int size, boolean learned) {
        // Returns false without drawing for other ids, so callers can fall back to their own
        // rendering.
        if (id == null || !id.getNamespace().equals("megacore") || !id.getPath().startsWith("skill_icon/")) return false;
        final PoseStack pose = graphics.pose();
        // The translate and scale are pushed and popped around the drawing so they do not leak
        // into the caller's later draws. All coordinates below are in 16-unit icon space.
        pose.pushPose();
        pose.translate(x, y, 0);
        pose.scale(size / 16f, size / 16f, 1f);
        // Unlearned skills swap the accent colours for greys.
        final int gold = learned ? 0xFFE4B35F : 0xFF747B85;
        final int blue = learned ? 0xFF83DDFC : 0xFF87929F;
        final int red = learned ? 0xFFFF5970 : 0xFF747B85;
        final int green = learned ? 0xFF91D56A : 0xFF87929F;
        switch (id.getPath().substring("skill_icon/".length())) {
            case "hunters_mark" -> {
                line(graphics, 2, 8, 8, 2, red); line(graphics, 8, 2, 14, 8, red);
                line(graphics, 14, 8, 8, 14, red); line(graphics, 8, 14, 2, 8, red);
                arrow(graphics, 3, 13, 12, 4, gold);
            }
            case "entangling_roots" -> {
                line(graphics, 8, 2, 8, 12, gold); line(graphics, 8, 8, 3, 4, green);
                line(graphics, 8, 6, 13, 2, green); line(graphics, 8, 11, 2, 14, gold);
                line(graphics, 8, 11, 13, 14, gold); line(graphics, 4, 6, 2, 3, green);
            }
            case "magic_arrow" -> {
                arrow(graphics, 2, 13, 13, 2, blue); line(graphics, 2, 5, 5, 2, 0xFFDBF8FF);
                line(graphics, 11, 13, 13, 11, blue); graphics.fill(7, 7, 10, 10, 0xFFF4FDFF);
            }
            case "barrage" -> { arrow(graphics, 3, 12, 12, 3, gold); arrow(graphics, 1, 8, 8, 1, blue); arrow(graphics, 7, 14, 14, 7, gold); }
            case "spirit_wolf" -> {
                line(graphics, 2, 2, 13, 2, gold); line(graphics, 2, 2, 3, 10, gold);
                line(graphics, 13, 2, 12, 10, gold); line(graphics, 3, 10, 8, 14, gold);
                line(graphics, 12, 10, 8, 14, gold); arrow(graphics, 8, 11, 8, 4, blue);
            }
            case "spirit_wolves" -> {
                line(graphics, 3, 2, 7, 6, blue); line(graphics, 13, 2, 9, 6, blue);
                line(graphics, 3, 2, 3, 10, blue); line(graphics, 13, 2, 13, 10, blue);
                line(graphics, 3, 10, 8, 14, blue); line(graphics, 13, 10, 8, 14, blue);
                graphics.fill(5, 8, 7, 9, gold); graphics.fill(10, 8, 12, 9, gold);
            }
            case "rain_of_arrows" -> {
                line(graphics, 2, 2, 13, 2, blue); line(graphics, 4, 1, 11, 1, blue);
                arrow(graphics, 3, 5, 3, 12, gold); arrow(graphics, 8, 4, 8, 14, gold); arrow(graphics, 13, 5, 13, 12, gold);
            }
            case "power_shot" -> {
                arrow(graphics, 2, 12, 13, 1, red); graphics.fill(3, 3, 5, 7, red);
                graphics.fill(10, 10, 12, 15, red); graphics.fill(9, 12, 13, 14, red);
            }
            // Unknown names under skill_icon/ still draw an icon and still return true.
            default -> {
                line(graphics, 8, 1, 14, 8, blue); line(graphics, 14, 8, 8, 14, blue);
                line(graphics, 8, 14, 2, 8, blue); line(graphics, 2, 8, 8, 1, blue);
                graphics.fill(6, 6, 10, 10, gold);
            }
        }
        pose.popPose();
        return true;
    }

    private static void arrow(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        line(g, x1, y1, x2, y2, color);
        // dx and dy are only the signs of the direction, so the arrowhead has a fixed size.
        // Example: from (3,13) to (12,4), dx=1 and dy=-1, so the barbs run from (12,4) to (11,9)
        // and to (7,5).
        final int dx = Integer.signum(x2 - x1), dy = Integer.signum(y2 - y1);
        line(g, x2, y2, x2 - dx * 3 - dy * 2, y2 - dy * 3 + dx * 2, color);
        line(g, x2, y2, x2 - dx * 3 + dy * 2, y2 - dy * 3 - dx * 2, color);
    }

    /** Bresenham line, one pixel per step. */
    private static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // Error-term Bresenham that handles every octant. The loop ends only after the endpoint is
        // plotted, so both endpoints are drawn.
        for (int x = x0, y = y0, dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0), sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1, err = dx + dy;;) {
            g.fill(x, y, x + 1, y + 1, color);
            if (x == x1 && y == y1) return;
            final int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x += sx; }
            if (e2 <= dx) { err += dx; y += sy; }
        }
    }
}
