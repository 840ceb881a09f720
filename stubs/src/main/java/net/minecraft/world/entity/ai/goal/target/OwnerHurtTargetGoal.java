// Stand-in for Minecraft's OwnerHurtTargetGoal: targets what the owner last attacked.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.Goal;

public class OwnerHurtTargetGoal extends Goal {
    private final TamableAnimal tameAnimal;
    private LivingEntity ownerLastHurt;
    private int timestamp;

    /**
     * Sets no flags here, unlike Minecraft, whose goal claims the TARGET flag.
     */
    public OwnerHurtTargetGoal(TamableAnimal tameAnimal) {
        this.tameAnimal = tameAnimal;
    }

    @Override
    public boolean canUse() {
        if (!tameAnimal.isTame() || tameAnimal.isOrderedToSit()) return false;
        LivingEntity owner = tameAnimal.getOwner();
        if (owner == null) return false;
        ownerLastHurt = owner.getLastHurtMob();
        return ownerLastHurt != null && ownerLastHurt != tameAnimal && owner.getLastHurtMobTimestamp() != timestamp
                && ownerLastHurt.isAlive() && tameAnimal.canAttack(ownerLastHurt);
    }

    @Override
    public boolean canContinueToUse() { return false; }

    @Override
    public void start() {
        tameAnimal.setTarget(ownerLastHurt);
        LivingEntity owner = tameAnimal.getOwner();
        if (owner != null) timestamp = owner.getLastHurtMobTimestamp();
    }
}
