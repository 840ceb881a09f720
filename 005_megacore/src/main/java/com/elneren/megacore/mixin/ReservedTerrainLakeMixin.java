/*
 * Cancels a lake feature outright when the box it could cover touches reserved terrain. A lake is
 * therefore either placed whole or not at all, and never cut into around a reservation.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.location.PreparedLocationWorldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.LakeFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LakeFeature.class)
abstract class ReservedTerrainLakeMixin {
    @Inject(method = "place", at = @At("HEAD"), cancellable = true)
    private void megacore$keepWholeLakeOutsideReservation(
            FeaturePlaceContext<LakeFeature.Configuration> context,
            CallbackInfoReturnable<Boolean> callback) {
        BlockPos origin = context.origin();
        // The corners are inclusive, giving a box 16 wide, 8 tall and 16 deep. Origin (100, 64,
        // 200) spans x 100 to 115, y 60 to 67 and z 200 to 215.
        BoundingBox worstCase = new BoundingBox(origin.getX(), origin.getY() - 4,
                origin.getZ(), origin.getX() + 15, origin.getY() + 3, origin.getZ() + 15);
        if (PreparedLocationWorldgen.intersectsReservedTerrain(context.level().getLevel(), worstCase)) {
            // Returning false reports that no lake was placed.
            callback.setReturnValue(false);
        }
    }
}
