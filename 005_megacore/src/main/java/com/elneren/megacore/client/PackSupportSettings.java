/*
 * Holds the support link plus English and Russian label and tooltip text. defaults reads the
 * packaged resource and fails hard. load lays an optional config file over those defaults, key by
 * key. Any error in the config file logs a warning and returns the packaged defaults whole. parse
 * requires an HTTPS URL with a host and no user info, and text enforces non-blank values and
 * length caps.
 */
package com.elneren.megacore.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

public record PackSupportSettings(String url, String enLabel, String ruLabel,
        String enTooltip, String ruTooltip) {
    public static final String RESOURCE = "/assets/megacore/branding/support.json";
    public static final String CONFIG_FILE = "megacore-support.json";

    public static PackSupportSettings defaults() {
        try (InputStream stream = Objects.requireNonNull(
                PackSupportSettings.class.getResourceAsStream(RESOURCE));
                InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            // A null fallback means every key must be present in the packaged file.
            return parse(JsonParser.parseReader(reader).getAsJsonObject(), null);
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot read packaged support settings", failure);
        }
    }

    public static PackSupportSettings load(Path path) {
        // Runs outside the try below, so a broken packaged resource still throws from load.
        PackSupportSettings defaults = defaults();
        if (!Files.exists(path)) {
            return defaults;
        }
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return parse(JsonParser.parseReader(reader).getAsJsonObject(), defaults);
        } catch (Exception failure) {
            LogUtils.getLogger().warn("Cannot read {}; using packaged support settings",
                    path, failure);
            return defaults;
        }
    }

    private static PackSupportSettings parse(JsonObject data, PackSupportSettings fallback) {
        String url = text(data, "url", fallback == null ? null : fallback.url, 2048);
        // URI.create throws IllegalArgumentException on bad syntax, and load catches it.
        var uri = URI.create(url);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getUserInfo() != null) {
            throw new IllegalArgumentException("Support link must be an HTTPS URL");
        }
        return new PackSupportSettings(url,
                text(data, "enLabel", fallback == null ? null : fallback.enLabel, 160),
                text(data, "ruLabel", fallback == null ? null : fallback.ruLabel, 160),
                text(data, "enTooltip", fallback == null ? null : fallback.enTooltip, 800),
                text(data, "ruTooltip", fallback == null ? null : fallback.ruTooltip, 800));
    }

    private static String text(JsonObject data, String key, String fallback, int maximum) {
        // A key that is present replaces the fallback even when its value is blank, and the check
        // below then rejects it rather than falling back.
        String value = data.has(key) ? data.get(key).getAsString() : fallback;
        // maximum counts UTF-16 chars, for example 160 for labels.
        if (value == null || value.isBlank() || value.length() > maximum) {
            throw new IllegalArgumentException("Invalid support setting: " + key);
        }
        return value;
    }

    public String label(String languageCode) {
        // Only an exact "ru_ru" selects Russian. Any other code, null included, gets English.
        return "ru_ru".equals(languageCode) ? ruLabel : enLabel;
    }

    public String tooltip(String languageCode) {
        return "ru_ru".equals(languageCode) ? ruTooltip : enTooltip;
    }
}
