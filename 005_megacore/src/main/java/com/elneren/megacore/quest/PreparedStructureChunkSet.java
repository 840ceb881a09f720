/*
 * Indexes the loaded entries by packed chunk position, then looks up each required chunk in order,
 * so the result follows the required order. Null entries, null positions and duplicates in either
 * list throw instead of being ignored.
 */
package com.elneren.megacore.quest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.world.level.ChunkPos;

/** Selects the loaded entry for every required chunk, or nothing if any required chunk is missing. */
final class PreparedStructureChunkSet {
    private PreparedStructureChunkSet() {
    }

    static <T> Optional<List<T>> selectRequired(
            List<ChunkPos> requiredChunks,
            List<T> loadedChunks,
            Function<T, ChunkPos> position) {
        Objects.requireNonNull(requiredChunks, "requiredChunks");
        Objects.requireNonNull(loadedChunks, "loadedChunks");
        Objects.requireNonNull(position, "position");
        // Without this check an empty requirement would select nothing and still report success.
        if (requiredChunks.isEmpty()) {
            throw new IllegalArgumentException("Prepared structure requires at least one chunk");
        }
        LinkedHashMap<Long, T> loadedByPosition = new LinkedHashMap<>();
        for (T loaded : loadedChunks) {
            T value = Objects.requireNonNull(loaded, "loaded chunk");
            ChunkPos chunk = Objects.requireNonNull(position.apply(value), "loaded chunk position");
            // putIfAbsent returns the earlier entry on a repeated position, so two loaded entries
            // for one chunk fail before any required chunk is checked.
            if (loadedByPosition.putIfAbsent(chunk.toLong(), value) != null) {
                throw new IllegalArgumentException("Duplicate loaded chunk: " + chunk);
            }
        }
        Set<Long> requiredPositions = new HashSet<>();
        ArrayList<T> selected = new ArrayList<>(requiredChunks.size());
        for (ChunkPos required : requiredChunks) {
            ChunkPos chunk = Objects.requireNonNull(required, "required chunk");
            if (!requiredPositions.add(chunk.toLong())) {
                throw new IllegalArgumentException("Duplicate required chunk: " + chunk);
            }
            T loaded = loadedByPosition.get(chunk.toLong());
            if (loaded == null) {
                // The first missing chunk ends the scan, so later required chunks are not checked
                // for duplicates; e.g. required [A, B, A] with B unloaded returns empty rather
                // than a duplicate error.
                return Optional.empty();
            }
            selected.add(loaded);
        }
        return Optional.of(List.copyOf(selected));
    }
}
