/*
 * Runs when RoadWeaver's Road.computeTargetY returns. The returned heights, the segments, the
 * spans and the configured maximum slope step go to RoadWeaverHeightProfileAdapter.adjust. The
 * adjusted segments and spans are copied element by element into the caller's own lists, and then
 * the adjusted heights replace the return value. Writing in place means every holder of those list
 * references sees the adjusted contents.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.world.road.RoadWeaverHeightProfileAdapter;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.shiroha233.roadweaver.config.sub.RoadGenerationConfig;
import net.shiroha233.roadweaver.core.model.RoadSegmentPlacement;
import net.shiroha233.roadweaver.core.model.RoadSpan;
import net.shiroha233.roadweaver.pathfinding.cache.TerrainSamplingCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Normalizes RoadWeaver's generated height profile on return, writing the adjusted
 * segments and spans back into the caller's lists.
 */
@Mixin(
        targets = "net.shiroha233.roadweaver.features.path.pathlogic.core.Road",
        remap = false)
public abstract class RoadWeaverGeneratedHeightMixin {
    @Inject(
            method = "computeTargetY",
            at = @At("RETURN"),
            cancellable = true,
            remap = false)
    private static void megacore$repairGeneratedProfile(
            final ServerLevel level,
            final List<RoadSegmentPlacement> segments,
            final List<RoadSpan> spans,
            final TerrainSamplingCache samplingCache,
            final RoadGenerationConfig generationConfig,
            final CallbackInfoReturnable<List<Integer>> callback) {
        // The generation config's maxSlopeStepPerTwoSegments is passed as the adjuster's slope
        // limit.
        final RoadWeaverHeightProfileAdapter.Adjusted adjusted =
                RoadWeaverHeightProfileAdapter.adjust(
                        segments,
                        spans,
                        callback.getReturnValue(),
                        generationConfig.maxSlopeStepPerTwoSegments());
        // Segments are copied before spans. A size mismatch in spans therefore throws after the
        // segment list has already been rewritten, and the return value is then never replaced.
        replaceContents(segments, adjusted.segments(), "segments");
        replaceContents(spans, adjusted.spans(), "spans");
        callback.setReturnValue(adjusted.targetY());
    }

    /**
     * Overwrites target through set(), so its length and identity stay the same. Target must be a
     * mutable list that supports set.
     */
    private static <T> void replaceContents(
            final List<T> target, final List<T> replacement, final String name) {
        // A null target or a change in size is treated as unrecoverable. For example, three
        // segments in and two out throws an IllegalStateException whose message names segments.
        if (target == null || target.size() != replacement.size()) {
            throw new IllegalStateException("RoadWeaver generated " + name
                    + " cannot be normalized");
        }
        for (int index = 0; index < target.size(); index++) {
            target.set(index, replacement.get(index));
        }
    }
}
