/*
 * Keeps at most one container policy per structure id in a concurrent map, and runs it over a
 * generated structure's loaded chunks and bounds on request.
 */
package com.elneren.megacore.loot;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Maps structure ids to the container policy applied to their generated structures. */
public final class GeneratedStructureContainerPolicyRegistry {
    @FunctionalInterface
    public interface Policy {
        void apply(ServerLevel level, List<LevelChunk> loadedChunks, BoundingBox bounds);
    }

    private static final Map<ResourceLocation, Policy> POLICIES = new ConcurrentHashMap<>();

    private GeneratedStructureContainerPolicyRegistry() {
    }

    public static void register(ResourceLocation structureId, Policy policy) {
        // putIfAbsent makes the first registration win: registering the same policy instance again
        // does nothing, and registering a different one throws.
        Policy previous = POLICIES.putIfAbsent(structureId, policy);
        if (previous != null && previous != policy) {
            throw new IllegalStateException("Generated structure container policy already registered for "
                    + structureId);
        }
    }

    public static void apply(ResourceLocation structureId, ServerLevel level, List<LevelChunk> loadedChunks,
                             BoundingBox bounds) {
        Policy policy = POLICIES.get(structureId);
        // Structure ids with no registered policy are ignored.
        if (policy != null) policy.apply(level, loadedChunks, bounds);
    }
}
