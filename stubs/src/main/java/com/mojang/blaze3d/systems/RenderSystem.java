// Stand-in for Minecraft's RenderSystem: GL state switches, kept as flags (no GL context here).
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static boolean blend;

    private RenderSystem() {
    }

    public static void assertOnRenderThread() {
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void defaultBlendFunc() {
    }

    public static boolean blendEnabled() {
        return blend;
    }
}
