/*
 * Adapts the storm shader to Iris through reflection alone, so the code runs whether or not Iris
 * is present. allow, called on each shader load, probes for Iris, asks it not to skip the shader
 * and caches the API object and two query methods. shadowPass, packInUse and status then answer
 * from that cache, falling back to no-Iris answers while it is empty.
 */
package com.elneren.megabossesrise.client;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Method;

/// Reflectively marks the storm shader so Iris does not skip it, and caches
/// the Iris API queries used while rendering.
public final class StormShaderCompatibility {
    private static Object irisApi;
    private static Method shadowPass;
    private static Method packInUse;
    private static String status = "not-initialized";

    private StormShaderCompatibility() {}

    public static boolean allow(Object shader) {
        // Cleared first so the queries start from their no-Iris answers.
        irisApi = null;
        shadowPass = null;
        packInUse = null;
        try {
            ClassLoader loader = shader.getClass().getClassLoader();
            Class<?> contract;
            try {
                // Loaded without initialising, only to test whether Iris is present.
                contract = Class.forName(
                        "net.irisshaders.iris.mixinterface.ShaderInstanceInterface", false, loader);
            } catch (ClassNotFoundException absent) {
                status = "iris-absent";
                return true; // Without Iris there is nothing to adapt.
            }
            Class<?> skips = Class.forName("net.irisshaders.iris.compat.SkipList", true, loader);
            MethodHandle permit = (MethodHandle) skips.getField("NONE_FORCE").get(null);
            // Hands the NONE_FORCE handle from the Iris skip list to the shader's setShouldSkip.
            contract.getMethod("setShouldSkip", MethodHandle.class).invoke(shader, permit);
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi", true, loader);
            irisApi = api.getMethod("getInstance").invoke(null);
            shadowPass = api.getMethod("isRenderingShadowPass");
            packInUse = api.getMethod("isShaderPackInUse");
            status = "iris-instance-permit";
            return true;
        } catch (ReflectiveOperationException | LinkageError | ClassCastException error) {
            status = "iris-contract-unavailable";
            StormDiagnostics.LOG.error("[storm-diag] shader compatibility unavailable; native dust retained", error);
            return false;
        }
    }

    public static boolean shadowPass() {
        // Without a cached API this never reports a shadow pass.
        if (irisApi == null) return false;
        try { return (Boolean) shadowPass.invoke(irisApi); }
        // A failed query is treated as a shadow pass.
        catch (ReflectiveOperationException error) { return true; }
    }

    public static String status() {
        // Adds whether a pack is active once the API is cached.
        if (irisApi == null) return status;
        try { return status + ",pack=" + packInUse.invoke(irisApi); }
        catch (ReflectiveOperationException error) { return status + ",pack=unavailable"; }
    }

    /// A failed query reports no shader pack in use.
    public static boolean packInUse() {
        if (irisApi == null || packInUse == null) return false;
        try { return (Boolean) packInUse.invoke(irisApi); }
        catch (ReflectiveOperationException error) { return false; }
    }
}
