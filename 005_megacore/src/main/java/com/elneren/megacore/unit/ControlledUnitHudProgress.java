/*
 * Progress shown on a HUD entry. The label key must be non-blank and at most 160 characters, and
 * the target must be positive.
 */
package com.elneren.megacore.unit;

public record ControlledUnitHudProgress(String labelKey, int current, int target) {
    public static final int MAX_LABEL_KEY_LENGTH = 160;
    public ControlledUnitHudProgress {
        if (labelKey == null || labelKey.isBlank()) {
            throw new IllegalArgumentException("labelKey must be a non-blank translation key");
        }
        if (labelKey.length() > MAX_LABEL_KEY_LENGTH) {
            throw new IllegalArgumentException("labelKey exceeds "
                    + MAX_LABEL_KEY_LENGTH + " characters");
        }
        if (target <= 0) throw new IllegalArgumentException("target must be positive");
        // current is clamped into 0..target; for example, 12 of 10 becomes 10 and -3 becomes 0.
        current = Math.min(target, Math.max(0, current));
    }
}
