// Stand-in for Minecraft's GameRenderer: owns the main camera and sets it up for each frame.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** The frame's world pass (nothing is drawn): the main camera is set up at the camera entity, detached unless the
     *  view is first person. */
    public void renderLevel(DeltaTracker deltaTracker) {
        CameraType view = minecraft.options.getCameraType();
        mainCamera.setup(minecraft.level, minecraft.getCameraEntity(), !view.isFirstPerson(),
                view == CameraType.THIRD_PERSON_FRONT, deltaTracker.getGameTimeDeltaPartialTick(true));
    }
}
