package com.elneren.megacore.skills;

/** One phase of an active-skill input. */
public enum ClassSkillInputAction {
    /**
     * Declaration order fixes the ordinals: PRESS comes before RELEASE.
     */
    PRESS,
    RELEASE
}
