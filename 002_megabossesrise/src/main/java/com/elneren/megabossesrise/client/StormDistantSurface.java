/*
 * Keeps a 129 by 129 grid of surface heights around the camera for StormAtmosphere. update wraps
 * the client level's motion-blocking heightmap as a HeightSource and calls sample, which picks a
 * stride from the view range, snaps the grid origin, fills only cells near the storm region and
 * hands the grid on. Integer.MAX_VALUE marks a cell that was skipped or lies over an unloaded
 * chunk.
 */
package com.elneren.megabossesrise.client;

import com.elneren.megabossesrise.WhiteIslandStorm;

import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/// Fixed-stride grid of surface heights around the camera, sampled only near the storm region.
public final class StormDistantSurface {
    public static final int WIDTH = 129;
    /**
     * Stored row by row, dz then dx; Integer.MAX_VALUE means no known height.
     */
    private final int[] heights = new int[WIDTH * WIDTH];
    private int x;
    private int z;
    private int step = 8;
    private boolean valid;
    private long nextSample;

    public void clear() {
        valid = false;
        nextSample = 0;
        Arrays.fill(heights, Integer.MAX_VALUE);
    }

    public boolean valid() { return valid; }
    public int x() { return x; }
    public int z() { return z; }
    public int step() { return step; }
    /**
     * dx and dz are cell indices from 0 to WIDTH - 1, not block offsets; the cell's block is x() +
     * dx * step().
     */
    public int height(int dx, int dz) { return heights[dz * WIDTH + dx]; }

    public void update(ClientLevel level, Vec3 camera, WhiteIslandStorm region, int range) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        sample(level.getGameTime(), camera, region, range, (px, pz) -> {
            pos.set(px, 0, pz);
            // Unloaded chunks give the MAX_VALUE sentinel, which sample treats as an unknown cell.
            return level.hasChunkAt(pos) ? level.getHeight(Heightmap.Types.MOTION_BLOCKING, px, pz) : Integer.MAX_VALUE;
        });
    }

    /// Regeneration follows grid translation, a stride change, or a
    /// once-per-second interval.
    public void sample(long tick, Vec3 camera, WhiteIslandStorm region, int range, HeightSource source) {
        int stride = 8;
        while (stride * 60 < range + 64) stride *= 2;
        int anchor = stride * 4;
        int cameraX = (int) Math.floor(camera.x);
        int cameraZ = (int) Math.floor(camera.z);
        // Snapping to four-cell anchors keeps the grid still while the camera moves inside one
        // anchor, and subtracting 64 strides centres it on the camera.
        int nextX = Math.floorDiv(cameraX, anchor) * anchor - (WIDTH / 2) * stride;
        int nextZ = Math.floorDiv(cameraZ, anchor) * anchor - (WIDTH / 2) * stride;
        if (valid && nextX == x && nextZ == z && step == stride && tick < nextSample) return;
        x = nextX;
        z = nextZ;
        step = stride;
        nextSample = tick + 20;
        Arrays.fill(heights, Integer.MAX_VALUE);
        for (int dz = 0; dz < WIDTH; dz++) for (int dx = 0; dx < WIDTH; dx++) {
            int px = x + dx * step, pz = z + dz * step;
            // Cells whose centre is more than 48 blocks plus one stride from the storm region stay
            // MAX_VALUE.
            if (StormApproach.distance(region, px + step / 2.0, pz + step / 2.0) > 48 + step) continue;
            int top = Integer.MIN_VALUE;
            for (int n = 0; n < 5; n++) {
                // n = 0..3 are the four corners (offsets 0 or step - 1) and n = 4 the centre; the
                // cell keeps the highest sample, and one unloaded sample marks it unknown.
                int sample = source.at(px + (n == 4 ? step / 2 : n % 2 * (step - 1)), pz + (n == 4 ? step / 2 : n / 2 * (step - 1)));
                if (sample == Integer.MAX_VALUE) { top = Integer.MAX_VALUE; break; }
                top = Math.max(top, sample);
            }
            heights[dz * WIDTH + dx] = top;
        }
        valid = true;
        StormAtmosphere.distantSurface(x, z, WIDTH, step, heights);
    }

    @FunctionalInterface public interface HeightSource { int at(int x, int z); }
}
