// Stand-in for Minecraft's Abilities.
package net.minecraft.world.entity.player;

/**
 * Holds only these five flags, without Minecraft's flying and walking speeds.
 */
public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
}
