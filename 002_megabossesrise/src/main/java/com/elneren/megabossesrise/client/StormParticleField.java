/*
 * Simulates the camera-local storm particles as one list of cloud and grain particles drawn from a
 * shared seeded Random. tick moves every particle with the wind, drops those that aged out,
 * strayed past a fixed radius or lost exposure, and spawns new ones around the camera. For sand it
 * hands off to tickSand, which keeps wind-shifted spawn volumes around the camera and replaces
 * particles that leave them from the regions the volumes entered. alpha, shared with the mesh
 * code, combines age and distance fades, and coverage reports the sand state as text.
 */
package com.elneren.megabossesrise.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/// Camera-local particle state: exposure, placement and fade.
public final class StormParticleField {
    public static final double RANGE = 32;
    public static final int MAX_CLOUDS = 2_200;
    public static final int MAX_GRAINS = 1_400;
    private final Random random;
    private final ArrayList<Particle> particles = new ArrayList<>(MAX_CLOUDS + MAX_GRAINS);
    private StormSpawnVolume cloudVolume;
    private StormSpawnVolume grainVolume;
    /**
     * Camera position from the previous sand tick and the camera movement since then, both read by
     * coverage.
     */
    private double lastX, lastY, lastZ, dx, dy, dz;
    /**
     * Per-tick sand counts of particles that left their volume and of edge replacements, reported
     * by coverage.
     */
    private int escapedClouds, escapedGrains, edgeClouds, edgeGrains;

    public StormParticleField(long seed) { this.random = new Random(seed); }
    public List<Particle> particles() { return particles; }
    public void clear() {
        particles.clear();
        // Null volumes make the next sand tick start with a full fill.
        cloudVolume = grainVolume = null;
        dx = dy = dz = 0;
    }

    public void tick(double cx, double cy, double cz, double windX, double windZ, double speed,
            boolean sandy, int grainRate, Exposure exposure) {
        if (sandy) {
            tickSand(cx, cy, cz, windX, windZ, speed, grainRate, exposure);
            return;
        }
        boolean initialFill = particles.isEmpty();
        for (Particle particle : particles) {
            // The previous position is kept so rendering can interpolate between ticks.
            particle.ox = particle.x;
            particle.oy = particle.y;
            particle.oz = particle.z;
            // Clouds drift at 30% of the wind speed.
            double layerSpeed = particle.cloud ? speed * 0.30 : speed;
            particle.x += windX * layerSpeed;
            particle.z += windZ * layerSpeed;
            if (particle.cloud) particle.y += Math.sin(particle.age * 0.08 + particle.rotation) * 0.012;
            else if (sandy) particle.y += Math.sin(particle.age) * 0.008;
            else particle.y -= 0.085;
            particle.age++;
        }
        particles.removeIf(p -> p.age >= p.duration
                || distanceSq(p.x, p.y, p.z, cx, cy, cz) > (p.cloud ? 38 * 38 : 22 * 22)
                || !exposure.exposed(p.x, p.y, p.z));

        int clouds = (int) particles.stream().filter(p -> p.cloud).count();
        int grains = particles.size() - clouds;
        // An empty list gets a large one-time burst so the field starts full; later ticks try at
        // most 160 clouds, and attempts rejected by exposure still count.
        int attempts = initialFill ? 11_000 : 160;
        for (int i = 0; i < attempts && clouds < MAX_CLOUDS; i++) {
            Particle particle = spawn(cx, cy, cz, true, sandy);
            if (!exposure.exposed(particle.x, particle.y, particle.z)) continue;
            // Scatters starting ages so the first clouds do not fade in together; durations start
            // at 100, so the bound is at least 75.
            if (initialFill) particle.age = random.nextInt(particle.duration - 25);
            particles.add(particle);
            clouds++;
        }
        for (int i = 0; i < grainRate * (initialFill ? 6 : 1) && grains < MAX_GRAINS; i++) {
            Particle particle = spawn(cx, cy, cz, false, sandy);
            if (!exposure.exposed(particle.x, particle.y, particle.z)) continue;
            particles.add(particle);
            grains++;
        }
    }

    /// Advects the particles with the wind; particles that leave their volume are
    /// replaced from the slabs the volume moved into, then the regular rate tops up.
    private void tickSand(double cx, double cy, double cz, double wx, double wz, double speed, int grainRate, Exposure exposure) {
        // The first sand tick after construction or clear has no previous volume, so it fills from
        // scratch and reports zero movement.
        boolean fullFill = cloudVolume == null;
        dx = fullFill ? 0 : cx - lastX;
        dy = fullFill ? 0 : cy - lastY;
        dz = fullFill ? 0 : cz - lastZ;
        lastX = cx;
        lastY = cy;
        lastZ = cz;
        StormSpawnVolume clouds = StormSpawnVolume.around(cx, cy, cz, true);
        StormSpawnVolume grains = StormSpawnVolume.around(cx, cy, cz, false);
        // The old volume, shifted by this tick's cloud drift, is compared with the new one to find
        // the slabs particles can newly enter from.
        java.util.List<StormSpawnVolume> cloudEntry = clouds
                .outside(fullFill ? null : cloudVolume.move(wx * speed * .30, 0, wz * speed * .30));
        java.util.List<StormSpawnVolume> grainEntry = grains
                .outside(fullFill ? null : grainVolume.move(wx * speed, 0, wz * speed));
        cloudVolume = clouds;
        grainVolume = grains;
        edgeClouds = edgeGrains = escapedClouds = escapedGrains = 0;
        int liveClouds = 0, liveGrains = 0;
        for (Iterator<Particle> iterator = particles.iterator(); iterator.hasNext();) {
            Particle particle = iterator.next();
            particle.ox = particle.x;
            particle.oy = particle.y;
            particle.oz = particle.z;
            double layerSpeed = speed * (particle.cloud ? 0.30 : 1);
            particle.x += wx * layerSpeed;
            particle.z += wz * layerSpeed;
            particle.y += particle.cloud ? Math.sin(particle.age * 0.08 + particle.rotation) * .012 : Math.sin(particle.age) * .008;
            particle.age++;
            // Only particles that leave their volume count as escaped; age and exposure removals
            // are not replaced at the edge.
            if (!(particle.cloud ? clouds : grains).contains(particle.x, particle.y, particle.z)) {
                if (particle.cloud) escapedClouds++; else escapedGrains++;
                iterator.remove();
            } else if (particle.age >= particle.duration || !exposure.exposed(particle.x, particle.y, particle.z))
                iterator.remove();
            else if (particle.cloud) liveClouds++; else liveGrains++;
        }
        // The grain cap scales with the rate: 20 gives 480, while 100 would give 2,400 and is cut
        // to 1,400.
        int grainCapacity = Math.min(MAX_GRAINS, Math.max(0, grainRate) * 24);
        // Each escaped particle earns one replacement in an entry slab, so the count stays level
        // as the volume moves; a full fill aims at the whole cap instead.
        edgeClouds = refill(cloudEntry, true, fullFill ? MAX_CLOUDS : escapedClouds, MAX_CLOUDS - liveClouds, true, exposure);
        edgeGrains = refill(grainEntry, false, fullFill ? grainCapacity : escapedGrains, grainCapacity - liveGrains, true, exposure);
        liveClouds += edgeClouds;
        liveGrains += edgeGrains;
        // After edge replacement the normal rate tops up anywhere in the volume, within what the
        // caps still allow.
        refill(java.util.List.of(clouds), true, 160, MAX_CLOUDS - liveClouds, false, exposure);
        refill(java.util.List.of(grains), false, grainRate, grainCapacity - liveGrains, false, exposure);
    }

    private int refill(java.util.List<StormSpawnVolume> slabs, boolean cloud, int rate, int capacity, boolean edge, Exposure exposure) {
        // Negative rate or capacity clamps to zero; edge refills get six attempts per particle
        // because exposure rejections are expected near the boundary.
        int limit = Math.min(Math.max(0, rate), Math.max(0, capacity));
        int added = 0;
        int attempts = edge ? limit * 6 : limit;
        if (slabs.isEmpty()) return 0;
        for (int i = 0; i < attempts && added < limit; i++) {
            StormSpawnVolume volume = StormSpawnVolume.sample(slabs, random);
            if (volume == null) break;
            Particle particle = spawn(0, 0, 0, cloud, true);
            // Setting the previous position to match keeps the new particle from interpolating in
            // from the origin.
            particle.x = particle.ox = volume.x0() + random.nextDouble() * (volume.x1() - volume.x0());
            particle.y = particle.oy = volume.y0() + random.nextDouble() * (volume.y1() - volume.y0());
            particle.z = particle.oz = volume.z0() + random.nextDouble() * (volume.z1() - volume.z0());
            if (!exposure.exposed(particle.x, particle.y, particle.z)) continue;
            if (edge) {
                int fade = cloud ? 20 : 3;
                int finalFade = cloud ? 25 : 5;
                // Edge particles start after alpha's fade-in and before its fade-out, so they
                // appear at full opacity; a cloud with duration 100 gets an age from 20 to 74.
                particle.age = fade + random.nextInt(particle.duration - fade - finalFade);
            }
            particles.add(particle);
            added++;
        }
        return added;
    }

    public String coverage() {
        /// Splits cloud weight and grain counts ahead of and behind the direction of travel.
        double cloudFront = 0, cloudBack = 0;
        int grainFront = 0, grainBack = 0;
        // Per-tick camera movement; below 0.001 the front/back split falls back to the sign of the
        // x offset.
        double total = Math.sqrt(dx * dx + dy * dy + dz * dz);
        for (Particle particle : particles) {
            // Offsets are taken from the camera position stored by the last sand tick.
            double rx = particle.x - lastX, ry = particle.y - lastY, rz = particle.z - lastZ;
            double radius = Math.sqrt(rx * rx + ry * ry + rz * rz);
            boolean front = total > .001 ? rx * dx + ry * dy + rz * dz >= 0 : rx >= 0;
            if (particle.cloud) {
                // Clouds are weighted by their mid-tick opacity, while grains are only counted.
                double weight = alpha(particle, radius, .5f, 1);
                if (front) cloudFront += weight;
                else cloudBack += weight;
            } else if (front) grainFront++;
            else grainBack++;
        }
        return String.format(Locale.ROOT,
                "velocity=%.2f/%.2f/%.2f,edgeReplaced=%d/%d,escaped=%d/%d,cloudWeightFrontBack=%.1f/%.1f,grainFrontBack=%d/%d",
                dx * 20, dy * 20, dz * 20, edgeClouds, edgeGrains, escapedClouds, escapedGrains,
                cloudFront, cloudBack, grainFront, grainBack);
    }

    private Particle spawn(double cx, double cy, double cz, boolean cloud, boolean sandy) {
        // Clouds spread up to 32 blocks each way horizontally, grains up to 12.
        double horizontal = (cloud ? RANGE : 12) * (random.nextDouble() * 2 - 1);
        // Clouds sit 12 below to 24 above the camera and live 100 to 179 ticks; grains sit 4 below
        // to 8 above and live 28 to 52 ticks.
        return new Particle(
                cx + horizontal,
                cy + (cloud
                        ? random.nextDouble() * 36 - 12
                        : random.nextDouble() * 12 - 4),
                cz + (cloud ? RANGE : 12) * (random.nextDouble() * 2 - 1),
                cloud,
                cloud ? 100 + random.nextInt(80) : 28 + random.nextInt(25),
                cloud ? 4f + random.nextFloat() * 2.5f
                        : sandy ? 0.028f + random.nextFloat() * 0.025f : 0.055f + random.nextFloat() * 0.035f,
                random.nextFloat() * 6.2831855f,
                cloud ? 1f : sandy ? 2.3f : 1.2f);
    }

    public static double distanceSq(double x, double y, double z, double cx, double cy, double cz) {
        return (x - cx) * (x - cx) + (y - cy) * (y - cy) + (z - cz) * (z - cz);
    }

    public static float alpha(Particle particle, double distance, float partial, float gridFade) {
        // Each factor is a smoothstep: fade in over the first 20 (cloud) or 3 (grain) ticks, out
        // over the last 25 or 5, in from close range and out towards 36 or 22 blocks; a cloud of
        // age 10 at partial 0 gets a spawn factor of 0.5.
        double spawn = smooth(0, particle.cloud ? 20 : 3, particle.age + partial);
        double death = smooth(0, particle.cloud ? 25 : 5, particle.duration - particle.age - partial);
        double nearFade = smooth(particle.cloud ? 3 : .35, particle.cloud ? 8 : 1.3, distance);
        double farFade = 1 - smooth(particle.cloud ? 27 : 15, particle.cloud ? 36 : 22, distance);
        return (float) ((particle.cloud ? .72 : .88) * spawn * death * nearFade * farFade * gridFade);
    }
    private static double smooth(double edge0, double edge1, double x) {
        // Gives 0 at or below edge0, 1 at or above edge1, and a smooth cubic in between.
        double t = Math.clamp((x - edge0) / (edge1 - edge0), 0.0, 1.0);
        return t * t * (3 - 2 * t);
    }

    public interface Exposure { boolean exposed(double x, double y, double z); }

    public static final class Particle {
        /**
         * The o-prefixed fields hold the previous tick's position for interpolation.
         */
        public double x, y, z, ox, oy, oz;
        public final boolean cloud;
        public final int duration;
        public final float size, rotation, elongation;
        public int age;
        public Particle(double x, double y, double z, boolean cloud, int duration,
                float size, float rotation, float elongation) {
            this.ox = this.x = x; this.oy = this.y = y; this.oz = this.z = z;
            this.cloud = cloud; this.duration = duration; this.size = size;
            this.rotation = rotation; this.elongation = elongation;
        }
    }
}
