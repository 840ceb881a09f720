/*
 * Builds a fixed, nearest-first list of block offsets around a preferred reward chest spot. It
 * covers up to 12 blocks horizontally and 4 vertically. firstPlaceable and the service's findPlace
 * walk this list and take the first offset a caller-supplied test accepts. The list is computed
 * once when the class loads and shared read-only.
 */
package com.elneren.megacore.quest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

final class QuestRewardChestPlacementPolicy {
    static final int MAX_HORIZONTAL_DISTANCE = 12;
    static final int MAX_VERTICAL_DISTANCE = 4;
    /**
     * The list holds 25 × 25 × 9 = 5625 offsets, with (0,0,0) first.
     */
    private static final List<Offset> NEARBY_OFFSETS = createNearbyOffsets();

    private QuestRewardChestPlacementPolicy() {
    }

    static Optional<Offset> firstPlaceable(Predicate<Offset> canPlace) {
        return NEARBY_OFFSETS.stream().filter(canPlace).findFirst();
    }

    static List<Offset> nearbyOffsets() {
        return NEARBY_OFFSETS;
    }

    private static List<Offset> createNearbyOffsets() {
        List<Offset> offsets = new ArrayList<>();
        for (int y = -MAX_VERTICAL_DISTANCE; y <= MAX_VERTICAL_DISTANCE; y++) {
            for (int x = -MAX_HORIZONTAL_DISTANCE; x <= MAX_HORIZONTAL_DISTANCE; x++) {
                for (int z = -MAX_HORIZONTAL_DISTANCE; z <= MAX_HORIZONTAL_DISTANCE; z++) {
                    offsets.add(new Offset(x, y, z));
                }
            }
        }
        // Ordering example: (1,0,0) and (0,1,0) both have search distance 1 and squared distance
        // 1, so the smaller |y| puts (1,0,0) first. (0,-1,0) sorts before (0,1,0) because spots
        // below are tried before spots above. The x and z keys make ties deterministic.
        offsets.sort(Comparator
                .comparingInt(QuestRewardChestPlacementPolicy::searchDistance)
                .thenComparingInt(QuestRewardChestPlacementPolicy::squaredDistance)
                .thenComparingInt(offset -> Math.abs(offset.y()))
                .thenComparingInt(offset -> offset.y() > 0 ? 1 : 0)
                .thenComparingInt(Offset::x)
                .thenComparingInt(Offset::z));
        // This is an immutable copy, so nearbyOffsets can hand out the shared list without callers
        // changing the search order.
        return List.copyOf(offsets);
    }

    /**
     * Horizontal Chebyshev distance plus vertical distance. For example, (3,-2,1) gives max(3,1) +
     * 2 = 5.
     */
    private static int searchDistance(Offset offset) {
        return Math.max(Math.abs(offset.x()), Math.abs(offset.z())) + Math.abs(offset.y());
    }

    private static int squaredDistance(Offset offset) {
        return offset.x() * offset.x() + offset.y() * offset.y() + offset.z() * offset.z();
    }

    record Offset(int x, int y, int z) {
    }
}
