/*
 * A two-value enum that separates a world singleton from a current entry that keeps retired
 * history.
 */
package com.elneren.megacore.location;

public enum LocationMultiplicity {
    WORLD_SINGLETON,
    CURRENT_WITH_RETIRED_HISTORY
}
