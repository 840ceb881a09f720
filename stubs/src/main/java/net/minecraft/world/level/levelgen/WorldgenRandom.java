// Stand-in for Minecraft's WorldgenRandom: a seeded random source for world generation.
package net.minecraft.world.level.levelgen;

import java.util.Random;
import net.minecraft.util.RandomSource;

public class WorldgenRandom implements RandomSource {
    private final Random random;

    public WorldgenRandom(RandomSource source) {
        this.random = new Random(source.nextLong());
    }

    /** Seeds for decorating the chunk at block (minX, minZ); returns the decoration seed. */
    public long setDecorationSeed(long levelSeed, int minX, int minZ) {
        setSeed(levelSeed);
        long a = nextLong() | 1L;
        long b = nextLong() | 1L;
        long seed = minX * a + minZ * b ^ levelSeed;
        setSeed(seed);
        return seed;
    }

    /** Seeds for one feature of one decoration step. */
    public void setFeatureSeed(long decorationSeed, int index, int step) {
        setSeed(decorationSeed + index + 10000L * step);
    }

    @Override public int nextInt() { return random.nextInt(); }
    @Override public int nextInt(int bound) { return random.nextInt(bound); }
    @Override public long nextLong() { return random.nextLong(); }
    @Override public boolean nextBoolean() { return random.nextBoolean(); }
    @Override public float nextFloat() { return random.nextFloat(); }
    @Override public double nextDouble() { return random.nextDouble(); }
    @Override public double nextGaussian() { return random.nextGaussian(); }
    @Override public void setSeed(long seed) { random.setSeed(seed); }
}
