/*
 * Turns the storm mod's global sandstorm manager into a permanent storm whose state is saved per
 * level in AzhariqStormData. Before each onTick, the head hook skips levels without the storm,
 * then loads the level's saved phase, timers and angles into the manager's static fields, or
 * starts a phase-2 storm on first use. After the tick, the return hook writes those fields back
 * and marks the data dirty. The other hooks confine damage, lightning, glass breaking, wind and
 * effects to what AzhariqStorm.affects or contains accepts, and report player and item wind to
 * StormWindPolicy.
 */
package com.elneren.megabossesrise.mixin;

import com.BreadRes.DesertStorms.logic.SandstormManager;
import com.BreadRes.DesertStorms.logic.SandstormPhase;
import com.BreadRes.DesertStorms.logic.SandstormUtils;
import com.BreadRes.DesertStorms.logic.StormAccumulationController;
import com.elneren.megabossesrise.AzhariqStorm;
import com.elneren.megabossesrise.AzhariqStormData;
import com.elneren.megabossesrise.StormWindPolicy;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SandstormManager.class, remap = false)
abstract class DesertStormManagerMixin {
    /**
     * The manager holds a single static copy of these fields for every level, which is why they
     * are reloaded from the ticked level's data before each tick and saved after it.
     */
    @Shadow private static boolean active;
    @Shadow private static SandstormPhase currentPhase;
    @Shadow private static int remainingTime;
    @Shadow private static int tickCounter;
    @Shadow private static int directionTimer;
    @Shadow private static int lightningCooldown;
    @Shadow private static int warningTicks;
    @Shadow private static int glassBreakingTimer;
    @Shadow private static int visualGustTimer;
    @Shadow private static float currentAngle;
    @Shadow private static float targetAngle;

    /**
     * The level whose data was last loaded; when a different level ticks, the unsaved timers and
     * caches are reset.
     */
    @Unique private static ServerLevel megabossesrise$level;
    /**
     * Data loaded by the head hook for megabossesrise$level and read back by the return hook to
     * save the post-tick fields.
     */
    @Unique private static AzhariqStormData megabossesrise$data;

    /** Apply a received angle directly to the current angle. */
    @Inject(method = "setAngle", at = @At("TAIL"))
    private static void megabossesrise$receivedAngle(float angle, CallbackInfo ci) {
        // Runs after setAngle's own body, so whatever that body did, currentAngle ends up equal to
        // the received angle.
        currentAngle = angle;
    }

    @Inject(method = "onTick", at = @At("HEAD"), cancellable = true)
    private static void megabossesrise$before(
        LevelTickEvent.Post event, CallbackInfo ci
    ) {
        // Client levels and levels where the storm is unavailable skip the whole tick, and
        // megabossesrise$level is left unchanged for them.
        if (!(event.getLevel() instanceof ServerLevel level)
            || !AzhariqStorm.available(level)) {
            ci.cancel();
            return;
        }

        AzhariqStormData data = AzhariqStormData.get(level);
        if (megabossesrise$level != level) {
            megabossesrise$level = level;
            /* Reset the shared storm state when the ticked level changes. */
            glassBreakingTimer = 0;
            // visualGustTimer restarts at 40, and the accumulation budget and proximity cache are
            // cleared, so values built up while ticking the previous level do not apply here.
            visualGustTimer = 40;
            StormAccumulationController.resetStormBudget();
            SandstormUtils.clearProximityCache();
        }
        megabossesrise$data = data;
        // warningTicks is zeroed on every tick and is not part of the saved data.
        warningTicks = 0;
        // First tick for a level: start a phase-2 storm and zero three counters without loading.
        // The return hook then sets initialized and saves whatever start produced.
        if (!data.initialized) {
            SandstormManager.start(SandstormPhase.PHASE_2);
            tickCounter = 0;
            directionTimer = 0;
            lightningCooldown = 0;
            return;
        }
        // active is forced true, so a level with saved data always resumes with the storm running.
        active = true;
        // The saved value is an ordinal into SandstormPhase.values(), so reordering that enum's
        // constants changes which phase a saved level resumes in.
        currentPhase = SandstormPhase.values()[data.phase];
        remainingTime = data.remaining;
        tickCounter = data.tick;
        directionTimer = data.direction;
        lightningCooldown = data.lightning;
        currentAngle = data.angle;
        targetAngle = data.target;
    }

    @Inject(method = "onTick", at = @At("RETURN"))
    private static void megabossesrise$after(
        LevelTickEvent.Post event, CallbackInfo ci
    ) {
        // Saving is skipped when the ticked level is not the one the head hook loaded, or when no
        // data has been loaded yet.
        if (event.getLevel() != megabossesrise$level || megabossesrise$data == null) {
            return;
        }
        AzhariqStormData data = megabossesrise$data;
        // Setting initialized after the first tick makes the next head hook load the saved state
        // instead of starting afresh.
        data.initialized = true;
        data.phase = currentPhase.ordinal();
        data.remaining = remainingTime;
        data.tick = tickCounter;
        data.direction = directionTimer;
        data.lightning = lightningCooldown;
        data.angle = currentAngle;
        data.target = targetAngle;
        // setDirty marks the data so the level's saved data is written out with the changed
        // fields.
        data.setDirty();
    }

    /**
     * Only stop() calls made inside onTick are redirected. A storm that runs out of time there
     * begins a new phase-1 cycle instead of going inactive.
     */
    @Redirect(method = "onTick", at = @At(value = "INVOKE",
        target = "Lcom/BreadRes/DesertStorms/logic/SandstormManager;stop()V"))
    private static void megabossesrise$permanent() {
        /* The storm never ends; restart it instead of stopping. */
        SandstormManager.start(SandstormPhase.PHASE_1);
    }

    /**
     * The mod's automatic trigger is always cancelled, so it never starts or changes the storm for
     * a level.
     */
    @Inject(method = "handleAutoTrigger", at = @At("HEAD"), cancellable = true)
    private static void megabossesrise$noGlobalTrigger(
        ServerLevel level, CallbackInfo ci
    ) {
        ci.cancel();
    }

    @Inject(method = "isInStormBiome", at = @At("HEAD"), cancellable = true)
    private static void megabossesrise$inside(
        Entity entity, CallbackInfoReturnable<Boolean> cir
    ) {
        // Every entity is answered by AzhariqStorm.affects, replacing the original biome test
        // entirely.
        cir.setReturnValue(AzhariqStorm.affects(entity));
    }

    /**
     * Shared by two methods with the same parameters; either one is skipped for a living entity
     * the storm does not affect.
     */
    @Inject(method = {"applyDamage", "handleLightning"}, at = @At("HEAD"), cancellable = true)
    private static void megabossesrise$living(
        LivingEntity entity, ServerLevel level, CallbackInfo ci
    ) {
        if (!AzhariqStorm.affects(entity)) {
            ci.cancel();
        }
    }

    @Inject(method = "applyWindToEntity", at = @At("HEAD"), cancellable = true)
    private static void megabossesrise$wind(
        Entity entity, ServerLevel level, CallbackInfo ci
    ) {
        // Items and players are tested before affects, so they never get this wind even inside the
        // storm. StormWindPolicy.blocked receives 1 for items and 0 for players.
        if (entity instanceof ItemEntity) {
            StormWindPolicy.blocked(1);
            ci.cancel();
        } else if (entity instanceof Player) {
            StormWindPolicy.blocked(0);
            ci.cancel();
        } else if (!AzhariqStorm.affects(entity)) {
            ci.cancel();
        }
    }

    @Inject(method = "applyStormEffects", at = @At("HEAD"), cancellable = true)
    private static void megabossesrise$effects(
        Player player, ServerLevel level, CallbackInfo ci
    ) {
        if (!AzhariqStorm.affects(player)) {
            ci.cancel();
        }
    }

    @Inject(method = "applyWindToPlayer", at = @At("HEAD"), cancellable = true)
    private static void megabossesrise$playerWind(
        Player player, float shelter, CallbackInfo ci
    ) {
        // The player wind path is always cancelled and reported with code 0, the same code as
        // players in applyWindToEntity.
        StormWindPolicy.blocked(0);
        ci.cancel();
    }

    @Inject(method = "applyWindEffects", at = @At("HEAD"), cancellable = true)
    private static void megabossesrise$legacyWind(
        LivingEntity entity, CallbackInfo ci
    ) {
        // Only players are stopped here, reported with code 2; other living entities run the
        // original method.
        if (entity instanceof Player) {
            StormWindPolicy.blocked(2);
            ci.cancel();
        }
    }

    @Redirect(method = "handleGlassBreaking", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/server/level/ServerLevel;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;",
        remap = true))
    private static BlockState megabossesrise$glass(
        ServerLevel level, BlockPos pos
    ) {
        // Positions outside the storm read as air, so the glass code sees no block there; the
        // world itself is not changed.
        return AzhariqStorm.contains(level, pos)
            ? level.getBlockState(pos)
            : Blocks.AIR.defaultBlockState();
    }

    @Inject(method = "findSafeLightningPos", at = @At("RETURN"), cancellable = true)
    private static void megabossesrise$strike(
        ServerLevel level, BlockPos origin, CallbackInfoReturnable<BlockPos> cir
    ) {
        // A found position outside the storm is replaced by null, so any position this method
        // returns lies inside AzhariqStorm.contains.
        if (cir.getReturnValue() != null
            && !AzhariqStorm.contains(level, cir.getReturnValue())) {
            cir.setReturnValue(null);
        }
    }

    @Redirect(method = "findSafeLightningPos", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/server/level/ServerLevel;canSeeSky(Lnet/minecraft/core/BlockPos;)Z",
        remap = true))
    private static boolean megabossesrise$loadedSky(
        ServerLevel level, BlockPos pos
    ) {
        // The && short-circuits, so canSeeSky is not queried for positions outside the storm, and
        // those count as having no sky.
        return AzhariqStorm.contains(level, pos) && level.canSeeSky(pos);
    }
}
