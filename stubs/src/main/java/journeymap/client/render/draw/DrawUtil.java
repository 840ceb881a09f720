// Stand-in for JourneyMap's DrawUtil: map drawing helpers (textured and coloured quads) emitting vertices.
package journeymap.client.render.draw;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.joml.Matrix4f;

public class DrawUtil {
    /** The depth map drawing happens at. */
    public static double zLevel = 0;

    /** A coloured rectangle. */
    public static void drawRectangle(GuiGraphics graphics, VertexConsumer consumer, double x, double y, double width,
                                     double height, int color, float alpha) {
        quad(graphics, consumer, color, alpha, x, y, width, height, 0.0);
    }

    public static void drawRectangle(GuiGraphics graphics, VertexConsumer consumer, double x, double y, double width,
                                     double height, int color, int alpha) {
        drawRectangle(graphics, consumer, x, y, width, height, color, alpha / 255.0F);
    }

    /** A quad of the whole texture (or a plain colour), rotated about its centre. */
    public static void drawQuad(GuiGraphics graphics, VertexConsumer consumer, int color, float alpha, double x, double y,
                                double width, double height, double rotation, boolean blend) {
        quad(graphics, consumer, color, alpha, x, y, width, height, rotation);
    }

    /** A quad of the texture region (minU, minV)..(maxU, maxV), rotated about its centre. */
    public static void drawQuad(GuiGraphics graphics, VertexConsumer consumer, int color, float alpha, double x, double y,
                                double width, double height, double minU, double minV, double maxU, double maxV,
                                double rotation, boolean blend) {
        quad(graphics, consumer, color, alpha, x, y, width, height, rotation);
    }

    /** A quad of a dynamic texture with explicit blend factors (no GPU draw here). */
    public static void drawQuad(GuiGraphics graphics, DynamicTexture texture, int color, float alpha, double x, double y,
                                double width, double height, double minU, double minV, double maxU, double maxV,
                                double rotation, boolean flip, boolean blend, int blendSource, int blendDestination,
                                boolean clampTexture, boolean mipmap) {
    }

    private static void quad(GuiGraphics graphics, VertexConsumer consumer, int color, float alpha, double x, double y,
                             double width, double height, double rotation) {
        Matrix4f pose = new Matrix4f(graphics.pose().last().pose())
            .translate((float) (x + width / 2), (float) (y + height / 2), 0)
            .rotateZ((float) Math.toRadians(rotation));
        float halfWidth = (float) width / 2, halfHeight = (float) height / 2;
        int argb = ((int) (alpha * 255) << 24) | (color & 0xFFFFFF);
        float z = (float) zLevel;
        consumer.addVertex(pose, -halfWidth, halfHeight, z).setColor(argb);
        consumer.addVertex(pose, halfWidth, halfHeight, z).setColor(argb);
        consumer.addVertex(pose, halfWidth, -halfHeight, z).setColor(argb);
        consumer.addVertex(pose, -halfWidth, -halfHeight, z).setColor(argb);
    }
}
