// Stand-in for Minecraft's Zombie: a hostile undead mob.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    /** A zombie goes for the nearest player it sees and hits it in reach. */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(2, new net.minecraft.world.entity.ai.goal.MeleeAttackGoal(this, 1.0, false));
        targetSelector.addGoal(2, new net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal<>(
                this, net.minecraft.world.entity.player.Player.class, 10, true, false, null));
    }

    /** Zombies follow targets within 35 blocks, walk at 0.23, hit for 3 and wear 2 armour points. */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        return createMonsterAttributes()
            .add(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE, 35.0)
            .add(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED, 0.23)
            .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE, 3.0)
            .add(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR, 2.0);
    }

    /** Whether a newly spawned zombie is a baby: one in twenty. */
    public static boolean getSpawnAsBabyOdds(net.minecraft.util.RandomSource random) { return random.nextFloat() < 0.05F; }

    /** The spawn group data zombies share: whether the next is a baby, and whether it may ride a chicken. */
    public static class ZombieGroupData implements net.minecraft.world.entity.SpawnGroupData {
        public final boolean isBaby;
        public final boolean canSpawnJockey;

        public ZombieGroupData(boolean isBaby, boolean canSpawnJockey) {
            this.isBaby = isBaby;
            this.canSpawnJockey = canSpawnJockey;
        }
    }
}
