// Stand-in for Minecraft's NearestAttackableTargetGoal: now and then targets the nearest entity of a type the mob may attack.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    protected final Mob mob;
    protected final Class<T> targetType;
    protected final int randomInterval;
    private final boolean mustSee;
    private final Predicate<LivingEntity> selector;
    protected LivingEntity target;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee,
                                       boolean mustReach, Predicate<LivingEntity> selector) {
        // mustReach is ignored here, while Minecraft then targets only entities its path can
        // reach.
        this.mob = mob;
        this.targetType = targetType;
        this.randomInterval = randomInterval;
        this.mustSee = mustSee;
        this.selector = selector == null ? entity -> true : selector;
    }

    /** One chance in randomInterval per tick to look for the nearest valid target within follow range. */
    @Override
    public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) return false;
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        AABB area = mob.getBoundingBox().inflate(range, 4.0, range);
        target = mob.level().getEntitiesOfClass(targetType, area, this::valid).stream()
            .min(Comparator.comparingDouble(mob::distanceToSqr))
            .orElse(null);
        return target != null;
    }

    private boolean valid(LivingEntity candidate) {
        return candidate != mob && candidate.isAlive() && mob.canAttack(candidate) && selector.test(candidate)
            && (!mustSee || mob.hasLineOfSight(candidate));
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity current = mob.getTarget();
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        // Keeps a target out of sight, while Minecraft drops it after some unseen ticks when
        // mustSee is set.
        return current != null && current.isAlive() && mob.distanceToSqr(current) <= range * range;
    }

    @Override
    public void start() {
        mob.setTarget(target);
    }

    @Override
    public void stop() {
        mob.setTarget(null);
        target = null;
    }
}
