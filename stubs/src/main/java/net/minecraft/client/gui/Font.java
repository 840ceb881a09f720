// Stand-in for Minecraft's Font: measures and wraps text with a fixed 6-pixel advance and 9-pixel lines.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        // Every code point counts 6 pixels here, whereas Minecraft's Font adds up each glyph's own
        // advance, which differs by character and grows for bold text.
        return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** The longest prefix of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fit = Math.max(0, maxWidth / ADVANCE);
        int count = text.codePointCount(0, text.length());
        return count <= fit ? text : text.substring(0, text.offsetByCodePoints(0, fit));
    }

    /** Wraps the text at spaces (or mid-word when a word is too long) into lines no wider than maxWidth. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Each line keeps only its plain text, so styles are dropped here, unlike Minecraft's
        // split, whose lines keep each piece's style.
        for (String line : wrap(text.getString(), maxWidth)) lines.add(() -> line);
        return lines;
    }

    private List<String> wrap(String text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / ADVANCE);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (candidate.length() <= perLine) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (!line.isEmpty()) lines.add(line.toString());
                line.setLength(0);
                String rest = word;
                while (rest.length() > perLine) {
                    lines.add(rest.substring(0, perLine));
                    rest = rest.substring(perLine);
                }
                line.append(rest);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    public net.minecraft.client.StringSplitter getSplitter() {
        return new net.minecraft.client.StringSplitter(this::width);
    }

    /** Queues the text into the buffers at (x, y) of the pose (nothing is drawn here); returns the x after it. */
    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, org.joml.Matrix4f pose,
                           net.minecraft.client.renderer.MultiBufferSource buffers, DisplayMode mode,
                           int backgroundColor, int packedLight) {
        // Nothing is added to the buffers in this stub; only the end x is worked out, while
        // Minecraft's Font queues the glyphs.
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow,
                           org.joml.Matrix4f pose, net.minecraft.client.renderer.MultiBufferSource buffers,
                           DisplayMode mode, int backgroundColor, int packedLight) {
        return drawInBatch(text.text(), x, y, color, dropShadow, pose, buffers, mode, backgroundColor, packedLight);
    }

    public int drawInBatch(net.minecraft.network.chat.Component text, float x, float y, int color, boolean dropShadow,
                           org.joml.Matrix4f pose, net.minecraft.client.renderer.MultiBufferSource buffers,
                           DisplayMode mode, int backgroundColor, int packedLight) {
        return drawInBatch(text.getString(), x, y, color, dropShadow, pose, buffers, mode, backgroundColor, packedLight);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
