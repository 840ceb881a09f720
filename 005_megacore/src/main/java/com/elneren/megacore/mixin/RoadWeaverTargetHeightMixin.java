package com.elneren.megacore.mixin;

import com.elneren.megacore.world.road.RoadWeaverHeightProfileAdapter;

import java.util.List;

import net.shiroha233.roadweaver.core.model.RoadSegmentPlacement;
import net.shiroha233.roadweaver.core.model.RoadSpan;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Normalizes every RoadWeaver record's height profile when its constructor returns. The final
 * record fields are shadowed as mutable so the adjusted lists can replace them.
 */
@SuppressWarnings("MissingUnique")
@Mixin(targets = "net.shiroha233.roadweaver.core.model.RoadData", remap = false)
public abstract class RoadWeaverTargetHeightMixin {
    @Shadow @Final @Mutable private List<RoadSegmentPlacement> roadSegmentList;
    @Shadow @Final @Mutable private List<RoadSpan> spans;
    @Shadow @Final @Mutable private List<Integer> targetY;

    /**
     * Runs after every constructor, so each RoadData leaves construction with an adjusted profile,
     * including records rebuilt by the snapped-span hook.
     */
    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void megacore$sanitizePersistedTargetHeight(final CallbackInfo callback) {
        // When the segment list is null or empty, spans are left as they are and targetY becomes
        // an immutable empty list.
        if (roadSegmentList == null || roadSegmentList.isEmpty()) {
            // A record without segments carries no target heights.
            targetY = List.of();
            return;
        }
        final RoadWeaverHeightProfileAdapter.Adjusted adjusted =
                RoadWeaverHeightProfileAdapter.adjust(roadSegmentList, spans, targetY, 1);
        roadSegmentList = adjusted.segments();
        spans = adjusted.spans();
        targetY = adjusted.targetY();
    }
}
