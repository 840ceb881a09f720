// Stand-in for Minecraft's PathType: only the members this project calls.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    BLOCKED, OPEN, WALKABLE, WATER, LAVA, DANGER_FIRE, DAMAGE_FIRE, FENCE, DOOR_OPEN, DOOR_WOOD_CLOSED, DOOR_IRON_CLOSED, TRAPDOOR, LEAVES, DANGER_OTHER, DAMAGE_OTHER
}
