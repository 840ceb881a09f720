// Stand-in for Minecraft's PlayerRideableJumping: a mount its rider can make jump (the callers only test for it).
package net.minecraft.world.entity;

public interface PlayerRideableJumping {
}
