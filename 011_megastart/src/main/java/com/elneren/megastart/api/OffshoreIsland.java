/*
 * Describes one offshore island as a validated value and answers per-column terrain questions for
 * it. The canonical constructor rejects out-of-range values. When a template id is given, that
 * OffshoreIslandTemplate must already be registered, and the constructor checks that the island's
 * footprint matches it. With a template, contains, height, landing and marker all delegate to it
 * using coordinates relative to the center. Without one, a round procedural profile built from
 * radius and plateauY is used.
 */
package com.elneren.megastart.api;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

/**
 * Immutable offshore island placement.
 *
 * <p>Without a template the island is a procedural plateau around {@link #center()}; with a
 * template its footprint, heights and markers come from the authored terrain.</p>
 */
public record OffshoreIsland(ResourceLocation id, Direction direction, BlockPos center, BlockPos mainlandShore,
                             int radius, int plateauY, ResourceLocation biome, ResourceLocation templateId) {
    public OffshoreIsland(
            ResourceLocation id, Direction direction, BlockPos center, BlockPos mainlandShore,
            int radius, int plateauY, ResourceLocation biome)
    {
        this(id, direction, center, mainlandShore, radius, plateauY, biome, null);
    }

    public OffshoreIsland(ResourceLocation id, Direction direction, BlockPos center, BlockPos mainlandShore,
                          int radius, int plateauY, ResourceLocation biome, ResourceLocation templateId) {
        // Accepted ranges: a horizontal direction, radius 48 to 512 and plateauY 68 to 90; any
        // null besides templateId is rejected.
        if (id == null || direction == null || direction.getAxis().isVertical()
                || center == null || mainlandShore == null || biome == null
                || radius < 48 || radius > 512 || plateauY < 68 || plateauY > 90) {
            throw new IllegalArgumentException("Invalid offshore island");
        }
        center = center.immutable();
        mainlandShore = mainlandShore.immutable();
        if (templateId != null) {
            OffshoreIslandTemplate authored = OffshoreIslandTemplate.require(templateId);
            // Template sides are multiples of 32, so half of each is a multiple of 16, and this
            // check requires the center's x and z to be multiples of 16. For example, x 320 passes
            // and x 328 fails. This keeps template tiles on chunk boundaries, and the radius must
            // also equal the template's radius.
            if (radius != authored.radius()
                    || Math.floorMod(center.getX() - authored.width() / 2, 16) != 0
                    || Math.floorMod(center.getZ() - authored.depth() / 2, 16) != 0)
                throw new IllegalArgumentException("Authored island must retain its aligned footprint");
        }
        this.id = id;
        this.direction = direction;
        this.center = center;
        this.mainlandShore = mainlandShore;
        this.radius = radius;
        this.plateauY = plateauY;
        this.biome = biome;
        this.templateId = templateId;
    }

    public double distance(int x, int z) {
        return Math.hypot(x - center.getX(), z - center.getZ());
    }

    public boolean contains(int x, int z) {
        if (templateId != null)
            return template().contains(x - center.getX(), z - center.getZ());
        double dx = (double) x - center.getX();
        double dz = (double) z - center.getZ();
        // The reach of radius plus 24 matches the outer edge of the seabed blend in height.
        double reach = radius + 24;
        // The square box test rejects far columns before the circle test runs.
        return Math.abs(dx) < reach && Math.abs(dz) < reach && dx * dx + dz * dz < reach * reach;
    }

    /** Terrain profile: flat plateau, a skirt down to sea level, then a blend into the seabed. */
    public double height(int x, int z, double floor) {
        if (templateId != null)
            return template().height(x - center.getX(), z - center.getZ());
        double distance = distance(x, z);
        // Worked example with radius 100 and plateauY 80: distance 76 or less gives 80. Distance
        // 88 gives t 0.5 and height 71.5. Distance 100 gives 63. Distance 112 with floor 40 gives
        // 51.5, and from 124 on the height is the floor.
        if (distance <= radius - 24) return plateauY;
        if (distance <= radius)
            return plateauY + (63 - plateauY) * smooth((distance - radius + 24.0) / 24.0);
        return 63.0 + (floor - 63.0) * smooth((distance - radius) / 24.0);
    }

    /** Immutable point on the island interior for callers that execute their own navigation. */
    public BlockPos landing() {
        // The procedural landing lies radius minus 6 blocks from the center, opposite to
        // direction, at y 65. The authored landing is the template's "landing" marker, and a
        // missing marker throws.
        return templateId == null ? center.relative(direction.getOpposite(), radius - 6).atY(65)
                : marker("landing");
    }

    public OffshoreIslandTemplate template() {
        return OffshoreIslandTemplate.require(templateId);
    }

    public BlockPos marker(String name) {
        return template().marker(name, center);
    }

    private static double smooth(double value) {
        // Smoothstep on a clamped t: 0 maps to 0, 0.25 to 0.15625, 0.5 to 0.5 and 1 to 1.
        double t = Math.clamp(value, 0.0, 1.0);
        return t * t * (3 - 2 * t);
    }
}
