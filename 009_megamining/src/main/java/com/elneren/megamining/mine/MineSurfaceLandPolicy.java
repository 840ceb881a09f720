package com.elneren.megamining.mine;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Dry-land policy for a mine's surface anchor.
 *
 * <p>Every column of the dense 17x17 core must be dry. The coarse context,
 * sampled every {@link #CONTEXT_STEP} blocks out to {@link #CONTEXT_RADIUS},
 * must be at least {@link #MINIMUM_CONTEXT_DRY_PERCENT} percent dry.</p>
 */
final class MineSurfaceLandPolicy {
    /**
     * With a radius of 8 the core is 17x17 = 289 columns; the anchor column itself is at offset
     * (0, 0).
     */
    static final int DENSE_CORE_RADIUS = 8;
    static final int CONTEXT_RADIUS = 64;
    /**
     * From -64 to 64 in steps of 8 gives 17 samples per axis, so the context holds 289 offsets.
     */
    static final int CONTEXT_STEP = 8;
    /** Integer percentage of the coarse context that must be dry. */
    static final int MINIMUM_CONTEXT_DRY_PERCENT = 80;
    private static final List<Offset> DENSE_CORE_OFFSETS = createDenseCoreOffsets();
    private static final List<Offset> CONTEXT_OFFSETS = createContextOffsets();
    private static final List<Offset> PROBE_OFFSETS = createProbeOffsets();

    private MineSurfaceLandPolicy() {
    }

    static List<Offset> probeOffsets() {
        return PROBE_OFFSETS;
    }

    /** Checks offsets relative to the anchor: the whole dense core and enough of the coarse context must be dry. */
    static boolean accepts(DryColumnProbe probe) {
        // The dense core is checked first and the first wet column rejects, so the context is
        // never scanned for a site with any wet core column.
        for (Offset offset : DENSE_CORE_OFFSETS) {
            if (!probe.isDry(offset.x(), offset.z())) {
                return false;
            }
        }
        int dry = 0;
        for (Offset offset : CONTEXT_OFFSETS) {
            if (probe.isDry(offset.x(), offset.z())) {
                dry++;
            }
        }
        // Integer form of dry/size >= 80%. With 289 context offsets this needs 23120, so 232 dry
        // columns pass and 231 fail.
        return dry * 100 >= CONTEXT_OFFSETS.size() * MINIMUM_CONTEXT_DRY_PERCENT;
    }

    /** Returns whether the column at the given offset from the anchor is dry. */
    @FunctionalInterface
    interface DryColumnProbe {
        boolean isDry(int x, int z);
    }

    private static List<Offset> createDenseCoreOffsets() {
        List<Offset> offsets = new ArrayList<>();
        for (int x = -DENSE_CORE_RADIUS; x <= DENSE_CORE_RADIUS; x++) {
            for (int z = -DENSE_CORE_RADIUS; z <= DENSE_CORE_RADIUS; z++) {
                offsets.add(new Offset(x, z));
            }
        }
        return List.copyOf(offsets);
    }

    private static List<Offset> createContextOffsets() {
        List<Offset> offsets = new ArrayList<>();
        for (int x = -CONTEXT_RADIUS; x <= CONTEXT_RADIUS; x += CONTEXT_STEP) {
            for (int z = -CONTEXT_RADIUS; z <= CONTEXT_RADIUS; z += CONTEXT_STEP) {
                offsets.add(new Offset(x, z));
            }
        }
        return List.copyOf(offsets);
    }

    private static List<Offset> createProbeOffsets() {
        // The set drops the 9 context offsets that fall inside the core (x and z in -8, 0, 8),
        // leaving 569 probes, core first.
        LinkedHashSet<Offset> sampled = new LinkedHashSet<>(DENSE_CORE_OFFSETS);
        sampled.addAll(CONTEXT_OFFSETS);
        return List.copyOf(new ArrayList<>(sampled));
    }

    record Offset(int x, int z) {}
}
