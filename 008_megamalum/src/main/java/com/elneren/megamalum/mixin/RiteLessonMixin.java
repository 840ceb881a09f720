/*
 * Each time a spirit rite effect has been triggered, passes the totem and the rite's registry name
 * to SpiritCourse.nativeRite.
 */
package com.elneren.megamalum.mixin;

import com.elneren.megamalum.SpiritCourse;
import com.sammy.malum.common.block.curiosities.totem.TotemBaseBlockEntity;
import com.sammy.malum.core.systems.rite.SpiritRiteType;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SpiritRiteType.class, remap = false)
public abstract class RiteLessonMixin {
    /**
     * RETURN matches every return point, so early exits report too. require = 1 fails loading if
     * none is found.
     */
    @Inject(method = "triggerRiteEffect", at = @At("RETURN"), require = 1)
    private void performed(ServerLevel level, TotemBaseBlockEntity totem, CallbackInfo callback) {
        SpiritCourse.nativeRite(totem, ((SpiritRiteType) (Object) this).getRegistryName());
    }
}
