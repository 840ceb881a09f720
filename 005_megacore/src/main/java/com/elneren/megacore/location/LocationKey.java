/*
 * Identifies one installation by definition id and instance UUID, written as "definitionId#uuid".
 * worldSingleton derives a name-based UUID from the definition id, so repeated calls for the same
 * id always give an equal key.
 */
package com.elneren.megacore.location;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Stable identity of an authored installation. */
public record LocationKey(ResourceLocation definitionId, UUID instanceId) {
    public LocationKey {
        Objects.requireNonNull(definitionId, "definitionId");
        Objects.requireNonNull(instanceId, "instanceId");
    }

    public static LocationKey worldSingleton(ResourceLocation definitionId) {
        return new LocationKey(definitionId,
                UUID.nameUUIDFromBytes(("authored-location/world/" + definitionId)
                        .getBytes(StandardCharsets.UTF_8)));
    }

    public String serialized() {
        return definitionId + "#" + instanceId;
    }

    /**
     * Splits at the last '#'. It returns null instead of throwing when the separator is missing,
     * first or last, when the id does not parse, or when the UUID text is invalid.
     */
    public static LocationKey parse(String raw) {
        int separator = raw.lastIndexOf('#');
        if (separator <= 0 || separator == raw.length() - 1)
            return null;
        ResourceLocation definitionId = ResourceLocation.tryParse(raw.substring(0, separator));
        if (definitionId == null)
            return null;
        try {
            return new LocationKey(definitionId, UUID.fromString(raw.substring(separator + 1)));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
