package com.elneren.megacore.skills;

import java.util.Locale;

/** How a skill key drives a skill: act on press, or hold and act on release. */
public enum ClassSkillInputType {
    TAP("tap"),
    HOLD_RELEASE("hold_release");

    private final String id;

    ClassSkillInputType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** An unknown id throws, so a malformed skill file is rejected like its other bad values. */
    public static ClassSkillInputType fromId(String id) {
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        for (ClassSkillInputType type : values()) {
            if (type.id.equals(normalized)) return type;
        }
        throw new IllegalArgumentException("Unknown skill input_type: " + id);
    }
}
