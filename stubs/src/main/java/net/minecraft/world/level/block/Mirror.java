// Stand-in for Minecraft's Mirror: reflection across the X or Z axis.
package net.minecraft.world.level.block;

public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK
}
