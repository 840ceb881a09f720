/*
 * Speeds up totem assembly according to the number of poles. Up to 8 pole block entities directly
 * above the base are counted, and the interval becomes max(1, 40 / (poles + 1)). That interval
 * replaces every literal 20 in serverTick. The pole count and interval are saved and loaded, and
 * they are recounted either when assembly starts or when a tick finds the totem assembling with no
 * count. After each tick the totem's state, assembly progress and rite are reported to
 * WorkshopProgress. The healing rite instead reports whether any entity in range still needs
 * healing.
 */
package com.elneren.megamalum.mixin;

import com.elneren.megamalum.WorkshopProgress;
import com.sammy.malum.common.block.curiosities.totem.TotemBaseBlockEntity;
import com.sammy.malum.common.block.curiosities.totem.TotemPoleBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TotemBaseBlockEntity.class, remap = false)
public abstract class TotemProgressMixin {
    @Shadow protected int timer;
    /**
     * Zero means no poles have been counted, which makes the head of serverTick count them.
     */
    @Unique private int megamalum$poles;
    @Unique private int megamalum$interval = 8;

    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void saveAssembly(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo callback) {
        tag.putInt("megamalum.poles", megamalum$poles);
        tag.putInt("megamalum.interval", megamalum$interval);
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void loadAssembly(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo callback) {
        megamalum$poles = tag.getInt("megamalum.poles");
        // A missing key reads as 0, so the floor keeps the interval at least 1, the same floor
        // used where it is computed.
        megamalum$interval = Math.max(1, tag.getInt("megamalum.interval"));
    }

    @Inject(method = "serverTick", at = @At("HEAD"))
    private void resumeAssembly(ServerLevel level, CallbackInfo callback) {
        var totem = (TotemBaseBlockEntity) (Object) this;
        if (totem.getState() == TotemBaseBlockEntity.TotemBaseState.ASSEMBLING && megamalum$poles == 0) {
            while (megamalum$poles < 8 && level.getBlockEntity(totem.getBlockPos().above(megamalum$poles + 1)) instanceof TotemPoleBlockEntity) megamalum$poles++;
            megamalum$interval = Math.max(1, 40 / (megamalum$poles + 1));
            // The timer is clamped so the current wait is never longer than the new interval.
            timer = Math.min(timer, megamalum$interval);
        }
    }

    @ModifyConstant(method = "serverTick", constant = @Constant(intValue = 20))
    private int assemblyInterval(int original) { return megamalum$interval; }

    @Inject(method = "setState", at = @At("TAIL"))
    private void begin(ServerLevel level, TotemBaseBlockEntity.TotemBaseState state, CallbackInfo callback) {
        if (state != TotemBaseBlockEntity.TotemBaseState.ASSEMBLING) return;
        var totem = (TotemBaseBlockEntity) (Object) this;
        // The count is reset so that poles from an earlier assembly are not added to it.
        megamalum$poles = 0;
        while (megamalum$poles < 8 && level.getBlockEntity(totem.getBlockPos().above(megamalum$poles + 1)) instanceof TotemPoleBlockEntity) megamalum$poles++;
        megamalum$interval = Math.max(1, 40 / (megamalum$poles + 1));
        // A new assembly starts with the timer set to one full interval.
        timer = megamalum$interval;
    }

    @Inject(method = "serverTick", at = @At("TAIL"))
    private void progress(ServerLevel level, CallbackInfo callback) {
        var totem = (TotemBaseBlockEntity) (Object) this;
        boolean assembling = totem.getState() == TotemBaseBlockEntity.TotemBaseState.ASSEMBLING;
        boolean running = totem.getState() == TotemBaseBlockEntity.TotemBaseState.ACTIVE;
        // required is (poles + 1) × interval, for example 4 × 10 = 40. The floor of 1 keeps the
        // fraction's denominator non-zero.
        int required = Math.max(1, (megamalum$poles + 1) * megamalum$interval);
        // With height 2, interval 10 and timer 4, elapsed is 20 + 10 - 4 = 26, leaving 14 of 40.
        int elapsed = totem.getTotemHeight() * megamalum$interval + megamalum$interval - timer;
        String detail = assembling ? "totem_assembling" : running ? "totem_active" : "totem_inactive";
        if (running && totem.getRite() != null && totem.getRite().getRegistryName().toString().equals("malum:rite_of_healing")) {
            // This checks for living entities within 8 blocks of the base that are below max
            // health and not inverted by heal and harm.
            boolean healing = !level.getEntitiesOfClass(LivingEntity.class, new AABB(totem.getBlockPos()).inflate(8D),
                    entity -> entity.isAlive() && entity.getHealth() < entity.getMaxHealth() && !entity.isInvertedHealAndHarm()).isEmpty();
            detail = healing ? "healing" : "healing_full";
        }
        // Progress and remaining time are non-zero only while assembling. The marker sits above
        // the base at height + 1 blocks, capped at 7.
        WorkshopProgress.observe(level, totem, detail,
                assembling, assembling ? WorkshopProgress.fraction(elapsed, required) : 0F, assembling ? required - elapsed : 0F,
                ItemStack.EMPTY, totem.getBlockPos().getCenter().add(0D, Math.min(7, totem.getTotemHeight() + 1), 0D),
                totem.getRite() == null ? "totem" : totem.getRite().getRegistryName().toString());
    }
}
