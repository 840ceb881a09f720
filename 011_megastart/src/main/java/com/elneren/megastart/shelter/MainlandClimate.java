/*
 * Sorts mainland positions into five zones ordered from north to south. The climate spans from 512
 * blocks north of the boundary to 512 blocks south of it, with latitude running from 0 to 1 over
 * that span. Profiles below 5 compare a noise-shifted latitude against fixed thresholds. Later
 * profiles compare z against two seeded wavy fronts, each with a noisy-width transition band.
 */
package com.elneren.megastart.shelter;

import com.elneren.megacore.world.road.MainlandBoundary;

/**
 * Latitude-based climate zones for the mainland: winter in the north, temperate in the middle and desert in the
 * south. Newer profiles use wavy fronts whose amplitude and wavelength scale with the map size.
 */
final class MainlandClimate {
    enum Zone { WINTER, NORTH_TRANSITION, TEMPERATE, SOUTH_TRANSITION, DESERT }

    private static final double BANK_MARGIN = 512.0;
    private static final double FIRST_FRONT = 0.25;
    private static final double SECOND_FRONT = 0.75;

    private final long seed;
    private final double north;
    private final double span;
    private final double centerX;
    private final double centerZ;
    private final double waveAmplitude;
    private final double waveLength;

    MainlandClimate(MainlandCoast coast, long seed) {
        this.seed = seed;
        MainlandBoundary boundary = coast.boundary();
        // north is latitude 0, and north + span is latitude 1.
        this.north = boundary.minZ() - BANK_MARGIN;
        this.span = boundary.maxZ() - boundary.minZ() + BANK_MARGIN * 2.0;
        this.centerX = (boundary.minX() + boundary.maxX()) / 2.0;
        this.centerZ = (boundary.minZ() + boundary.maxZ()) / 2.0;

        // Front waves scale with the map size within fixed limits.
        this.waveAmplitude = Math.min(420.0, span * 0.07);
        // Example: a boundary 4000 wide gives (4000 + 1024) × 0.38 ≈ 1909, which falls inside the
        // [1200, 2400] clamp.
        this.waveLength = Math.max(1200.0, Math.min(2400.0, (boundary.maxX() - boundary.minX() + BANK_MARGIN * 2.0) * 0.38));
    }

    double latitude(double x, double z) {
        // The relief shift is at most 96 blocks times the noise, or 2.5% of span when that is
        // smaller, so band edges wobble instead of lying straight in x.
        double relief = Math.min(96.0, span * 0.025)
                * WildernessRelief.noise(seed + 311L, (x - centerX) / 512.0, (z - centerZ) / 768.0);
        // Example: with no relief, z = north + span / 2 gives latitude 0.5.
        return (z - north + relief) / span;
    }

    Zone zone(double x, double z) {
        double latitude = latitude(x, z);
        // The bands are: winter below 0.23, north transition to 0.25, temperate to 0.75, south
        // transition to 0.77, and desert beyond.
        if (latitude < 0.23) return Zone.WINTER;
        if (latitude < FIRST_FRONT) return Zone.NORTH_TRANSITION;
        if (latitude < SECOND_FRONT) return Zone.TEMPERATE;
        if (latitude < 0.77) return Zone.SOUTH_TRANSITION;
        return Zone.DESERT;
    }

    boolean frozen(double x, double z) {
        // For older profiles, frozen covers both winter and the north transition band.
        return latitude(x, z) < FIRST_FRONT;
    }

    /** Profiles below 5 use the latitude bands; later profiles use wavy fronts. */
    Zone zone(double x, double z, int profile) {
        if (profile < 5) return zone(x, z);
        double first = front(x, false);
        // The transition bands lie north of the first front and south of the second, so the fronts
        // themselves are the temperate zone's exact edges.
        if (z < first - transitionWidth(x, false)) return Zone.WINTER;
        if (z < first) return Zone.NORTH_TRANSITION;
        double second = front(x, true);
        if (z < second) return Zone.TEMPERATE;
        if (z < second + transitionWidth(x, true)) return Zone.SOUTH_TRANSITION;
        return Zone.DESERT;
    }

    boolean frozen(double x, double z, int profile) {
        // For newer profiles, everything north of the first front is frozen, which again covers
        // winter and the north transition.
        return profile < 5 ? frozen(x, z) : z < front(x, false);
    }

    private double front(double x, boolean south) {
        long salt = south ? 887L : 541L;
        double along = (x - centerX) / waveLength;
        // Noise sampled at fixed coordinates gives a phase that is constant for each seed and
        // front.
        double phase = Math.PI * WildernessRelief.noise(seed + salt, 17.0, -23.0);
        double warp = WildernessRelief.noise(seed + salt + 1L, along * 1.2, 7.0);
        double primary = Math.sin(Math.PI * 2.0 * along + phase + warp);
        double secondary = WildernessRelief.noise(seed + salt + 2L, along * 4.3, -11.0);
        double position = south ? SECOND_FRONT : FIRST_FRONT;
        // The front sits at 25% or 75% of the span, shifted by the amplitude times a 3:1 mix of
        // the warped sine and finer noise.
        return north + span * position + waveAmplitude * (0.75 * primary + 0.25 * secondary);
    }

    private double transitionWidth(double x, boolean south) {
        double texture = WildernessRelief.noise(seed + (south ? 991 : 661), (x - centerX) / 380.0, 13.0);
        // The base width is 224 blocks or 3.5% of span, whichever is smaller, scaled by 1 + 0.4 ×
        // noise.
        return Math.min(224.0, span * 0.035) * (1.0 + 0.4 * texture);
    }
}
