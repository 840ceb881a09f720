/*
 * Builds camera-relative billboard quads for the far storm from a distant height grid. Each
 * sampled cell gets an alpha from storm strength, the region's edge strength and camera distance.
 * Layers of quads are stacked from above the ground toward the ceiling, and each quad's four
 * vertices are written to the output.
 */
package com.elneren.megabossesrise.client;

import com.elneren.megabossesrise.WhiteIslandStorm;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

public final class StormDistantMesh {
    private StormDistantMesh() {
    }

    public static void emit(StormDistantSurface surface, WhiteIslandStorm region, Vec3 camera,
                            Vector3fc right, Vector3fc up, float strength, double ceiling,
                            double time, StormParticleMesh.Vertex out) {
        if (!surface.valid()) return;
        // Sample every fourth cell and stack billboard layers from the ground up to the ceiling
        for (int z = 2; z < 127; z += 4) {
            for (int x = 2; x < 127; x += 4) {
                int ground = surface.height(x, z);
                if (ground == Integer.MAX_VALUE) continue;
                // Cell centre in world blocks; with origin x 1000, step 8 and x 2, this gives 1000
                // + 16 + 4 = 1020.
                double px = surface.x() + x * surface.step() + surface.step() / 2.0;
                double pz = surface.z() + z * surface.step() + surface.step() / 2.0;
                float edge = region.strength(px, pz);
                if (edge == 0.0F) continue;
                double horizontal = Math.hypot(px - camera.x, pz - camera.z);
                float distant = 1.0F - StormApproach.fade(horizontal - 48.0, 64.0);
                float alpha = strength * edge * distant * 0.22F;
                if (alpha <= 0.0001F) continue;
                double drift = Math.sin(time * 0.012 + px * 0.03 + pz * 0.02) * 4.0;
                // Layers start 24 blocks above ground, every 36 blocks, while below ceiling minus
                // 16; with ground 64 and ceiling 160 they sit at 88 and 124.
                for (double py = ground + 24; py < ceiling - 16.0; py += 36.0) {
                    float layerAlpha = alpha * StormVisibility.altitude(py, ceiling);
                    for (int n = 0; n < 4; n++) {
                        // Corners 0 to 3 map to (u, v) of (0,0), (1,0), (1,1), (0,1); each quad
                        // spans four cells wide and 64 blocks tall along the camera's right and up
                        // vectors.
                        float u = n == 1 || n == 2 ? 1.0F : 0.0F;
                        float v = n >= 2 ? 1.0F : 0.0F;
                        float dx = (u * 2.0F - 1.0F) * surface.step() * 4.0F;
                        float dy = (v * 2.0F - 1.0F) * 32.0F;
                        double y = py + right.y() * dx + up.y() * dy;
                        // Height above ground plus 64, in sixteenths of a block, clamped to
                        // 0..32767; a vertex 10 blocks above ground gives 74 * 16 = 1184.
                        int height = Math.clamp(Math.round((y - ground + 64.0) * 16.0), 0, 32767);
                        out.add((float) (px + drift - camera.x) + right.x() * dx + up.x() * dy,
                                (float) (y - camera.y),
                                (float) (pz - camera.z) + right.z() * dx + up.z() * dy,
                                u, v, layerAlpha, height);
                    }
                }
            }
        }
    }
}
