// Stand-in for Minecraft's StaticCache2D: values for a square of chunk positions around a centre.
package net.minecraft.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

public final class StaticCache2D<T> {
    private final int minX;
    private final int minZ;
    private final int maxX;
    private final int maxZ;
    private final Map<Long, T> cache = new HashMap<>();

    private StaticCache2D(int centerX, int centerZ, int radius, BiFunction<Integer, Integer, T> factory) {
        this.minX = centerX - radius;
        this.minZ = centerZ - radius;
        this.maxX = centerX + radius;
        this.maxZ = centerZ + radius;
        for (int x = minX; x <= maxX; x++)
            for (int z = minZ; z <= maxZ; z++) cache.put(key(x, z), factory.apply(x, z));
    }

    public static <T> StaticCache2D<T> create(int centerX, int centerZ, int radius, BiFunction<Integer, Integer, T> factory) {
        return new StaticCache2D<>(centerX, centerZ, radius, factory);
    }

    public T get(int x, int z) {
        if (x < minX || x > maxX || z < minZ || z > maxZ) {
            throw new IllegalArgumentException("Requested out of range value (" + x + "," + z + ")");
        }
        return cache.get(key(x, z));
    }

    private static long key(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }
}
