package com.elneren.megacore.text;

import net.minecraft.network.chat.Component;

/**
 * The spelunkery table draws its words in a glyph font that the pack does not ship; this spells the
 * same word in Unicode runes, which the default font renders. Letters map one to one, so each word
 * keeps its length and the puzzle its meaning; anything else is kept as it is.
 */
public final class SpelunkeryGlyphs {
    private static final String RUNES =
            "\u16A8\u16D2\u16B2\u16DE\u16D6\u16A0\u16B7\u16BA\u16C1\u16C3\u16B4\u16DA\u16D7"
                    + "\u16BE\u16DF\u16C8\u16E9\u16B1\u16CA\u16CF\u16A2\u16A1\u16B9\u16EA\u16A3\u16C9";

    private SpelunkeryGlyphs() {
    }

    public static Component renderableRunes(Component glyphText) {
        return glyphText == null ? null : Component.literal(runes(glyphText.getString()));
    }

    static String runes(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            char upper = Character.toUpperCase(c);
            result.append(upper >= 'A' && upper <= 'Z' ? RUNES.charAt(upper - 'A') : c);
        }
        return result.toString();
    }
}
