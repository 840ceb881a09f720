/*
 * Tracks breath as absolute game-time deadlines in a CompoundTag: a burst lasts until BURST_END,
 * and the rest lasts until REST_END. allowEmission gates each emission: it refuses while resting,
 * starts a new cycle when none exists or the last rest has ended, and otherwise lets the current
 * burst continue. The burst length saved with each cycle lets a burst begun with a longer length
 * be shortened later.
 */
package com.elneren.megadragons.runtime;

import net.minecraft.nbt.CompoundTag;

/** Pure server-side timing state for dragon breath. */
public final class DragonBreathCooldown {
    public static final int BURST_TICKS = 140;
    public static final int FIRST_OMEN_BURST_TICKS = 60;
    public static final int REST_TICKS = 280;
    private static final String BURST_END = "megadragons_breath_burst_end";
    private static final String REST_END = "megadragons_breath_rest_end";
    private static final String SAVED_BURST_TICKS = "megadragons_breath_burst_ticks";

    private DragonBreathCooldown() {}

    static int burstTicks(DragonEncounterProfile profile, boolean wanderingDragon) {
        // Only a named, non-wandering FIRST_OMEN dragon gets the 60-tick burst.
        return profile == DragonEncounterProfile.FIRST_OMEN && !wanderingDragon
            ? FIRST_OMEN_BURST_TICKS : BURST_TICKS;
    }

    public static boolean cooling(CompoundTag data, long gameTime, int burstTicks) {
        // Trimming runs first, so both this check and allowEmission see the corrected deadlines.
        limitSavedBurst(data, gameTime, burstTicks);
        return data.contains(REST_END)
            && gameTime >= data.getLong(BURST_END)
            && gameTime < data.getLong(REST_END);
    }

    public static boolean allowEmission(CompoundTag data, long gameTime, int burstTicks) {
        if (cooling(data, gameTime, burstTicks)) return false;
        // Start a new burst only when no record exists yet or the previous
        // rest has ended; otherwise the ongoing burst continues.
        if (!data.contains(REST_END) || gameTime >= data.getLong(REST_END)) {
            data.putLong(BURST_END, gameTime + burstTicks);
            // For example, at time 1000 with a burst of 140, BURST_END becomes 1140 and REST_END
            // becomes 1420.
            data.putLong(REST_END, gameTime + burstTicks + REST_TICKS);
            data.putInt(SAVED_BURST_TICKS, burstTicks);
        }
        return true;
    }

    private static void limitSavedBurst(CompoundTag data, long gameTime, int burstTicks) {
        if (!data.contains(REST_END)) return;
        int savedTicks = data.contains(SAVED_BURST_TICKS)
            ? data.getInt(SAVED_BURST_TICKS) : BURST_TICKS;
        // Bursts are only ever shortened. A longer current length leaves both the deadlines and
        // the saved length untouched.
        if (savedTicks <= burstTicks) return;
        long end = data.getLong(BURST_END);
        if (gameTime < end) {
            // Continuing the example, with a burst of 60 now in force at time 1050, shortenedEnd
            // is 1060 and REST_END is 1340. At time 1100, shortenedEnd is still 1060, so REST_END
            // becomes 1380 and the rest is measured from now.
            long shortenedEnd = end - savedTicks + burstTicks;
            data.putLong(BURST_END, shortenedEnd);
            data.putLong(REST_END, Math.max(gameTime, shortenedEnd) + REST_TICKS);
        }
        // The saved length is updated even after the burst has ended, so later calls do not
        // shorten it again.
        data.putInt(SAVED_BURST_TICKS, burstTicks);
    }

    /** Cuts an in-progress burst short to start the normal rest interval. */
    public static void interrupt(CompoundTag data, long gameTime) {
        // Only a burst in progress is cut. During a rest, or with no record, nothing changes.
        if (data.contains(BURST_END) && gameTime < data.getLong(BURST_END)) {
            data.putLong(BURST_END, gameTime);
            data.putLong(REST_END, gameTime + REST_TICKS);
        }
    }
}
