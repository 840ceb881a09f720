// Stand-in for Block Factory's Bosses' client cinematic camera: keeps the target it follows.
package net.unusual.block_factorys_bosses.client.camera;

import net.unusual.block_factorys_bosses.client.CinematicEntity;

public final class BossesRiseClientCinematicCamera {
    private static CinematicEntity trackedTarget;

    private BossesRiseClientCinematicCamera() {}

    public static void startCinematicCamera(CinematicCameraTypes cameraType, CinematicEntity target, String targetBone) {
        trackedTarget = target;
    }

    public static void stopCinematicCamera() {
        trackedTarget = null;
    }

    public static boolean isCameraActive() { return trackedTarget != null; }
}
