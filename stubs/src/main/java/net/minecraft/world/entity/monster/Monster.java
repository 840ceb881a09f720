// Stand-in for Minecraft's Monster: a hostile mob.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public abstract class Monster extends PathfinderMob implements Enemy {
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** A monster's attributes: a mob's plus attack damage. */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createMonsterAttributes() {
        return createMobAttributes().add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
    }

    /** Dark enough for a monster: raw light (the sky's dimmed by the level's darkening) at most a random 0..7. */
    public static boolean isDarkEnoughToSpawn(net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.core.BlockPos pos,
            net.minecraft.util.RandomSource random) {
        return level.getLevel().getRawBrightness(pos, level.getLevel().getSkyDarken()) <= random.nextInt(8);
    }

    /** Monsters spawn on a solid block where it is dark enough. */
    public static boolean checkMonsterSpawnRules(net.minecraft.world.entity.EntityType<? extends Monster> type,
            net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.world.entity.MobSpawnType spawnType,
            net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
        return level.getBlockState(pos.below()).isSolidRender(level, pos.below())
                && isDarkEnoughToSpawn(level, pos, random);
    }
}
