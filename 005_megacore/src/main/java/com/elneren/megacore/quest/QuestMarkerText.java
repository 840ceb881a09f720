/*
 * Encodes quest text as a string that can be sent over the network and turned back into a chat
 * Component. A wire string is plain text, a translation key behind TRANSLATION_PREFIX, a Base64
 * key-and-arguments bundle behind COMPONENT_PREFIX, or component JSON behind JSON_PREFIX.
 * normalizeForWire checks these forms and downgrades invalid ones; fromComponent and compose
 * produce them; resolve, localizedString and isLocalizedWire read them back.
 */
package com.elneren.megacore.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.elneren.megacore.text.SafeTranslation;
import com.mojang.serialization.JsonOps;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class QuestMarkerText {
    static final String TRANSLATION_PREFIX = "@megacore.translate:";
    private static final String COMPONENT_PREFIX = "@megacore.component:";
    private static final String JSON_PREFIX = "@megacore.json:";
    /**
     * Longer text makes normalizeForWire throw. resolve and isLocalizedWire therefore reject it,
     * and fromComponent and compose fail for components whose JSON exceeds the limit.
     */
    public static final int MAX_WIRE_LENGTH = 8192;
    /**
     * Captures the key, the optional fallback and the raw argument list from text such as
     * translation{key='a.b', args=[]}.
     */
    private static final Pattern LEGACY_TRANSLATION =
            Pattern.compile("^translation\\{key='([^']+)'(?:, fallback='([^']*)')?, args=\\[(.*)]}$");

    private QuestMarkerText() {}

    /**
     * Null becomes empty. JSON text must parse, or the exception propagates. Component text that
     * fails to decode loses its prefix. A prefixed invalid key is reduced to the bare key, which
     * then reads as plain text. Legacy text with a valid key and no arguments becomes prefixed;
     * otherwise its non-blank fallback or its key is kept. Example: translation{key='quest.x',
     * fallback='Hi', args=[1]} yields Hi.
     */
    public static String normalizeForWire(String rawText) {
        String text = Objects.requireNonNullElse(rawText, "");
        if (text.length() > MAX_WIRE_LENGTH) {
            throw new IllegalArgumentException("Quest text exceeds the transport limit");
        }
        if (text.startsWith(JSON_PREFIX)) {
            decodeJson(text);
            return text;
        }
        if (text.startsWith(COMPONENT_PREFIX)) {
            return decodeComponent(text) == null ? text.substring(COMPONENT_PREFIX.length()) : text;
        }
        if (text.startsWith(TRANSLATION_PREFIX)) {
            String key = text.substring(TRANSLATION_PREFIX.length());
            return validTranslationKey(key) ? text : key;
        }
        Matcher legacy = LEGACY_TRANSLATION.matcher(text);
        if (!legacy.matches()) return text;
        String key = legacy.group(1);
        String fallback = Objects.requireNonNullElse(legacy.group(2), "");
        String arguments = legacy.group(3).trim();
        if (validTranslationKey(key) && arguments.isEmpty()) return TRANSLATION_PREFIX + key;
        return fallback.isBlank() ? key : fallback;
    }

    /**
     * A bare translatable with no arguments, fallback, siblings or style, and with a valid key,
     * gets the short prefixed form. Anything else is serialized through the component codec and
     * passed through normalizeForWire for the length check.
     */
    public static String fromComponent(Component component) {
        if (component == null) return "";
        if (component.getContents() instanceof TranslatableContents translatable
                && translatable.getArgs().length == 0
                && translatable.getFallback() == null
                && component.getSiblings().isEmpty()
                && component.getStyle().isEmpty()
                && validTranslationKey(translatable.getKey())) {
            return TRANSLATION_PREFIX + translatable.getKey();
        }
        String wire = JSON_PREFIX + ComponentSerialization.CODEC
                .encodeStart(JsonOps.INSTANCE, component)
                .getOrThrow()
                .toString();
        return normalizeForWire(wire);
    }

    /**
     * Forms are tried in order: JSON first, then the Base64 bundle, whose arguments are themselves
     * wire strings resolved recursively, then a prefixed key. Whatever remains is shown literally.
     */
    public static Component resolve(String wireText) {
        String normalized = normalizeForWire(wireText);
        if (normalized.startsWith(JSON_PREFIX)) return decodeJson(normalized);
        LocalizedComponent compound = decodeComponent(normalized);
        if (compound != null) {
            Object[] arguments = compound.arguments().stream()
                    .map(QuestMarkerText::resolve).toArray();
            return SafeTranslation.component(compound.key(), arguments);
        }
        if (normalized.startsWith(TRANSLATION_PREFIX)) {
            return SafeTranslation.component(normalized.substring(TRANSLATION_PREFIX.length()));
        }
        return Component.literal(normalized);
    }

    public static String localizedString(String wireText) {
        return resolve(wireText).getString();
    }

    /**
     * An invalid key throws before any argument is resolved. Each argument becomes a component,
     * and the translatable built from them is encoded through fromComponent.
     */
    public static String compose(String translationKey, String... wireArguments) {
        if (!validTranslationKey(translationKey)) {
            throw new IllegalArgumentException("Invalid quest component translation key: " + translationKey);
        }
        Object[] arguments = Arrays.stream(wireArguments)
                .map(QuestMarkerText::resolve)
                .toArray();
        return fromComponent(SafeTranslation.component(translationKey, arguments));
    }

    /**
     * After normalization, an invalid key or an undecodable bundle has lost its prefix, so it
     * counts as plain text here.
     */
    public static boolean isLocalizedWire(String text) {
        String normalized = normalizeForWire(text);
        return normalized.startsWith(TRANSLATION_PREFIX)
                || normalized.startsWith(JSON_PREFIX)
                || decodeComponent(normalized) != null;
    }

    private static Component decodeJson(String wireText) {
        return ComponentSerialization.CODEC.parse(
                JsonOps.INSTANCE,
                JsonParser.parseString(wireText.substring(JSON_PREFIX.length()))).getOrThrow();
    }

    /**
     * The payload is URL-safe Base64 of UTF-8 lines: the first line is the key and each later line
     * is one argument wire string. Splitting with limit -1 keeps trailing empty arguments. Bad
     * Base64 throws IllegalArgumentException, which is caught and turned into null.
     */
    private static LocalizedComponent decodeComponent(String wireText) {
        if (wireText == null || !wireText.startsWith(COMPONENT_PREFIX)) return null;
        try {
            String decoded = new String(Base64.getUrlDecoder()
                    .decode(wireText.substring(COMPONENT_PREFIX.length())), StandardCharsets.UTF_8);
            String[] parts = decoded.split("\\n", -1);
            if (parts.length == 0 || !validTranslationKey(parts[0])) return null;
            return new LocalizedComponent(parts[0], List.of(parts).subList(1, parts.length));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private record LocalizedComponent(String key, List<String> arguments) {}

    /**
     * Accepts 1 to 256 characters, each a lowercase letter, a digit or one of . _ - :. For
     * example, Quest.Title is rejected because of its uppercase letters.
     */
    private static boolean validTranslationKey(String key) {
        if (key == null || key.isBlank() || key.length() > 256) return false;
        for (int index = 0; index < key.length(); index++) {
            char character = key.charAt(index);
            if ((character < 'a' || character > 'z')
                    && (character < '0' || character > '9')
                    && character != '.'
                    && character != '_'
                    && character != '-'
                    && character != ':') return false;
        }
        return true;
    }
}
