package com.elneren.megacore.client;

import journeymap.api.v2.client.model.TextProperties;

/** Label placed a fixed number of screen pixels above its marker. */
public final class JourneyMapScreenSpaceTextProperties extends TextProperties {
    private final int screenOffsetY;

    public JourneyMapScreenSpaceTextProperties(int screenOffsetY) {
        // Zero and negative offsets are rejected.
        if (screenOffsetY <= 0) {
            throw new IllegalArgumentException("Screen-space label offset must be positive");
        }
        this.screenOffsetY = screenOffsetY;
    }

    @Override
    public int getOffsetY() {
        // The vertical shift is applied in screen space through labelY instead.
        return 0;
    }

    public int screenOffsetY() {
        return screenOffsetY;
    }

    /**
     * Screen Y grows downward, so subtracting moves the label up.
     */
    public double labelY(double markerY) {
        return markerY - screenOffsetY;
    }
}
