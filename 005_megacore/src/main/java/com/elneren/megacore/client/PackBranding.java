/*
 * Reads a bundled JSON manifest once, when the class is initialized, and exposes its name, title,
 * subtitle and cover image as constants. A missing manifest or a malformed one makes class
 * initialization fail. header turns a screen size into a centered banner box. renderLogo fills
 * that box with a translucent backdrop, the cover square, a scaled title and a subtitle.
 * installWindowIcon loads the same cover from the classpath, shrinks it to 64x64 and passes it to
 * GLFW. The iconInstalled flag limits that to one attempt.
 */
package com.elneren.megacore.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class PackBranding {
    public static final String MANIFEST = "/assets/megacore/branding/pack.json";
    /**
     * The fields below read DATA while the class initializes, so this declaration has to stay
     * ahead of them.
     */
    private static final JsonObject DATA = load();

    /**
     * If a key is absent, get returns null and the chained call throws, which aborts class
     * initialization.
     */
    public static final String NAME = DATA.get("name").getAsString();
    public static final String TITLE = DATA.get("title").getAsString();
    public static final String SUBTITLE = DATA.get("subtitle").getAsString();
    public static final ResourceLocation COVER = ResourceLocation.parse(DATA.get("cover").getAsString());

    /**
     * blit uses these values as both the source region and the full texture size, so the whole
     * cover is drawn, whatever its pixel dimensions.
     */
    private static final int COVER_WIDTH = DATA.get("coverWidth").getAsInt();
    private static final int COVER_HEIGHT = DATA.get("coverHeight").getAsInt();
    /**
     * Set after a successful install and also after a failed one, so later calls return at once.
     * No lock guards it.
     */
    private static boolean iconInstalled;

    private PackBranding() {}

    private static JsonObject load() {
        // requireNonNull turns a missing resource into an exception, which the catch wraps like
        // any parse error.
        try (InputStream stream = Objects.requireNonNull(PackBranding.class.getResourceAsStream(MANIFEST));
                InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot read packaged branding", failure);
        }
    }

    public static String windowTitle(String minecraftTitle) {
        return NAME + " | " + minecraftTitle;
    }

    public record Header(int x, int y, int width, int size) {}

    public static Header header(int screenWidth, int screenHeight) {
        // The square side is a quarter of the screen height minus 6, clamped to 16..64. For
        // example, height 240 gives 54, 400 gives 64 and 60 gives 16.
        int size = Math.min(64, Math.max(16, screenHeight / 4 - 6));
        // Leaves at least 12 px on each side, up to a width of 320. For example, screen width 400
        // gives width 320 at x 40, and 200 gives width 176 at x 12.
        int width = Math.min(320, screenWidth - 24);
        return new Header((screenWidth - width) / 2, 32, width, size);
    }

    public static void renderLogo(net.minecraft.client.gui.GuiGraphics graphics, int screenWidth, float opacity) {
        Minecraft minecraft = Minecraft.getInstance();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();
        Header header = header(screenWidth, screenHeight);
        // Opacity 0.5 gives Math.round(127.5), which is 128. Values outside 0..1 are clamped
        // before they are shifted into the top byte.
        int alpha = Math.max(0, Math.min(255, Math.round(opacity * 255F)));
        // The backdrop extends 6 px left and right and 4 px up and down. Its alpha is opacity
        // times 112, so it never becomes fully opaque.
        graphics.fill(header.x() - 6, header.y() - 4, header.x() + header.width() + 6,
                header.y() + header.size() + 4, (Math.round(opacity * 112F) << 24) | 0x111313);
        RenderSystem.enableBlend();
        // The tint multiplies the cover's alpha by opacity. Resetting it afterwards keeps later
        // draws from fading.
        graphics.setColor(1F, 1F, 1F, opacity);
        graphics.blit(COVER, header.x(), header.y(), header.size(), header.size(), 0, 0,
                COVER_WIDTH, COVER_HEIGHT, COVER_WIDTH, COVER_HEIGHT);
        graphics.setColor(1F, 1F, 1F, 1F);
        RenderSystem.disableBlend();
        // Text starts 14 px right of the cover, and the text width is whatever remains of the
        // banner.
        int textX = header.x() + header.size() + 14;
        int textWidth = header.width() - header.size() - 14;
        float scaleByWidth = (float) textWidth / minecraft.font.width(TITLE);
        // Reserves 17 px under the title for the subtitle. Example with size 64, a 9 px line and a
        // title 100 px wide in 242 px of room: width scale 2.42, height scale 5.22, scale 2.42.
        // That puts the title at y about 44.6 and the subtitle at y 72.
        float scaleByHeight = (float) (header.size() - 17) / minecraft.font.lineHeight;
        float scale = Math.max(1F, Math.min(3F, Math.min(scaleByWidth, scaleByHeight)));
        float titleHeight = minecraft.font.lineHeight * scale;
        float titleY = header.y() + (header.size() - titleHeight - 17F) / 2F;
        // Push and pop confine the translate and scale to the title, so the subtitle draws
        // unscaled.
        graphics.pose().pushPose();
        graphics.pose().translate(textX, titleY, 0F);
        graphics.pose().scale(scale, scale, 1F);
        graphics.drawString(minecraft.font, TITLE, 0, 0, (alpha << 24) | 0xF4E4C0, true);
        graphics.pose().popPose();
        graphics.drawString(minecraft.font, SUBTITLE, textX,
                Math.round(titleY + titleHeight + 6F), (alpha << 24) | 0xE5B877, true);
    }

    public static void installWindowIcon() {
        if (iconInstalled) {
            return;
        }
        int platform = GLFW.glfwGetPlatform();
        // On other platforms the flag stays unset, so every call checks the platform again.
        if (platform != GLFW.GLFW_PLATFORM_WIN32 && platform != GLFW.GLFW_PLATFORM_X11) {
            return;
        }
        // Maps the resource location to a classpath path, assets/<namespace>/<path>.
        String iconPath = "/assets/" + COVER.getNamespace() + "/" + COVER.getPath();
        try (InputStream stream = Objects.requireNonNull(PackBranding.class.getResourceAsStream(iconPath));
                NativeImage source = NativeImage.read(stream);
                NativeImage scaled = new NativeImage(64, 64, false);
                MemoryStack stack = MemoryStack.stackPush()) {
            source.resizeSubRectTo(0, 0, source.getWidth(), source.getHeight(), scaled);
            // 64 x 64 pixels at 4 bytes each needs 16384 bytes of off-heap memory. It is freed in
            // finally, after glfwSetWindowIcon, which copies the pixels before it returns.
            ByteBuffer pixels = MemoryUtil.memAlloc(64 * 64 * 4);
            try {
                pixels.asIntBuffer().put(scaled.getPixelsRGBA());
                // The image struct lives on the MemoryStack frame, which the try-with-resources
                // pops.
                GLFWImage.Buffer icons = GLFWImage.malloc(1, stack);
                icons.width(64).height(64).pixels(pixels);
                GLFW.glfwSetWindowIcon(Minecraft.getInstance().getWindow().getWindow(), icons);
                iconInstalled = true;
            } finally {
                MemoryUtil.memFree(pixels);
            }
        } catch (Exception failure) {
            // A failure also sets the flag, so the warning is logged once rather than on every
            // call.
            iconInstalled = true;
            LogUtils.getLogger().warn("Could not apply pack window icon", failure);
        }
    }
}
