/*
 * Names the four ways an active trophy can be activated.
 */
package com.elneren.megacore.trophy;

public enum ActiveTrophyActivationStyle {
    HEAVY_SLAM,
    SWEEP,
    CAST,
    SHOT
}
