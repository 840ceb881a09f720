/*
 * Per-player hysteresis that decides when the road bonus is on. Ten consecutive contact ticks
 * switch it on, and it switches off ten ticks after the last road contact or jump.
 */
package com.elneren.megacore.world.road;

final class RoadSpeedPolicy {
    static final double SPEED_BONUS = 0.5;
    static final int ENTER_TICKS = 10;
    static final int EXIT_TICKS = 10;
    static final int JUMP_TICKS = 20;
    static final double MAX_JUMP_HEIGHT = 1.75;

    private int contactTicks;
    private long lastGroundTick = Long.MIN_VALUE;
    private long lastRoadTick = Long.MIN_VALUE;
    private boolean active;

    boolean update(long tick, boolean eligible, boolean grounded, double feetY, double surfaceY) {
        if (!eligible) {
            clear();
            return false;
        }

        double gap = feetY - surfaceY;
        // Contact means grounded with the feet within 0.125 of the surface; a NaN surface never
        // counts.
        boolean contact = grounded && Double.isFinite(gap) && Math.abs(gap) <= 0.125;
        if (contact) {
            contactTicks = Math.min(ENTER_TICKS, contactTicks + 1);
            lastGroundTick = tick;
            lastRoadTick = tick;
            if (contactTicks >= ENTER_TICKS) {
                active = true;
            }
        } else {
            contactTicks = 0;
            // While active, an airborne player at most 1.75 above the surface, within 20 ticks of
            // last touching it, keeps the bonus alive.
            boolean roadJump = active
                    && !grounded
                    && Double.isFinite(gap)
                    && gap >= -0.125
                    && gap <= MAX_JUMP_HEIGHT
                    && lastGroundTick != Long.MIN_VALUE
                    && tick >= lastGroundTick
                    && tick - lastGroundTick <= JUMP_TICKS;
            if (roadJump) {
                lastRoadTick = tick;
            }
        }

        // For example, contact on ticks 100–109 activates the bonus at 109; after stepping off, it
        // drops at tick 119. A tick below lastRoadTick also deactivates it.
        if (active && (tick < lastRoadTick || tick - lastRoadTick >= EXIT_TICKS)) {
            active = false;
        }
        return active;
    }

    void clear() {
        contactTicks = 0;
        lastGroundTick = Long.MIN_VALUE;
        lastRoadTick = Long.MIN_VALUE;
        active = false;
    }
}
