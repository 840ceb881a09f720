/*
 * Makes each death worm segment scale with the worm's own scale as well as with its age. At both
 * native calls that pass a scale to a segment, the value is multiplied by the mob's getScale().
 * After each tick, the segments are resynchronized through the scale normalizer on tick 1, while
 * no finite scale is cached, or when the effective part scale drifts more than 0.0001 from the
 * cached value.
 */
package com.elneren.megamining.mixin;

import com.elneren.megamining.mine.ExternalMineResidentScaleNormalizer;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Death Worm segments get their scale from the native age-based multiplier.
 * Both native update points have that multiplier composed with the parent's
 * own scale.
 */
@Mixin(targets = "com.iafenvoy.iceandfire.entity.DeathWormEntity", remap = false)
public abstract class ManagedDeathWormMultipartScaleMixin {
    /**
     * Holds the effective part scale from the last resync. It starts as NaN, so the isFinite test
     * forces a resync on the first tick that reaches the check.
     */
    @Unique
    private float megamining$lastEffectivePartScale = Float.NaN;

    @ModifyArg(
            method = "updateScale",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/iafenvoy/iceandfire/entity/SlowPartEntity;updateScale(F)V",
                    remap = false
            ),
            index = 0,
            require = 1,
            remap = false
    )
    private float megamining$composeParentPartScale(float nativeAgeScale) {
        // For example, a native age scale of 0.5 on a worm whose scale is 2.0 sends 1.0 to the
        // segment.
        return nativeAgeScale * ((Mob) (Object) this).getScale();
    }

    @ModifyArg(
            method = "onUpdateParts",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/iafenvoy/iceandfire/entity/SlowPartEntity;updateScale(F)V",
                    remap = false
            ),
            index = 0,
            require = 1,
            remap = false
    )
    private float megamining$composeRecreatedPartScale(float nativeAgeScale) {
        // This applies the same composition to parts rebuilt in onUpdateParts, so recreated
        // segments do not fall back to the age scale alone.
        return nativeAgeScale * ((Mob) (Object) this).getScale();
    }

    /**
     * Re-synchronizes the segments on the first tick, and afterwards whenever
     * the effective part scale changes.
     */
    @Inject(method = "tick", at = @At("TAIL"), remap = false)
    private void megamining$syncLateGenericScale(CallbackInfo callback) {
        Mob mob =
                (Mob) (Object) this;
        float effectivePartScale = ExternalMineResidentScaleNormalizer
                .deathWormEffectivePartScale(mob);

        // The 0.0001 tolerance keeps tiny float differences from triggering a resync on every
        // tick.
        if (mob.tickCount == 1
                || !Float.isFinite(megamining$lastEffectivePartScale)
                || Math.abs(effectivePartScale - megamining$lastEffectivePartScale) > 0.0001F) {
            ExternalMineResidentScaleNormalizer.synchronizeDeathWormParts(mob);
            megamining$lastEffectivePartScale = effectivePartScale;
        }
    }
}
