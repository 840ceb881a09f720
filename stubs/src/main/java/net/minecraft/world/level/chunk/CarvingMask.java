// Stand-in for Minecraft's CarvingMask: which blocks of a chunk a carver has already cut.
package net.minecraft.world.level.chunk;

import java.util.BitSet;

public class CarvingMask {
    private final int minY;
    private final BitSet mask;

    public CarvingMask(int height, int minY) {
        this.minY = minY;
        this.mask = new BitSet(256 * height);
    }

    public void set(int x, int y, int z) {
        mask.set(index(x, y, z));
    }

    public boolean get(int x, int y, int z) {
        return mask.get(index(x, y, z));
    }

    private int index(int x, int y, int z) {
        return (x & 15) | (z & 15) << 4 | (y - minY) << 8;
    }
}
