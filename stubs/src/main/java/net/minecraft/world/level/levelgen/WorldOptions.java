// Stand-in for Minecraft's WorldOptions: the world's generation options, here its seed.
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed) {
    /** Worlds made here never get a bonus chest. */
    public boolean generateBonusChest() {
        return false;
    }
}
