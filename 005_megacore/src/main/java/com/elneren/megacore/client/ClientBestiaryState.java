/*
 * Holds the bestiary entries from the latest sync and derives per-collection views from them.
 * Entries are sorted by collection order, then entry order, then id. The filtered entry lists keep
 * that order, and the collection list is deduplicated and sorted by its own order and then id.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.BestiarySyncPayload;

import java.util.Comparator;
import java.util.List;

public final class ClientBestiaryState {
    private static List<BestiarySyncPayload.Entry> entries = List.of();

    private ClientBestiaryState() {
    }

    public static void apply(BestiarySyncPayload payload) {
        // Each sync replaces the whole list with an unmodifiable sorted list, so callers can keep
        // a reference without it changing under them.
        entries = payload.entries().stream()
                .sorted(Comparator.comparingInt(BestiarySyncPayload.Entry::collectionSortOrder)
                        .thenComparingInt(BestiarySyncPayload.Entry::sortOrder)
                        .thenComparing(BestiarySyncPayload.Entry::id))
                .toList();
    }

    public static List<BestiarySyncPayload.Entry> entries() {
        return entries;
    }

    public static List<BestiarySyncPayload.Entry> entries(String collection) {
        return entries().stream()
                .filter(entry -> entry.collection().equals(collection))
                .toList();
    }

    /**
     * distinct compares all four record fields. If entries of one collection disagree on title
     * key, order or colour, that collection appears once for each variant.
     */
    public static List<Collection> collections() {
        return entries().stream()
                .map(entry -> new Collection(entry.collection(), entry.collectionTitleKey(),
                        entry.collectionSortOrder(), entry.accentColor()))
                .distinct()
                .sorted(Comparator.comparingInt(Collection::sortOrder).thenComparing(Collection::id))
                .toList();
    }

    public static void clear() {
        entries = List.of();
    }

    public record Collection(String id, String titleKey, int sortOrder, int accentColor) {
    }
}
