/*
 * Lets AshlordRuntime take over the tick of any boss spawner it claims. For unclaimed spawners the
 * original tick runs as before.
 */
package com.elneren.megabossesrise.mixin;

import com.elneren.megabossesrise.AshlordRuntime;

import net.minecraft.world.level.Level;
import net.unusual.block_factorys_bosses.block.entity.BossSpawnerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BossSpawnerBlockEntity.class, remap = false)
abstract class AshlordSpawnerMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void megabossesrise$authoredDragon(Level level, CallbackInfo ci) {
        BossSpawnerBlockEntity self = (BossSpawnerBlockEntity) (Object) this;
        if (AshlordRuntime.ownsSpawner(level, self.getBlockPos())) {
            AshlordRuntime.spawnerTick(self);
            // Cancelling at HEAD skips the spawner's own tick body, so an owned spawner is driven
            // only by AshlordRuntime.spawnerTick.
            ci.cancel();
        }
    }
}
