// Stand-in for Minecraft's RenderTarget: a framebuffer known by its id (no GL context here).
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int frameBufferId;
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Makes this the framebuffer drawn into (nothing is drawn here). */
    public void bindWrite(boolean setViewport) {
    }
}
