/*
 * Collects island definitions in insertion order, with register and definitions synchronized on
 * the class. find does not read the definitions. It looks for placed islands in the
 * RiverValleyDensity found in the level's noise-router depth, and returns empty when there is
 * none.
 */
package com.elneren.megastart.api;

import com.elneren.megastart.shelter.RiverValleyDensity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/** Contribution point for authored island candidate definitions. */
public final class OffshoreIslandRegistry {
    private static final Map<ResourceLocation, Definition> DEFINITIONS = new LinkedHashMap<>();

    private OffshoreIslandRegistry() {}

    public record Definition(ResourceLocation id, Direction direction, int radius, int plateauY, ResourceLocation biome,
                              ResourceLocation templateId) {
        public Definition(ResourceLocation id, Direction direction, int radius, int plateauY, ResourceLocation biome) {
            this(id, direction, radius, plateauY, biome, null);
        }

        public Definition {
            // Builds a throwaway island at zero positions only to reuse its range checks. The
            // template is omitted so the alignment check is skipped, and the radius match is
            // checked separately below.
            new OffshoreIsland(id, direction, BlockPos.ZERO, BlockPos.ZERO, radius, plateauY, biome);
            // A template must be registered before any definition that names it, or require
            // throws.
            if (templateId != null && OffshoreIslandTemplate.require(templateId).radius() != radius)
                throw new IllegalArgumentException("Authored island radius must cover its template");
        }
    }

    /** Each island needs a unique id and its own direction. */
    public static synchronized void register(Definition definition) {
        // Directions are horizontal and unique, so at most four definitions can ever be
        // registered. A repeated id or direction throws and leaves the map unchanged.
        if (DEFINITIONS.containsKey(definition.id()) || DEFINITIONS.values().stream()
                .anyMatch(old -> old.direction() == definition.direction()))
            throw new IllegalArgumentException("Duplicate island identity or direction: " + definition.id());
        DEFINITIONS.put(definition.id(), definition);
    }

    public static synchronized List<Definition> definitions() {
        // Returns an immutable snapshot, so later registrations do not show up in lists already
        // handed out.
        return List.copyOf(DEFINITIONS.values());
    }

    public static Optional<OffshoreIsland> find(ServerLevel level, ResourceLocation id) {
        RiverValleyDensity density = RiverValleyDensity.find(level.getChunkSource().randomState().router().depth());
        return density == null ? Optional.empty()
                : density.islands().stream().filter(site -> site.id().equals(id)).findFirst();
    }
}
