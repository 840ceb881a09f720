/*
 * Computes each next durable state of an AuthoredLocationRecord as a new immutable record and
 * changes nothing else. Most steps check the current lifecycle and raise the revision by one. Some
 * steps return the same record when it is already in the target state. PREPARING moves to
 * COMMITTED or FAILED, and FAILED repairs back to PREPARING. COMMITTED can begin a replacement,
 * rebuild or projection migration, each of which re-enters PREPARING, or it can retire. The begin
 * and upgrade steps also check an expected revision. A rejected step throws IllegalStateException
 * with the serialized key.
 */
package com.elneren.megacore.location;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/** Pure durable-lifecycle policy for authored location records. */
final class AuthoredLocationLifecyclePolicy {
    private AuthoredLocationLifecyclePolicy() {
    }

    /**
     * The anchor check runs before the lifecycle check, so a repeated commit with different
     * anchors still throws. A real commit clears replacementSourceAnchors, which the record
     * constructor requires outside PREPARING and FAILED.
     */
    static AuthoredLocationRecord commit(AuthoredLocationRecord existing,
                                         Map<ResourceLocation, BlockPos> placedAnchors) {
        requireSameAnchors(existing, placedAnchors);
        // A repeat commit is idempotent: it returns the same instance and the revision is not
        // raised.
        if (existing.lifecycle() == LocationLifecycle.COMMITTED) return existing;
        if (existing.lifecycle() != LocationLifecycle.PREPARING)
            throw new IllegalStateException("Only PREPARING may commit: "
                    + existing.key().serialized());
        return transition(existing, LocationLifecycle.COMMITTED, Map.of());
    }

    /**
     * Keeps replacementSourceAnchors, so a failed replacement still records the anchors it was
     * moving away from, and repair can carry them back into PREPARING.
     */
    static AuthoredLocationRecord fail(AuthoredLocationRecord existing) {
        if (existing.lifecycle() == LocationLifecycle.FAILED) return existing;
        if (existing.lifecycle() != LocationLifecycle.PREPARING)
            throw new IllegalStateException("Only PREPARING may fail: "
                    + existing.key().serialized());
        return transition(existing, LocationLifecycle.FAILED,
                existing.replacementSourceAnchors());
    }

    static AuthoredLocationRecord repair(AuthoredLocationRecord existing) {
        if (existing.lifecycle() == LocationLifecycle.PREPARING) return existing;
        if (existing.lifecycle() != LocationLifecycle.FAILED)
            throw new IllegalStateException("Only FAILED may repair: "
                    + existing.key().serialized());
        return transition(existing, LocationLifecycle.PREPARING,
                existing.replacementSourceAnchors());
    }

    /**
     * The new anchors become current and the old anchors move into replacementSourceAnchors.
     * Bounds are dropped because the seven-argument constructor defaults them to empty. Example: a
     * COMMITTED record at revision 3 called with expectedRevision 3 becomes PREPARING at revision
     * 4. Called with expectedRevision 2, it throws as stale.
     */
    static AuthoredLocationRecord beginReplacement(AuthoredLocationRecord existing,
                                                   long expectedRevision,
                                                   Map<ResourceLocation, BlockPos> replacementAnchors) {
        requireRevision(existing, expectedRevision);
        // A record with prepared structure bounds cannot have its anchors moved on this path.
        requireNoMovingFootprint(existing);
        if (existing.lifecycle() != LocationLifecycle.COMMITTED)
            throw new IllegalStateException("Only COMMITTED may begin replacement: "
                    + existing.key().serialized());
        return new AuthoredLocationRecord(existing.key(), existing.scope(), existing.dimension(),
                LocationLifecycle.PREPARING, existing.revision() + 1, replacementAnchors,
                existing.anchors());
    }

    /**
     * Keeps the current anchors and structure bounds, and has no replacement source, so only the
     * lifecycle and revision change.
     */
    static AuthoredLocationRecord beginRebuild(AuthoredLocationRecord existing,
                                               long expectedRevision) {
        requireRevision(existing, expectedRevision);
        if (existing.lifecycle() != LocationLifecycle.COMMITTED)
            throw new IllegalStateException("Only COMMITTED may begin rebuild: "
                    + existing.key().serialized());
        return new AuthoredLocationRecord(existing.key(), existing.scope(), existing.dimension(),
                LocationLifecycle.PREPARING, existing.revision() + 1, existing.anchors(), Map.of(),
                existing.structureBounds());
    }

    /**
     * Unlike replacement, the previous anchors are not kept as a replacement source, and any
     * bounds are dropped.
     */
    static AuthoredLocationRecord beginProjectionMigration(AuthoredLocationRecord existing,
                                                           long expectedRevision,
                                                           Map<ResourceLocation, BlockPos> migratedAnchors) {
        requireRevision(existing, expectedRevision);
        requireNoMovingFootprint(existing);
        if (existing.lifecycle() != LocationLifecycle.COMMITTED)
            throw new IllegalStateException("Only COMMITTED may begin projection migration: "
                    + existing.key().serialized());
        return new AuthoredLocationRecord(existing.key(), existing.scope(), existing.dimension(),
                LocationLifecycle.PREPARING, existing.revision() + 1, migratedAnchors, Map.of());
    }

    /**
     * The new map may only add roles: every existing role must map to the same position. The
     * lifecycle is left unchanged. Example: {primary=(0,64,0)} upgraded to {primary=(0,64,0),
     * entrance=(2,64,0)} gives revision+1. Upgrading it to {primary=(1,64,0)} throws.
     */
    static AuthoredLocationRecord upgradeAnchorSchema(AuthoredLocationRecord existing,
                                                      long expectedRevision,
                                                      Map<ResourceLocation, BlockPos> upgradedAnchors) {
        requireRevision(existing, expectedRevision);
        Map<ResourceLocation, BlockPos> immutable = immutableAnchors(upgradedAnchors);
        if (!immutable.entrySet().containsAll(existing.anchors().entrySet()))
            throw new IllegalStateException("Anchor schema upgrade cannot replace canonical anchors for "
                    + existing.key().serialized());
        // An upgrade that adds nothing returns the same record without raising the revision.
        if (existing.anchors().equals(immutable)) return existing;
        return new AuthoredLocationRecord(existing.key(), existing.scope(), existing.dimension(),
                existing.lifecycle(), existing.revision() + 1, immutable,
                existing.replacementSourceAnchors(), existing.structureBounds());
    }

    /**
     * Not idempotent: retiring a record that is already RETIRED throws.
     */
    static AuthoredLocationRecord retire(AuthoredLocationRecord existing) {
        if (existing.lifecycle() != LocationLifecycle.COMMITTED)
            throw new IllegalStateException("Only COMMITTED may retire: "
                    + existing.key().serialized());
        return transition(existing, LocationLifecycle.RETIRED, Map.of());
    }

    /**
     * Normalizes the positions the same way the record constructor does, then requires an exact
     * match of roles and positions, with no extra or missing roles.
     */
    static void requireSameAnchors(AuthoredLocationRecord record,
                                   Map<ResourceLocation, BlockPos> anchors) {
        Map<ResourceLocation, BlockPos> immutable = immutableAnchors(anchors);
        if (!record.anchors().equals(immutable))
            throw new IllegalStateException("Conflicting anchors for stable authored identity "
                    + record.key().serialized());
    }

    /**
     * An optimistic concurrency check: callers pass the revision they last read, and any step in
     * between makes the call fail.
     */
    private static void requireRevision(AuthoredLocationRecord existing, long expectedRevision) {
        if (existing.revision() != expectedRevision)
            throw new IllegalStateException("Stale authored location revision for "
                    + existing.key().serialized() + ": expected " + expectedRevision
                    + ", actual " + existing.revision());
    }

    private static void requireNoMovingFootprint(AuthoredLocationRecord existing) {
        if (existing.structureBounds().isPresent())
            throw new IllegalStateException("Moving a prepared structure requires an explicit new physical footprint: "
                    + existing.key().serialized());
    }

    /**
     * Compares Optionals, so two empty bounds match, while empty against present conflicts.
     */
    static void requireSameStructureBounds(
            AuthoredLocationRecord record,
            Optional<AuthoredLocationPlanningContext.StructureBounds> bounds) {
        if (!record.structureBounds().equals(bounds))
            throw new IllegalStateException("Conflicting prepared geometry for stable authored identity "
                    + record.key().serialized());
    }

    /**
     * Copies into an unmodifiable map with immutable positions. A null value fails when
     * immutable() is called on it.
     */
    private static Map<ResourceLocation, BlockPos> immutableAnchors(
            Map<ResourceLocation, BlockPos> anchors) {
        return anchors.entrySet().stream().collect(Collectors.toUnmodifiableMap(
                Map.Entry::getKey, entry -> entry.getValue().immutable()));
    }

    /**
     * Carries over key, scope, dimension, anchors and bounds, and sets only the lifecycle, the
     * replacement source and revision+1.
     */
    private static AuthoredLocationRecord transition(AuthoredLocationRecord record,
                                                     LocationLifecycle lifecycle,
                                                     Map<ResourceLocation, BlockPos> replacementSourceAnchors) {
        return new AuthoredLocationRecord(record.key(), record.scope(), record.dimension(),
                lifecycle, record.revision() + 1, record.anchors(), replacementSourceAnchors,
                record.structureBounds());
    }
}
