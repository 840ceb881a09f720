/*
 * Forces the Ice and Fire dragon block-break and grief checks to answer false for any entity that
 * DragonCompanionService reports as a companion projection. Each injector runs at the head of its
 * static target and cancels with false only in that case. For every other entity the original
 * check runs unchanged. The grief overloads take the dragon as a @Coerce Object, so it must be
 * matched to Entity before the service can be asked.
 */
package com.elneren.megadragons.mixin;

import com.elneren.megadragons.runtime.DragonCompanionService;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.iafenvoy.iceandfire.entity.util.dragon.DragonUtils", remap = false)
public abstract class IceAndFireCompanionGriefMixin
{
    /**
     * Covers the per-block check that takes any entity. Setting the return value cancels the
     * original, so a companion projection never breaks the block.
     */
    @Inject(
        method = "canDragonBreak(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/entity/Entity;)Z",
        at = @At("HEAD"),
        cancellable = true,
        remap = false)
    private static void megadragons$denyCompanionBlockBreak(final BlockState state, final Entity entity,
                                                            final CallbackInfoReturnable<Boolean> callback)
    {
        if (DragonCompanionService.isCompanionProjection(entity))
        {
            callback.setReturnValue(false);
        }
    }

    @Inject(
        method = "canGrief(Lcom/iafenvoy/iceandfire/entity/DragonBaseEntity;)Z",
        at = @At("HEAD"),
        cancellable = true,
        remap = false)
    private static void megadragons$denyCompanionGrief(
        @Coerce final Object dragon,
        final CallbackInfoReturnable<Boolean> callback)
    {
        if (dragon instanceof final Entity entity
                && DragonCompanionService.isCompanionProjection(entity))
        {
            callback.setReturnValue(false);
        }
    }

    /**
     * Applies the same rule to the soft-grief check, so companion projections are refused both
     * grief and soft grief.
     */
    @Inject(
        method = "canSoftGrief(Lcom/iafenvoy/iceandfire/entity/DragonBaseEntity;)Z",
        at = @At("HEAD"),
        cancellable = true,
        remap = false)
    private static void megadragons$denyCompanionSoftGrief(@Coerce final Object dragon,
                                                           final CallbackInfoReturnable<Boolean> callback)
    {
        if (dragon instanceof final Entity entity
                && DragonCompanionService.isCompanionProjection(entity))
        {
            callback.setReturnValue(false);
        }
    }

    /**
     * Gives the overload that takes a block state the same refusal. The state is not read, so a
     * companion is refused for every block.
     */
    @Inject(
        method = "canGrief(Lcom/iafenvoy/iceandfire/entity/DragonBaseEntity;Lnet/minecraft/world/level/block/state/BlockState;)Z",
        at = @At("HEAD"),
        cancellable = true,
        remap = false)
    private static void megadragons$denyCompanionStateGrief(
        @Coerce final Object dragon,
        final BlockState state,
        final CallbackInfoReturnable<Boolean> callback)
    {
        if (dragon instanceof final Entity entity
                && DragonCompanionService.isCompanionProjection(entity))
        {
            callback.setReturnValue(false);
        }
    }
}
