/*
 * Resolves a quest target from an authored location record. It does so only when the objective is
 * active, the record is COMMITTED, and both its definition id and its dimension match the
 * reference and the requested dimension. The anchor for the reference's role becomes the candidate
 * target, and any failed check yields an empty result.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.location.LocationReferenceSpec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Active-layer target delivery that requires current runtime commitment. */
final class AuthoredLocationTargetDelivery {
    private AuthoredLocationTargetDelivery() {}

    static Optional<QuestTarget> target(@Nullable AuthoredLocationRecord current, LocationReferenceSpec reference,
                                        ResourceLocation dimension, boolean activeObjective,
                                        QuestTarget preparedTarget, @Nullable QuestTarget storedTarget) {
        if (!activeObjective || current == null || current.lifecycle() != LocationLifecycle.COMMITTED
                || !reference.definitionId().equals(current.key().definitionId())
                || !dimension.equals(current.dimension())) return Optional.empty();
        BlockPos p = current.requireAnchor(reference.anchorRole());
        QuestTarget resolved = new QuestTarget(current.dimension(), p.getX(), p.getY(), p.getZ());
        // The candidate is delivered only if it equals the prepared target and is not already the
        // stored target. A null stored target never equals it, so a match is delivered when
        // nothing has been stored yet.
        return resolved.equals(preparedTarget) && !resolved.equals(storedTarget) ? Optional.of(resolved) : Optional.empty();
    }
}
