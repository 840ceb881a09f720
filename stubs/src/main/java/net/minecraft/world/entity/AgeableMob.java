// Stand-in for Minecraft's AgeableMob: only the members this project calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    @Nullable
    public abstract AgeableMob getBreedOffspring(ServerLevel level, AgeableMob otherParent);

    public int getAge() { return age; }

    /**
     * Unlike Minecraft, setting the age here syncs no baby flag to clients.
     */
    public void setAge(int age) { this.age = age; }

    public boolean isBaby() { return age < 0; }
}
