// Stand-in for Minecraft's BlockAndTintGetter: a block view that tint handlers read from.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
