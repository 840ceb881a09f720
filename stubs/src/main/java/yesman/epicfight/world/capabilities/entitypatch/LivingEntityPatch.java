// Stand-in for Epic Fight's LivingEntityPatch: the combat state Epic Fight keeps beside a living entity.
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.LivingEntity;
import yesman.epicfight.api.animation.AnimationManager.AnimationAccessor;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.damagesource.StunType;

public class LivingEntityPatch<T extends LivingEntity> {
    private final T original;
    private StunType stunType = StunType.NONE;
    private long stunnedUntil;
    private AnimationAccessor<? extends StaticAnimation> animation;

    public LivingEntityPatch(T original) {
        this.original = original;
    }

    public T getOriginal() {
        return original;
    }

    /** Stuns for the given seconds; refused for NONE, a non-positive time or a dead entity. */
    public boolean applyStun(StunType type, float seconds) {
        if (type == StunType.NONE || seconds <= 0.0F || !original.isAlive()) {
            return false;
        }
        stunType = type;
        stunnedUntil = original.level().getGameTime() + Math.round(seconds * 20.0F);
        return true;
    }

    public StunType getStunType() {
        return isStunned() ? stunType : StunType.NONE;
    }

    public boolean isStunned() {
        return original.level().getGameTime() < stunnedUntil;
    }

    public void playAnimationSynchronized(AnimationAccessor<? extends StaticAnimation> animation, float transition) {
        this.animation = animation;
    }

    public AnimationAccessor<? extends StaticAnimation> getPlayingAnimation() {
        return animation;
    }

    public EntityState getEntityState() {
        return new EntityState(!isStunned());
    }

    /** What the entity may do in its current animation state. */
    public record EntityState(boolean canUseSkill) {
    }
}
