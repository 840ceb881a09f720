// Stand-in for Ice and Fire's StymphalianBirdEntity: a flying bronze-feathered monster.
package com.iafenvoy.iceandfire.entity;

import com.iafenvoy.uranus.animation.Animation;
import com.iafenvoy.uranus.animation.AnimationHandler;
import com.iafenvoy.uranus.animation.IAnimatedEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class StymphalianBirdEntity extends Monster implements IAnimatedEntity {
    public static final Animation ANIMATION_PECK = Animation.create(20);
    public static final Animation ANIMATION_SHOOT_ARROWS = Animation.create(30);
    private static final SoundEvent IDLE =
            SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("iceandfire", "stymphalian_bird_idle"));

    public float flyProgress;
    private boolean flying;
    private Animation animation = NO_ANIMATION;
    private int animationTick;

    public StymphalianBirdEntity(EntityType<? extends StymphalianBirdEntity> type, Level level) {
        super(type, level);
    }

    /** Its idle call. */
    @Override
    protected SoundEvent getAmbientSound() {
        return IDLE;
    }

    public boolean isFlying() { return flying; }

    public void setFlying(boolean flying) { this.flying = flying; }

    public int getAnimationTick() { return animationTick; }

    public void setAnimationTick(int tick) { this.animationTick = tick; }

    public Animation getAnimation() { return animation; }

    public void setAnimation(Animation animation) {
        this.animation = animation;
        this.animationTick = 0;
    }

    /** It drops four of its bronze feathers. */
    @Override
    protected void dropAllDeathLoot(net.minecraft.world.damagesource.DamageSource source) {
        // Always exactly four feathers here, on top of whatever the parent method drops, unlike
        // Ice and Fire, whose bird drops its feathers through its loot table.
        level().addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level(), getX(), getY(), getZ(), new net.minecraft.world.item.ItemStack(
                net.minecraft.core.registries.BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("iceandfire", "stymphalian_bird_feather")), 4)));
        super.dropAllDeathLoot(source);
    }

    /** Its step: the flight progress and the animation move on with the body. */
    @Override
    public void aiStep() {
        super.aiStep();
        flyProgress = Math.max(0.0F, Math.min(20.0F, flyProgress + (flying ? 1.0F : -1.0F)));
        AnimationHandler.INSTANCE.updateAnimations(this);
    }
}
