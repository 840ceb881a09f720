/*
 * Shifts a quest target by a deterministic offset, so the published point lies near the exact
 * target but not on it.
 */
package com.elneren.megacore.quest;

import net.minecraft.resources.ResourceLocation;

final class QuestNavigationPrecisionPolicy {
    /**
     * Eight unit directions scaled by 1000; publishedTarget divides them back by 1000.
     */
    private static final int[][] DIRECTIONS = {
            {1000, 0}, {707, 707}, {0, 1000}, {-707, 707},
            {-1000, 0}, {-707, -707}, {0, -1000}, {707, -707}
    };

    private QuestNavigationPrecisionPolicy() {
    }

    /**
     * Precision of zero or less returns exact unchanged. Otherwise a hash of the dimension, quest
     * id and coordinates picks one direction and a distance from half the precision up to the full
     * precision. For example, precision 10 gives distances 5 to 10, and direction 707,707 at
     * distance 10 shifts x and z by 7 each. y is kept as it is.
     */
    static QuestTarget publishedTarget(QuestTarget exact, ResourceLocation questId, int precisionBlocks) {
        int precision = Math.max(0, precisionBlocks);
        if (precision == 0) {
            return exact;
        }
        long mixed = mix64(exact.dimension().hashCode()
                ^ ((long) questId.hashCode() << 32)
                ^ ((long) exact.x() << 16)
                ^ exact.z());
        int[] direction = DIRECTIONS[Math.floorMod((int) mixed, DIRECTIONS.length)];
        int minimumOffset = Math.max(1, precision / 2);
        int offsetRange = Math.max(1, precision - minimumOffset + 1);
        int distance = minimumOffset + Math.floorMod((int) (mixed >>> 32), offsetRange);
        int offsetX = Math.round(direction[0] * distance / 1000.0F);
        int offsetZ = Math.round(direction[1] * distance / 1000.0F);
        return new QuestTarget(exact.dimension(), exact.x() + offsetX, exact.y(), exact.z() + offsetZ);
    }

    /**
     * Scrambles the bits with xor-shifts and multiplications, so both the low and the high 32 bits
     * used above depend on the whole input.
     */
    private static long mix64(long value) {
        long mixed = value;
        mixed ^= mixed >>> 30;
        mixed *= 0xbf58476d1ce4e5b9L;
        mixed ^= mixed >>> 27;
        mixed *= 0x94d049bb133111ebL;
        return mixed ^ (mixed >>> 31);
    }
}
