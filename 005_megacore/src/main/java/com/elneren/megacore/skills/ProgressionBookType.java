/*
 * Names the two kinds of class-point book, each with the lowercase id used to build message keys;
 * fromId returns null for an unrecognised id.
 */
package com.elneren.megacore.skills;

public enum ProgressionBookType {
    TECHNIQUE("technique"),
    PASSIVE("passive");

    private final String id;

    ProgressionBookType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public static ProgressionBookType fromId(String id) {
        for (ProgressionBookType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
