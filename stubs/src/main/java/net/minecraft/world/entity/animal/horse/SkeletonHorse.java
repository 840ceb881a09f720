// Stand-in for Minecraft's SkeletonHorse: the undead horse.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Extends Animal directly here, while Minecraft's skeleton horse extends AbstractHorse.
 */
public class SkeletonHorse extends net.minecraft.world.entity.animal.Animal {
    public SkeletonHorse(EntityType<? extends SkeletonHorse> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isFood(net.minecraft.world.item.ItemStack stack) { return false; }

    /** Skeleton horses do not breed. */
    @Override
    public net.minecraft.world.entity.AgeableMob getBreedOffspring(net.minecraft.server.level.ServerLevel level,
            net.minecraft.world.entity.AgeableMob otherParent) { return null; }
}
