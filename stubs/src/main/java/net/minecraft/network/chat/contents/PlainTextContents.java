// Stand-in for Minecraft's PlainTextContents: literal text content.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/**
 * A record here, an interface in Minecraft.
 */
public record PlainTextContents(String text) implements ComponentContents {
    public static final PlainTextContents EMPTY = new PlainTextContents("");

    @Override
    public String plainText() {
        return text;
    }

    @Override
    public String toString() {
        return "literal{" + text + "}";
    }
}
