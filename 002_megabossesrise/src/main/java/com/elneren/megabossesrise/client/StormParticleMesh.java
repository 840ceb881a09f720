/*
 * Turns one particle into a camera-facing quad. It interpolates the particle between its previous
 * and current position, takes opacity from StormParticleField.alpha, rotates the quad within the
 * camera's right/up plane and passes four camera-relative vertices, each with a packed height, to
 * the Vertex callback.
 */
package com.elneren.megabossesrise.client;

import org.joml.Vector3fc;

/// Orientation and vertex encoding for storm particle quads.
public final class StormParticleMesh {
    private StormParticleMesh() {}

    public static void emit(StormParticleField.Particle particle, double cx, double cy, double cz,
            Vector3fc right, Vector3fc up, float partial, float gridFade, int seaLevel, Vertex out) {
        double sx = particle.ox + (particle.x - particle.ox) * partial;
        double sy = particle.oy + (particle.y - particle.oy) * partial;
        double sz = particle.oz + (particle.z - particle.oz) * partial;
        float alpha = StormParticleField.alpha(particle,
                Math.sqrt(StormParticleField.distanceSq(sx, sy, sz, cx, cy, cz)), partial, gridFade);
        // Fully faded particles emit nothing.
        if (alpha <= 0) return;
        // Clouds turn slowly with age; grains align with this tick's motion projected onto the
        // screen axes, so they point along their travel.
        float angle = particle.cloud
                ? particle.rotation + 0.0008f * (particle.age + partial)
                : (float) Math.atan2((particle.x - particle.ox) * up.x() + (particle.y - particle.oy) * up.y()
                        + (particle.z - particle.oz) * up.z(),
                (particle.x - particle.ox) * right.x() + (particle.y - particle.oy) * right.y()
                        + (particle.z - particle.oz) * right.z());
        float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
        float[] u = { 0, 1, 1, 0 }, v = { 0, 0, 1, 1 };
        for (int i = 0; i < 4; i++) {
            // Corners run (0,0), (1,0), (1,1), (0,1); the width is stretched by elongation.
            float localX = (u[i] * 2 - 1) * particle.size * particle.elongation;
            float localY = (v[i] * 2 - 1) * particle.size;
            float rotatedX = cos * localX - sin * localY, rotatedY = sin * localX + cos * localY;
            // Height above sea level plus 64, in sixteenths of a block and clamped to a short's
            // range: a corner at sea level packs to 1,024, and one 64 or more blocks below packs
            // to 0.
            int height = Math.clamp(Math.round((sy + right.y() * rotatedX + up.y() * rotatedY
                    - seaLevel + 64) * 16), 0, Short.MAX_VALUE);
            out.add((float) (sx - cx) + right.x() * rotatedX + up.x() * rotatedY,
                    (float) (sy - cy) + right.y() * rotatedX + up.y() * rotatedY,
                    (float) (sz - cz) + right.z() * rotatedX + up.z() * rotatedY,
                    u[i], v[i], alpha, height);
        }
    }

    public interface Vertex { void add(float x, float y, float z, float u, float v, float a, int height); }
}
