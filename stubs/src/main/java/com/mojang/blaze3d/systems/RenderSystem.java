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

    private static final org.joml.Matrix4f projectionMatrix = new org.joml.Matrix4f();
    private static com.mojang.blaze3d.vertex.VertexSorting vertexSorting = com.mojang.blaze3d.vertex.VertexSorting.DISTANCE_TO_ORIGIN;
    private static final org.joml.Matrix4fStack modelViewStack = new org.joml.Matrix4fStack(16);

    public static org.joml.Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static com.mojang.blaze3d.vertex.VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    public static void setProjectionMatrix(org.joml.Matrix4f matrix, com.mojang.blaze3d.vertex.VertexSorting sorting) {
        projectionMatrix.set(matrix);
        vertexSorting = sorting;
    }

    public static org.joml.Matrix4fStack getModelViewStack() {
        return modelViewStack;
    }

    /** Hands the top of the model-view stack to the shaders (no GL context here). */
    public static void applyModelViewMatrix() {
    }
}
