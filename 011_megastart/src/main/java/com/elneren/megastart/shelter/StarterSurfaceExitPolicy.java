/*
 * Holds stateless checks for whether a starter doorway opens onto passable outdoor space, and
 * turns the three check results into a short diagnostic string.
 */
package com.elneren.megastart.shelter;

/** Pure predicates for deciding when a starter doorway is genuinely outdoors. */
final class StarterSurfaceExitPolicy {
    private StarterSurfaceExitPolicy() {
    }

    static boolean isPassableHeadroom(
            boolean open,
            boolean replaceable,
            boolean harmlessPlant,
            boolean collisionFree,
            boolean emptyFluid,
            boolean dangerous
    ) {
        // Open space always passes; otherwise the block must hold no fluid, have no collision, not
        // be dangerous, and be replaceable or a harmless plant.
        return open || (emptyFluid && collisionFree && !dangerous && (replaceable || harmlessPlant));
    }

    static String describeViolation(boolean feetPassable, boolean headPassable, boolean soundFloor) {
        StringBuilder violations = new StringBuilder();
        appendReason(violations, feetPassable, "blocked_feet");
        appendReason(violations, headPassable, "blocked_head");
        appendReason(violations, soundFloor, "non_sturdy_floor");
        // Failures are joined with '+' in feet, head, floor order, so a blocked head over a weak
        // floor gives "blocked_head+non_sturdy_floor".
        return violations.isEmpty() ? "ok" : violations.toString();
    }

    private static void appendReason(StringBuilder violations, boolean passed, String reason) {
        if (passed) {
            return;
        }
        if (!violations.isEmpty()) {
            violations.append('+');
        }
        violations.append(reason);
    }
}
