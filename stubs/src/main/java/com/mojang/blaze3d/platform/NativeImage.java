// Stand-in for Minecraft's NativeImage: an in-memory image of ABGR pixels, read from and written to PNG.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream input) throws IOException {
        BufferedImage source = ImageIO.read(input);
        if (source == null) throw new IOException("Not a readable image");
        NativeImage image = new NativeImage(source.getWidth(), source.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                image.setPixelRGBA(x, y, argbToAbgr(source.getRGB(x, y)));
            }
        }
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The pixel as ABGR (alpha high byte, red low byte). */
    public int getPixelRGBA(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        check(x, y);
        pixels[y * width + x] = abgr;
    }

    /** A copy of all pixels, row by row, as ABGR. */
    public int[] getPixelsRGBA() {
        check(0, 0);
        return pixels.clone();
    }

    /** Scales the source rectangle into the whole target image (nearest pixel). */
    public void resizeSubRectTo(int x, int y, int width, int height, NativeImage target) {
        for (int ty = 0; ty < target.height; ty++) {
            for (int tx = 0; tx < target.width; tx++) {
                target.setPixelRGBA(tx, ty, getPixelRGBA(x + tx * width / target.width, y + ty * height / target.height));
            }
        }
    }

    public void writeToFile(Path path) throws IOException {
        BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) target.setRGB(x, y, argbToAbgr(getPixelRGBA(x, y)));
        }
        if (!ImageIO.write(target, "png", path.toFile())) throw new IOException("No PNG writer");
    }

    public void writeToFile(File file) throws IOException {
        writeToFile(file.toPath());
    }

    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is closed");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        }
    }

    /** Swaps red and blue; the same swap turns ABGR back into ARGB. */
    private static int argbToAbgr(int argb) {
        return (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
    }

    @Override
    public void close() {
        pixels = null;
    }
}
