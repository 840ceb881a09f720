/*
 * Holds the fast-travel locations the server last sent: apply replaces the whole list, lookups
 * read it, and clear, called on logout, resets it to an empty list.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.FastTravelSyncPayload;
import com.elneren.megacore.text.SafeTranslation;

import java.util.List;
import java.util.Optional;

public final class ClientFastTravelState
{
    private static List<FastTravelSyncPayload.Entry> locations = List.of();

    private ClientFastTravelState() {}

    public static void apply(FastTravelSyncPayload payload)
    {
        locations = payload.locations();
    }

    public static List<FastTravelSyncPayload.Entry> locations()
    {
        return locations;
    }

    public static Optional<FastTravelSyncPayload.Entry> find(String id)
    {
        // Returns the first entry whose id equals the given one, or empty when none matches.
        return locations.stream().filter(location -> location.id().equals(id)).findFirst();
    }

    public static String localizedName(FastTravelSyncPayload.Entry location)
    {
        return SafeTranslation.string(location.nameKey());
    }

    public static void clear()
    {
        locations = List.of();
    }
}
