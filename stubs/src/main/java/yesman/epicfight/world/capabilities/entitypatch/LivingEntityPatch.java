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
    private long animationStartedAt;
    private boolean animationHit;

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
        this.animationStartedAt = original.level().getGameTime();
        this.animationHit = false;
    }

    /**
     * Ticked with its entity on the server: an attack animation hurts what it reaches once half of it has played,
     * and an animation ends when its length at its play speed has passed.
     */
    public void tick() {
        if (animation == null || original.level().isClientSide) return;
        StaticAnimation playing = animation.get();
        long length = Math.round(playing.getTotalTime() / playing.getPlaySpeed(this, playing) * 20.0F);
        long age = original.level().getGameTime() - animationStartedAt;
        if (!animationHit && age >= length / 2 && playing instanceof yesman.epicfight.api.animation.types.ComboAttackAnimation attack) {
            animationHit = true;
            attack.hurtReached(this, animation);
        }
        if (age >= length) animation = null;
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
