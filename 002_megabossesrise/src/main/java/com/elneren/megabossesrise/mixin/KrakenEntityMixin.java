/*
 * Adapts the boss mod's Kraken around its tentacle respawn timer set. The set's comparator is
 * widened so destroyed tentacles can be listed through KrakenEncounter. Weather changes from tick
 * and die are gated by KrakenRain, die reports the victory to KrakenRuntime, and KrakenRuntime
 * decides when the ship cache may initialize.
 */
package com.elneren.megabossesrise.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elneren.megabossesrise.KrakenEncounter;
import com.elneren.megabossesrise.KrakenRain;
import com.elneren.megabossesrise.KrakenRespawnTimer;
import com.elneren.megabossesrise.KrakenRuntime;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.unusual.block_factorys_bosses.entity.boss.kraken.KrakenEntity")
abstract class KrakenEntityMixin implements KrakenEncounter {
    @Shadow(remap = false)
    @Final
    protected SortedSet<?> tentacleRespawnTimers;

    @ModifyArg(method = "<init>",
            at = @At(value = "INVOKE",
                    target = "Ljava/util/TreeSet;<init>(Ljava/util/Comparator;)V"),
            index = 0, require = 1, allow = 1)
    private Comparator<Object> megabossesrise$distinctDeaths(Comparator<Object> nativeOrder) {
        // A TreeSet keeps only one of the elements its comparator calls equal. Breaking ties by
        // tentacleId keeps two timers equal in native order as separate entries.
        return nativeOrder.thenComparing(timer -> ((KrakenRespawnTimer) timer).tentacleId());
    }

    @WrapOperation(method = {"tick", "die"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;setWeatherParameters(IIZZ)V"),
            require = 2, allow = 2)
    private void megabossesrise$localShipWeather(ServerLevel level, int clear, int rain,
                                                 boolean raining, boolean thunder,
                                                 Operation<Void> original) {
        // When KrakenRain owns this Kraken, the level weather call is skipped in both tick and
        // die. Otherwise it runs with the unchanged arguments.
        if (!KrakenRain.owns((LivingEntity) (Object) this)) {
            original.call(level, clear, rain, raining, thunder);
        }
    }

    @Override
    public Set<String> megabossesrise$destroyedTentacles() {
        HashSet<String> ids = new HashSet<>();
        // The HashSet merges timers that share a tentacle id, and Set.copyOf hands callers an
        // unmodifiable result.
        for (Object timer : tentacleRespawnTimers) ids.add(((KrakenRespawnTimer) timer).tentacleId());
        return Set.copyOf(ids);
    }

    @Inject(method = "die", at = @At("TAIL"))
    private void megabossesrise$victory(DamageSource source, CallbackInfo ci) {
        KrakenRuntime.finished((LivingEntity) (Object) this);
    }

    @Inject(method = "tryInitializeShipCache", at = @At("HEAD"), cancellable = true,
            remap = false)
    private void megabossesrise$loadedHull(CallbackInfo ci) {
        // The native cache setup is skipped whenever KrakenRuntime refuses it for this Kraken.
        if (!KrakenRuntime.mayInitializeHull((LivingEntity) (Object) this))
            ci.cancel();
    }
}
