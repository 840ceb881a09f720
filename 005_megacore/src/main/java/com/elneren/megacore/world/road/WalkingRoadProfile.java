/*
 * Loads walking-road tuning from a bundled JSON resource once, when the class is initialised, and
 * exposes the values as int constants.
 */
package com.elneren.megacore.world.road;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Shared tuning for the walking-road rule, read from the bundled profile. */
public final class WalkingRoadProfile {
    /**
     * Declared before the constants because static initialisers run in text order and the
     * constants read from it.
     */
    private static final JsonObject DATA = read();
    public static final int HALF_WIDTH = DATA.get("half_width").getAsInt();
    public static final int TORCH_SPACING = DATA.get("torch_spacing").getAsInt();
    public static final int POST_OFFSET = DATA.get("post_offset").getAsInt();

    private WalkingRoadProfile() {}

    private static JsonObject read() {
        try (var input = WalkingRoadProfile.class.getResourceAsStream(
                "/data/megacore/roads/walking_profile.json")) {
            // A missing resource or an I/O failure becomes an IllegalStateException during class
            // initialisation, so the class fails to load rather than yielding constants.
            if (input == null) throw new IllegalStateException("Missing walking road profile");
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }
}
