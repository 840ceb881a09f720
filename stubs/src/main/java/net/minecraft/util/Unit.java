// Stand-in for Minecraft's Unit: the single "present" marker value.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
