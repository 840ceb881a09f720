// Stand-in for Block Factory's Bosses' CinematicCameraTypes: the kinds of cinematic camera.
package net.unusual.block_factorys_bosses.client.camera;

public enum CinematicCameraTypes {
    FOLLOW, FIXED
}
