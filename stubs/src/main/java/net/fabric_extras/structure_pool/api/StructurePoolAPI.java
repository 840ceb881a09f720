// Stand-in for the structure pool library's StructurePoolAPI: records pieces injected into template pools.
package net.fabric_extras.structure_pool.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

public final class StructurePoolAPI {
    private static final Map<ResourceLocation, Map<ResourceLocation, Integer>> WEIGHTS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Map<ResourceLocation, Integer>> LIMITS = new ConcurrentHashMap<>();

    private StructurePoolAPI() {
    }

    /** Adds (or re-weights) a structure piece in the pool; the same piece is never listed twice. */
    public static void injectIntoStructurePool(MinecraftServer server, ResourceLocation pool, ResourceLocation structure, int weight) {
        WEIGHTS.computeIfAbsent(pool, p -> new LinkedHashMap<>()).put(structure, weight);
    }

    /** At most limit copies of the piece per generated structure. */
    public static void limitSpawn(ResourceLocation pool, ResourceLocation structure, int limit) {
        LIMITS.computeIfAbsent(pool, p -> new LinkedHashMap<>()).put(structure, limit);
    }

    public static Map<ResourceLocation, Integer> injected(ResourceLocation pool) {
        return Map.copyOf(WEIGHTS.getOrDefault(pool, Map.of()));
    }
}
