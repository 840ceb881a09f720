// Stand-in for Desert Storms' SandstormManager: only the members this project calls.
package com.BreadRes.DesertStorms.logic;

import net.minecraft.world.phys.Vec3;

public final class SandstormManager {
    private static boolean active;
    private static SandstormPhase currentPhase = SandstormPhase.PHASE_1;
    private static float currentAngle;

    private SandstormManager() {}

    public static void start(SandstormPhase phase) {
        active = true;
        currentPhase = phase;
    }

    public static void stop() {
        active = false;
    }

    public static boolean isActive() { return active; }

    public static SandstormPhase getPhase() { return currentPhase; }

    public static void setAngle(float angle) { currentAngle = angle; }

    public static Vec3 getCurrentWindVec() {
        double radians = Math.toRadians(currentAngle);
        return new Vec3(Math.cos(radians), 0, Math.sin(radians));
    }
}
