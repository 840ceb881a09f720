// Stand-in for Minecraft's ServerLevelAccessor: a level view that knows its server level.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();

    default net.minecraft.world.Difficulty getDifficulty() { return getLevel().getDifficulty(); }

    /** The difficulty at a place; the world is played on NORMAL here. */
    default net.minecraft.world.DifficultyInstance getCurrentDifficultyAt(net.minecraft.core.BlockPos pos) {
        return new net.minecraft.world.DifficultyInstance(net.minecraft.world.Difficulty.NORMAL, 0L, 0L, 0.0F);
    }

    default net.minecraft.core.RegistryAccess registryAccess() {
        return getLevel().registryAccess();
    }
}
