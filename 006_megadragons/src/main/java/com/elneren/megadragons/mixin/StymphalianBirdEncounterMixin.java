/*
 * Hands Stymphalian bird behaviour to StymphalianEncounters. Every goal and target goal the bird
 * registers is removed. aiStep is replaced by a sequence that ticks the encounter on the server,
 * advances the flight counter, runs the inherited Monster aiStep, records the position on the
 * server and updates animations. The feather-shooting animation is refused. Extending Monster
 * gives the mixin goalSelector, level() and super.aiStep.
 */
package com.elneren.megadragons.mixin;

import com.iafenvoy.iceandfire.entity.StymphalianBirdEntity;
import com.iafenvoy.uranus.animation.Animation;
import com.iafenvoy.uranus.animation.AnimationHandler;
import com.elneren.megadragons.runtime.StymphalianEncounters;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = StymphalianBirdEntity.class, remap = false)
public abstract class StymphalianBirdEncounterMixin extends Monster
{
    @Shadow public float flyProgress;

    protected StymphalianBirdEncounterMixin(final EntityType<? extends Monster> type, final Level level)
    {
        super(type, level);
    }

    /**
     * Runs at return, after the native goals are added, so both selectors end up empty.
     */
    @Inject(method = "registerGoals", at = @At("RETURN"), remap = false)
    private void megadragons$ownedGoals(final CallbackInfo callback)
    {
        this.goalSelector.removeAllGoals(goal -> true);
        this.targetSelector.removeAllGoals(goal -> true);
    }

    @Inject(method = "aiStep", at = @At("HEAD"), cancellable = true, remap = false)
    private void megadragons$encounterStep(final CallbackInfo callback)
    {
        final var bird = (StymphalianBirdEntity) (Object) this;
        // Encounter logic runs only on the server, while the client still advances flight progress
        // and animations.
        if (!this.level().isClientSide())
        {
            StymphalianEncounters.tickBird(bird);
        }

        // flyProgress moves one step toward 20 while flying and toward 0 otherwise. For example,
        // 19 becomes 20 and then stays at 20.
        this.flyProgress = Mth.clamp(this.flyProgress + (bird.isFlying() ? 1F : -1F), 0F, 20F);
        // Calls Monster's aiStep, bypassing the bird's own aiStep body, which is cancelled below.
        super.aiStep();
        if (!this.level().isClientSide())
        {
            // Recorded after the inherited step, so the position reflects this step's movement.
            StymphalianEncounters.recordPosition(bird);
        }
        AnimationHandler.INSTANCE.updateAnimations(bird);
        // Cancelling skips the bird's native aiStep entirely, and the steps above take its place.
        callback.cancel();
    }

    /**
     * Only ANIMATION_SHOOT_ARROWS is refused; every other animation is set normally.
     */
    @Inject(method = "setAnimation", at = @At("HEAD"), cancellable = true, remap = false)
    private void megadragons$noFeatherAttack(final Animation animation, final CallbackInfo callback)
    {
        if (animation == StymphalianBirdEntity.ANIMATION_SHOOT_ARROWS)
        {
            callback.cancel();
        }
    }
}
