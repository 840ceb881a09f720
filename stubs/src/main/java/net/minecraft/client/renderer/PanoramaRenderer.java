// Stand-in for Minecraft's PanoramaRenderer: a slowly turning panorama background (nothing is drawn here).
package net.minecraft.client.renderer;

import net.minecraft.client.gui.GuiGraphics;

public class PanoramaRenderer {
    private final CubeMap cubeMap;
    private float spin;

    public PanoramaRenderer(CubeMap cubeMap) {
        this.cubeMap = cubeMap;
    }

    /** Turns the view on by the frame time and draws the cube map over the width x height area. */
    public void render(GuiGraphics graphics, int width, int height, float fade, float partialTick) {
        spin = (spin + partialTick * 0.1F) % 360.0F;
    }

    public CubeMap cubeMap() {
        return cubeMap;
    }
}
