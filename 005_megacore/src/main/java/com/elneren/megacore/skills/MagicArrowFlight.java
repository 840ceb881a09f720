/*
 * Holds the pure numbers behind Magic Arrow flight: charge is clamped, range and damage are
 * derived from it, and steer turns a velocity toward a target by a bounded angle at constant
 * speed.
 */
package com.elneren.megacore.skills;

import net.minecraft.world.phys.Vec3;

/** Pure Magic Arrow rules that do not involve Minecraft's damage or collision services. */
public final class MagicArrowFlight {
    public static final double SPEED = 1.5D;
    /** Two degrees of turn per tick. */
    public static final double TURN_RADIANS = Math.toRadians(2.0);

    private MagicArrowFlight() { }
    /**
     * A charge that is NaN or infinite counts as 0; any other value is clamped to the range 0 to
     * 1.
     */
    public static float charge(float value) { return Float.isFinite(value) ? Math.clamp(value, 0.0F, 1.0F) : 0.0F; }
    /**
     * Range runs from 16 blocks at charge 0 to 64 blocks at charge 1.
     */
    public static double range(float charge) { return 16.0F + 48.0F * charge(charge); }
    public static float damage(float attackPower, float charge) {
        // Negative power counts as 0. Example: power 5 and charge 1 give 5 × 2 × 1 = 10.
        return Math.max(0.0F, attackPower) * 2.0F * charge(charge);
    }

    public static Vec3 steer(Vec3 velocity, Vec3 targetOffset) { return steer(velocity, targetOffset, 2.0D); }

    /** Turns by at most the given angle per tick; speed is conserved. */
    public static Vec3 steer(Vec3 velocity, Vec3 targetOffset, double maximumDegreesPerTick) {
        final double turn = Math.toRadians(Math.clamp(maximumDegreesPerTick, 0.0D, 180.0D));
        final double speed = velocity.length();
        // A near-zero velocity or target offset returns the velocity unchanged.
        if (speed < 1.0E-8 || targetOffset.lengthSqr() < 1.0E-8) return velocity;
        Vec3 from = velocity.scale(1.0 / speed);
        Vec3 to = targetOffset.normalize();
        double dot = Math.clamp(from.dot(to), -1.0D, 1.0D);
        double angle = Math.acos(dot);
        // Within one turn step it snaps straight onto the target direction.
        if (angle <= turn) return to.scale(speed);
        // The part of the target direction at right angles to the current heading, giving the
        // plane of rotation.
        Vec3 axis = to.subtract(from.scale(dot));
        // When the target is straight behind, that part is zero, so a helper axis not parallel to
        // the heading supplies a plane.
        if (axis.lengthSqr() < 1.0E-12) {
            Vec3 helper = Math.abs(from.y) < 0.9D ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            axis = helper.subtract(from.scale(from.dot(helper)));
        }
        axis = axis.normalize();
        // Heading times cos plus axis times sin stays unit length because the two are at right
        // angles; scaling restores the original speed.
        Vec3 direction = from.scale(Math.cos(turn)).add(axis.scale(Math.sin(turn)));
        return direction.scale(speed);
    }
}
