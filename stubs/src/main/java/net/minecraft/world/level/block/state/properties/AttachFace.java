// Stand-in for Minecraft's AttachFace: which face of its support a lever or button hangs on.
package net.minecraft.world.level.block.state.properties;

public enum AttachFace {
    FLOOR,
    WALL,
    CEILING
}
