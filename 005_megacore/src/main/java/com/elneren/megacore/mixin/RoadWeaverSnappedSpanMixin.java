/*
 * After RoadSnapService.trySnap returns, recomputes the snapped road's spans from the secondary
 * road's segments, the snapped segments and the secondary's spans. It rebuilds the result RoadData
 * only when those spans differ. Results that are null, that have no secondary, or whose segment
 * count changed are returned as trySnap produced them.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.world.road.RoadWeaverHeightProfileAdapter;

import java.util.List;

import net.shiroha233.roadweaver.core.model.RoadData;
import net.shiroha233.roadweaver.core.model.RoadSpan;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.shiroha233.roadweaver.postprocess.RoadSnapService", remap = false)
public abstract class RoadWeaverSnappedSpanMixin {
    @Inject(method = "trySnap(Lnet/shiroha233/roadweaver/core/model/RoadData;Lnet/shiroha233/roadweaver/postprocess/RoadSnapService$SegmentGrid;Lnet/shiroha233/roadweaver/core/model/RoadData;)Lnet/shiroha233/roadweaver/core/model/RoadData;",
            at = @At("RETURN"), cancellable = true, remap = false, require = 1)
    private static void megacore$rebindSnappedSpans(
            final RoadData primary, @Coerce final Object primaryGrid,
            final RoadData secondary, final CallbackInfoReturnable<RoadData> callback) {
        final RoadData snapped = callback.getReturnValue();
        // Rebinding is attempted only when snapping kept the secondary's segment count, for
        // example 12 segments in and 12 out. Otherwise trySnap's result stands.
        if (snapped == null || secondary == null
                || snapped.roadSegmentList().size() != secondary.roadSegmentList().size()) {
            return;
        }
        final List<RoadSpan> rebound = RoadWeaverHeightProfileAdapter.rebindSnappedSpans(
                secondary.roadSegmentList(), snapped.roadSegmentList(), secondary.spans());
        // When rebinding changes nothing, the original result object is kept and no copy is built.
        if (rebound.equals(snapped.spans())) {
            return;
        }
        // The rebuilt RoadData copies every field from the snapped result except spans, which take
        // the rebound list.
        callback.setReturnValue(new RoadData(
                snapped.width(), snapped.roadType(), snapped.materials(), snapped.slabMaterials(),
                snapped.roadSegmentList(), rebound, snapped.targetY(),
                snapped.ownerA2dKey(), snapped.ownerB2dKey()));
    }
}
