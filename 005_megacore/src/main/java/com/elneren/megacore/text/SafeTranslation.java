/*
 * Builds chat components from translation keys, always with a readable fallback. Keys are trimmed
 * and checked: lowercase ASCII letters, digits and . _ - : only, at most 256 characters. An
 * invalid key renders its sanitized fallback as a literal instead. When no fallback is given, one
 * is derived from the key's last segment, or from the last two segments when the last one is
 * generic.
 */
package com.elneren.megacore.text;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class SafeTranslation {
    private static final int MAX_KEY_LENGTH = 256;
    /**
     * A longer fallback is cut to 159 characters plus an ellipsis.
     */
    private static final int MAX_FALLBACK_LENGTH = 160;
    private static final String DEFAULT_FALLBACK = "Text unavailable";
    /**
     * A last segment from this set says too little alone, so fallbackFromKey puts the segment
     * before it in front.
     */
    private static final Set<String> GENERIC_SUFFIXES = Set.of(
            "body", "description", "label", "message", "name", "text", "title");

    private SafeTranslation() {
    }

    public static MutableComponent component(String translationKey, Object... arguments) {
        return componentWithFallback(translationKey, fallbackFromKey(translationKey), arguments);
    }

    /**
     * Trimmed input that passes validKey is treated as a key, so "hello" is translated while
     * "Hello world" is shown literally. Null becomes the default fallback.
     */
    public static MutableComponent componentOrLiteral(String translationKeyOrText) {
        String value = Objects.requireNonNullElse(translationKeyOrText, "").trim();
        if (validKey(value)) {
            return component(value);
        }
        return Component.literal(sanitizeFallback(value));
    }

    public static MutableComponent componentWithFallback(String translationKey, String fallback, Object... arguments) {
        // The fallback is sanitized even for a valid key, because translatableWithFallback shows
        // it when the key has no translation. Arguments are dropped when the key is invalid.
        String safeFallback = sanitizeFallback(fallback);
        String safeKey = Objects.requireNonNullElse(translationKey, "").trim();
        if (!validKey(safeKey)) {
            return Component.literal(safeFallback);
        }
        return Component.translatableWithFallback(safeKey, safeFallback, arguments);
    }

    public static String string(String translationKey, Object... arguments) {
        return component(translationKey, arguments).getString();
    }

    public static String stringWithFallback(String translationKey, String fallback, Object... arguments) {
        return componentWithFallback(translationKey, fallback, arguments).getString();
    }

    /**
     * Trace for "megacore:tower.entry.name": lowercased, then split into [megacore, tower, entry,
     * name]; "name" is generic, so the token becomes "entry name" and the result "Entry name".
     */
    static String fallbackFromKey(String translationKey) {
        String key = Objects.requireNonNullElse(translationKey, "").trim().toLowerCase(Locale.ROOT);
        if (!validKey(key)) {
            return DEFAULT_FALLBACK;
        }
        String[] segments = key.split("[.:]");
        // A key made only of separators, such as "...", splits into zero segments because trailing
        // empty strings are dropped.
        if (segments.length == 0) {
            return DEFAULT_FALLBACK;
        }
        String token = segments[segments.length - 1];
        if (GENERIC_SUFFIXES.contains(token) && segments.length >= 2) {
            token = segments[segments.length - 2] + " " + token;
        }
        token = token.replace('_', ' ').replace('-', ' ').trim();
        if (token.isBlank()) {
            return DEFAULT_FALLBACK;
        }
        // Uppercases by code point, so a leading supplementary character is not split in half.
        int first = token.codePointAt(0);
        int firstLength = Character.charCount(first);
        return new StringBuilder(token.length())
                .appendCodePoint(Character.toUpperCase(first))
                .append(token.substring(firstLength))
                .toString();
    }

    private static String sanitizeFallback(String fallback) {
        // Line breaks and runs of whitespace collapse to single spaces; a blank result becomes the
        // default text.
        String text = Objects.requireNonNullElse(fallback, "")
                .replace('\r', ' ')
                .replace('\n', ' ')
                .trim()
                .replaceAll("\\s+", " ");
        if (text.isBlank()) {
            return DEFAULT_FALLBACK;
        }
        if (text.length() <= MAX_FALLBACK_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_FALLBACK_LENGTH - 1) + '…';
    }

    private static boolean validKey(String key) {
        if (key.isBlank() || key.length() > MAX_KEY_LENGTH) {
            return false;
        }
        for (int index = 0; index < key.length(); index++) {
            char character = key.charAt(index);
            boolean allowed = character >= 'a' && character <= 'z'
                    || character >= '0' && character <= '9'
                    || character == '.' || character == '_' || character == '-' || character == ':';
            if (!allowed) {
                return false;
            }
        }
        return true;
    }
}
