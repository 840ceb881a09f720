// Stand-in for Minecraft's OwnerHurtByTargetGoal: targets whoever last hurt the owner.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.Goal;

public class OwnerHurtByTargetGoal extends Goal {
    private final TamableAnimal tameAnimal;
    private LivingEntity ownerLastHurtBy;
    private int timestamp;

    public OwnerHurtByTargetGoal(TamableAnimal tameAnimal) {
        this.tameAnimal = tameAnimal;
    }

    @Override
    public boolean canUse() {
        if (!tameAnimal.isTame() || tameAnimal.isOrderedToSit()) return false;
        LivingEntity owner = tameAnimal.getOwner();
        if (owner == null) return false;
        ownerLastHurtBy = owner.getLastHurtByMob();
        return ownerLastHurtBy != null && ownerLastHurtBy != tameAnimal && owner.getLastHurtByMobTimestamp() != timestamp
                && ownerLastHurtBy.isAlive() && tameAnimal.canAttack(ownerLastHurtBy);
    }

    /**
     * Stops after a single tick here, unlike Minecraft, where this goal keeps running while its
     * target stays valid.
     */
    @Override
    public boolean canContinueToUse() { return false; }

    @Override
    public void start() {
        tameAnimal.setTarget(ownerLastHurtBy);
        LivingEntity owner = tameAnimal.getOwner();
        if (owner != null) timestamp = owner.getLastHurtByMobTimestamp();
    }
}
