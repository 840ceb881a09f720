/*
 * Supplies pack defaults for a first launch: when the options file doesn't exist yet, read builds
 * resource pack lists from a JSON template, and apply writes them into the game options with
 * English as the language. Any IO or parse failure is logged and leaves the options unchanged.
 */
package com.elneren.megacore.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Options;

public final class ClientFirstLaunchOptions
{
    private ClientFirstLaunchOptions() {}

    public record Defaults(List<String> resourcePacks, List<String> incompatibleResourcePacks) {}

    public static Optional<Defaults> read(Path optionsFile) throws IOException
    {
        // An existing options file means this isn't a first launch, so nothing is returned and the
        // player's settings stay as they are.
        if (Files.exists(optionsFile))
        {
            return Optional.empty();
        }
        // The template path is config/megacore under the options file's folder; when the template
        // is missing, both lists come out empty but the defaults are still applied.
        Path template = optionsFile.getParent().resolve("config/megacore/first-launch-options.json");
        JsonObject json = Files.isRegularFile(template)
                ? JsonParser.parseString(Files.readString(template)).getAsJsonObject()
                : new JsonObject();
        return Optional.of(new Defaults(strings(json, "resourcePacks"), strings(json, "incompatibleResourcePacks")));
    }

    public static void apply(Options options)
    {
        try
        {
            read(options.getFile().toPath()).ifPresent(defaults ->
            {
                options.languageCode = "en_us";
                options.resourcePacks = new ArrayList<>(defaults.resourcePacks());
                options.incompatibleResourcePacks = new ArrayList<>(defaults.incompatibleResourcePacks());
            });
        }
        catch (IOException | RuntimeException exception)
        {
            LogUtils.getLogger().error("Cannot read pack first-launch options", exception);
        }
    }

    private static List<String> strings(JsonObject json, String key)
    {
        // A missing key gives an empty list; a value that isn't an array of strings throws, and
        // apply catches and logs that.
        if (!json.has(key))
        {
            return List.of();
        }
        List<String> values = new ArrayList<>();
        for (JsonElement value : json.getAsJsonArray(key))
        {
            values.add(value.getAsString());
        }
        return List.copyOf(values);
    }
}
