package com.elneren.megacataclysm.worldgen;

import org.jetbrains.annotations.Nullable;

/** Uses the full layout radius when the Frosted Prison start pool or root template is generated. */
public final class FrostedPrisonJigsawRadiusPolicy {
    public static final String START_POOL = "cataclysm:frosted_prison/start_pool";
    public static final String ROOT_TEMPLATE = "cataclysm:frosted_prison_mid_6";
    public static final int FULL_LAYOUT_RADIUS = 192;

    private FrostedPrisonJigsawRadiusPolicy() {
    }

    /**
     * Either match alone selects 192, and a null pool or template simply fails its match.
     * Otherwise configuredRadius passes through, whether it is above or below 192.
     */
    public static int effectiveRadius(
            @Nullable String registeredPool,
            @Nullable String rootTemplate,
            int configuredRadius) {
        return START_POOL.equals(registeredPool) || ROOT_TEMPLATE.equals(rootTemplate)
                ? FULL_LAYOUT_RADIUS
                : configuredRadius;
    }
}
