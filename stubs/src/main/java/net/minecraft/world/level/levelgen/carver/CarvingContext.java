// Stand-in for Minecraft's CarvingContext: the noise state a carver works with.
package net.minecraft.world.level.levelgen.carver;

import net.minecraft.world.level.levelgen.RandomState;

public class CarvingContext {
    private final RandomState randomState;

    public CarvingContext(RandomState randomState) {
        this.randomState = randomState;
    }

    public RandomState randomState() {
        return randomState;
    }
}
