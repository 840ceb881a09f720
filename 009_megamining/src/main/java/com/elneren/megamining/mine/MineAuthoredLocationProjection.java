/*
 * Records mine placements with the shared authored-location authority as maps of named anchor
 * positions. It moves each record through its lifecycle (preparing, committed, failed) with begin,
 * commit, fail, repair, replacement and rebuild calls. Most mines publish surface anchors only.
 * Old Iron also publishes an interior anchor, and its records are read back as surface/interior
 * pairs. Anchor maps come from surfaceAnchors and oldIronAnchors, which check the road approach
 * against the horizontal handoff behind the mine mouth. adoptLegacyOldIronAnchors moves anchors
 * held in the mine's world data into the authority, reconciles them with any existing record, and
 * aligns the record's lifecycle with the ledger state.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationBeginResult;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.location.LocationLifecycle;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

final class MineAuthoredLocationProjection {
    /**
     * Anchor role for the mine's underground point. Only Old Iron maps carry it, and pair() needs
     * it to rebuild an AnchorPair.
     */
    static final ResourceLocation INTERIOR =
        ResourceLocation.fromNamespaceAndPath("megamining", "interior");
    /**
     * Key of the world-wide Old Iron record. oldIronRecord uses it to look the record up directly,
     * instead of going through the current or unfinished queries.
     */
    private static final LocationKey OLD_IRON_KEY =
        LocationKey.worldSingleton(OldIronMineLocationProvider.ID);

    private MineAuthoredLocationProjection() {}

    /**
     * Begins a location record for any mine except Old Iron. Silver Claim and Stone Crown Rift get
     * a record per instance; every other definition gets one world singleton keyed by its
     * definition id.
     */
    static AuthoredLocationBeginResult begin(ServerLevel level, AuthoredMineDefinition mine,
                                             BlockPos surface, Direction forward,
                                             BlockPos roadApproach,
                                             int instanceNumber) {
        // surfaceAnchors never adds the interior anchor, so Old Iron has to go through
        // beginOldIron instead.
        if (mine.legacyOldIron()) {
            throw new IllegalArgumentException("Old Iron must reserve both surface and interior anchors");
        }
        var definitionId = definitionId(mine);
        var anchors = surfaceAnchors(mine, surface, forward, roadApproach);
        if (mine != AuthoredMineDefinition.SILVER_CLAIM
            && mine != AuthoredMineDefinition.STONE_CROWN_RIFT) {
            return AuthoredLocationAuthority.beginWorldSingleton(level, definitionId, definitionId, anchors);
        }
        // A name-based UUID built from the definition id and instance number. The same instance
        // number always yields the same id, so repeated begins for one instance address the same
        // instance.
        var instanceId = UUID.nameUUIDFromBytes((definitionId + "/instance/" + instanceNumber)
            .getBytes(StandardCharsets.UTF_8));
        return AuthoredLocationAuthority.beginCurrent(level, definitionId, definitionId, instanceId, anchors);
    }

    /**
     * Takes the forward direction from surface to interior and uses the default road handoff as
     * the approach.
     */
    static AuthoredLocationBeginResult beginOldIron(ServerLevel level, BlockPos surface, BlockPos interior) {
        var forward = MineGeometry.forward(surface, interior);
        return beginOldIron(level, surface, interior, roadHandoff(surface, forward));
    }

    static AuthoredLocationBeginResult beginOldIron(ServerLevel level, BlockPos surface,
                                                    BlockPos interior, BlockPos roadApproach) {
        return AuthoredLocationAuthority.beginWorldSingleton(
            level, OldIronMineLocationProvider.ID, OldIronMineLocationProvider.ID,
            oldIronAnchors(new AnchorPair(surface, interior), roadApproach));
    }

    /**
     * Replaces the anchors of the current Old Iron record, passing its key and revision to the
     * authority. Throws IllegalStateException when there is no current record.
     */
    static AuthoredLocationRecord beginOldIronReplacement(
            ServerLevel level, AnchorPair replacement, BlockPos roadApproach) {
        var current = AuthoredLocationAuthority.current(level.getServer(), OldIronMineLocationProvider.ID)
            .orElseThrow(() -> new IllegalStateException("Old Iron has no committed anchors to replace"));
        return AuthoredLocationAuthority.beginReplacement(
            level, OldIronMineLocationProvider.ID, current.key(), current.revision(),
            oldIronAnchors(replacement, roadApproach));
    }

    /**
     * Same lookup as the replacement above, but hands the new pair to the authority's
     * projection-migration step.
     */
    static AuthoredLocationRecord beginOldIronProjectionMigration(
            ServerLevel level, AnchorPair migrated, BlockPos roadApproach) {
        var current = AuthoredLocationAuthority.current(level.getServer(), OldIronMineLocationProvider.ID)
            .orElseThrow(() -> new IllegalStateException("Old Iron has no committed projection to migrate"));
        return AuthoredLocationAuthority.beginProjectionMigration(
            level, OldIronMineLocationProvider.ID, current.key(), current.revision(),
            oldIronAnchors(migrated, roadApproach));
    }

    static AuthoredLocationRecord commit(ServerLevel level, AuthoredMineDefinition mine, LocationKey key) {
        // orElseThrow throws NoSuchElementException when no record exists for the key. The anchors
        // committed are the ones already stored on the record, not anything supplied by the
        // caller.
        var record = AuthoredLocationAuthority.record(level.getServer(), key).orElseThrow();
        return AuthoredLocationAuthority.commit(level, definitionId(mine), key, record.anchors());
    }

    static AuthoredLocationRecord fail(ServerLevel level, AuthoredMineDefinition mine, LocationKey key) {
        return AuthoredLocationAuthority.fail(level, definitionId(mine), key);
    }

    static AuthoredLocationRecord repair(ServerLevel level, AuthoredMineDefinition mine) {
        // Throws NoSuchElementException when the mine has no unfinished record.
        var record = AuthoredLocationAuthority.unfinished(level.getServer(), definitionId(mine))
            .orElseThrow();
        return AuthoredLocationAuthority.repair(level, definitionId(mine), record.key());
    }

    static void failUnfinished(ServerLevel level, AuthoredMineDefinition mine) {
        // Fails only an unfinished record that is still PREPARING. A missing record, or one in any
        // other lifecycle, is left untouched.
        AuthoredLocationAuthority.unfinished(level.getServer(), definitionId(mine))
            .filter(record -> record.lifecycle() == LocationLifecycle.PREPARING)
            .ifPresent(record -> fail(level, mine, record.key()));
    }

    static Optional<AuthoredLocationRecord> unfinished(MinecraftServer server, AuthoredMineDefinition mine) {
        return AuthoredLocationAuthority.unfinished(server, definitionId(mine));
    }

    static Optional<AnchorPair> currentOldIron(MinecraftServer server) {
        // Empty when there is no current record, or when that record lacks an entrance or interior
        // anchor.
        return AuthoredLocationAuthority.current(server, OldIronMineLocationProvider.ID)
            .flatMap(record -> pair(record.anchors()));
    }

    static Optional<AnchorPair> unfinishedOldIron(MinecraftServer server) {
        return AuthoredLocationAuthority.unfinished(server, OldIronMineLocationProvider.ID)
            .flatMap(record -> pair(record.anchors()));
    }

    static Optional<AnchorPair> canonicalOldIron(MinecraftServer server) {
        return oldIronRecord(server).flatMap(record -> pair(record.anchors()));
    }

    static Optional<AnchorPair> replacementSourceOldIron(MinecraftServer server) {
        // Yields the pair that an in-progress replacement started from. It is empty when no
        // replacement is running.
        return AuthoredLocationAuthority.unfinished(server, OldIronMineLocationProvider.ID)
            .filter(AuthoredLocationRecord::replacementInProgress)
            .flatMap(record -> pair(record.replacementSourceAnchors()));
    }

    static Optional<AuthoredLocationRecord> oldIronRecord(MinecraftServer server) {
        return AuthoredLocationAuthority.record(server, OLD_IRON_KEY);
    }

    /**
     * Any rejected legacy state marks the ledger failed and clears that state. On success the
     * legacy journal is kept, tagged with the resulting authority revision, so a later load can
     * retire it through legacyJournalMayRetire.
     */
    static void adoptLegacyOldIronAnchors(ServerLevel level, MineWorldData data, BlockPos roadApproach) {
        var legacy = data.legacyAnchorState();
        if (legacy == null) {
            return;
        }
        if (legacy.surface() == null || legacy.interior() == null) {
            data.markFailed("legacy mine anchor projection is incomplete");
            data.clearLegacyAnchorState();
            return;
        }
        // Source anchors must be both present or both absent; a lone source anchor cannot form a
        // pair.
        boolean hasSourceSurface = legacy.replacementSourceSurface() != null;
        boolean hasSourceInterior = legacy.replacementSourceInterior() != null;
        if (hasSourceSurface != hasSourceInterior) {
            data.markFailed("legacy mine replacement source has only one anchor");
            data.clearLegacyAnchorState();
            return;
        }
        var desired = new AnchorPair(legacy.surface(), legacy.interior());
        var source = hasSourceSurface
            ? new AnchorPair(legacy.replacementSourceSurface(), legacy.replacementSourceInterior()) : null;
        if (data.state() == MineWorldData.State.UNBOUND) {
            // An unbound mine ledger cannot legitimately own physical anchors. Retire this corrupt
            // projection without reviving it; no canonical replacement is inferred from it.
            data.markFailed("unbound mine ledger contained legacy physical anchors");
            data.clearLegacyAnchorState();
            return;
        }

        var existing = oldIronRecord(level.getServer()).orElse(null);
        // Retires only a journal carried over from an earlier save whose revision the authority
        // has already reached or passed.
        if (legacyJournalMayRetire(data.legacyAnchorJournalFromPriorSave(),
            data.legacyAnchorAuthorityRevision(), existing, desired, data.state())) {
            data.clearLegacyAnchorState();
            return;
        }
        var record = existing;
        if (record == null) {
            // With a retained replacement source, the source is published and committed first; the
            // desired pair then becomes one ordinary replacement.
            var initial = source == null ? desired : source;
            record = beginOldIron(level, initial.surface(), initial.interior(), roadApproach).record();
            if (source != null) {
                // Committing the source is needed because the mismatch step below only replaces
                // committed records. Without this commit, the desired pair would be treated as a
                // conflict.
                record = commit(level, AuthoredMineDefinition.OLD_IRON_MINE, record.key());
            }
        } else if (!record.anchors().containsKey(INTERIOR)) {
            var schemaPair = source != null && record.requireAnchor(LocationAnchorRole.ENTRANCE).equals(source.surface())
                ? source
                : record.requireAnchor(LocationAnchorRole.ENTRANCE).equals(desired.surface()) ? desired : null;
            if (schemaPair != null) {
                record = AuthoredLocationAuthority.upgradeAnchorSchema(level, OldIronMineLocationProvider.ID,
                    record.key(), record.revision(), oldIronAnchors(schemaPair, roadApproach));
            }
        }

        var recordedPair = pair(record.anchors()).orElse(null);
        if (recordedPair == null || !recordedPair.equals(desired)) {
            // An unfinished record cannot be replaced here, so a differing pair on it is recorded
            // as a conflict.
            if (record.lifecycle() != LocationLifecycle.COMMITTED) {
                data.markFailed("legacy mine anchors conflict with unfinished canonical anchors");
                data.clearLegacyAnchorState();
                return;
            }
            record = AuthoredLocationAuthority.beginReplacement(
                level, OldIronMineLocationProvider.ID, record.key(), record.revision(),
                oldIronAnchors(desired, roadApproach));
        }

        record = alignLegacyLifecycle(level, data.state(), record);
        // Keep the legacy journal until the aligned revision is persisted.
        data.retainLegacyAnchorJournal(record.revision());
    }

    // A legacy journal from a prior save may retire once the authority has passed the expected
    // revision, or has reached it with the desired anchors and a matching lifecycle.
    static boolean legacyJournalMayRetire(boolean journalFromPriorSave, long expectedAuthorityRevision,
                                           AuthoredLocationRecord record, AnchorPair desired,
                                           MineWorldData.State state) {
        // Example with expected revision 5: revision 4 gives false; revision 6 with a readable
        // pair gives true whatever its anchors; revision 5 gives true only if the anchors equal
        // the desired pair and the lifecycle matches the ledger state.
        if (!journalFromPriorSave || record == null || record.revision() < expectedAuthorityRevision) {
            return false;
        }
        var persisted = pair(record.anchors()).orElse(null);
        return persisted != null && (record.revision() > expectedAuthorityRevision
            || desired.equals(persisted) && legacyLifecycleMatches(state, record.lifecycle()));
    }

    /**
     * Maps each ledger state to the lifecycle it implies. UNBOUND never matches.
     */
    private static boolean legacyLifecycleMatches(MineWorldData.State state, LocationLifecycle lifecycle) {
        return switch (state) {
            case ACTIVE -> lifecycle == LocationLifecycle.COMMITTED;
            case PREPARING -> lifecycle == LocationLifecycle.PREPARING;
            case FAILED -> lifecycle == LocationLifecycle.FAILED;
            case UNBOUND -> false;
        };
    }

    /**
     * Brings the record to the lifecycle the ledger state implies by chaining transitions. Each
     * step rechecks the lifecycle returned by the previous call rather than assuming what that
     * call produced.
     */
    private static AuthoredLocationRecord alignLegacyLifecycle(ServerLevel level,
                                                              MineWorldData.State state,
                                                              AuthoredLocationRecord record) {
        return switch (state) {
            case ACTIVE -> {
                var active = record;
                // The repair runs first, so a record that repair leaves preparing is committed by
                // the next step. Any final lifecycle other than COMMITTED throws.
                if (active.lifecycle() == LocationLifecycle.FAILED) {
                    active = AuthoredLocationAuthority.repair(
                        level, OldIronMineLocationProvider.ID, active.key());
                }
                if (active.lifecycle() == LocationLifecycle.PREPARING) {
                    active = AuthoredLocationAuthority.commit(
                        level, OldIronMineLocationProvider.ID, active.key(), active.anchors());
                }
                if (active.lifecycle() != LocationLifecycle.COMMITTED) {
                    throw new IllegalStateException("Active Old Iron has no committed canonical anchors");
                }
                yield active;
            }
            case PREPARING -> {
                var preparing = record;
                // A committed record is rebuilt and a failed one repaired. A preparing record is
                // returned unchanged, and the resulting lifecycle is not checked.
                if (preparing.lifecycle() == LocationLifecycle.COMMITTED) {
                    preparing = AuthoredLocationAuthority.beginRebuild(
                        level, OldIronMineLocationProvider.ID, preparing.key(), preparing.revision());
                } else if (preparing.lifecycle() == LocationLifecycle.FAILED) {
                    preparing = AuthoredLocationAuthority.repair(
                        level, OldIronMineLocationProvider.ID, preparing.key());
                }
                yield preparing;
            }
            case FAILED -> {
                var failed = record;
                if (failed.lifecycle() == LocationLifecycle.COMMITTED) {
                    failed = AuthoredLocationAuthority.beginRebuild(
                        level, OldIronMineLocationProvider.ID, failed.key(), failed.revision());
                }
                // Runs after the rebuild check, so a committed record that beginRebuild leaves
                // preparing is then failed in the same pass.
                if (failed.lifecycle() == LocationLifecycle.PREPARING) {
                    failed = AuthoredLocationAuthority.fail(
                        level, OldIronMineLocationProvider.ID, failed.key());
                }
                yield failed;
            }
            // adoptLegacyOldIronAnchors returns before reaching this for an UNBOUND ledger, so
            // only other callers can hit this throw.
            case UNBOUND -> throw new IllegalStateException("Unbound mine ledger cannot own legacy physical anchors");
        };
    }

    static ResourceLocation definitionId(AuthoredMineDefinition mine) {
        return mine.locationProviderId();
    }

    /**
     * Uses the default handoff as the approach, which always satisfies the horizontal check in
     * requireRoadApproach.
     */
    static Map<ResourceLocation, BlockPos> surfaceAnchors(AuthoredMineDefinition mine, BlockPos surface,
                                                          Direction forward) {
        return surfaceAnchors(mine, surface, forward, roadHandoff(surface, forward));
    }

    static Map<ResourceLocation, BlockPos> surfaceAnchors(AuthoredMineDefinition mine, BlockPos surface,
                                                          Direction forward, BlockPos roadApproach) {
        var anchors = new LinkedHashMap<ResourceLocation, BlockPos>();
        // PRIMARY and ENTRANCE both hold the surface position. pair() reads the surface back from
        // ENTRANCE.
        anchors.put(LocationAnchorRole.PRIMARY, surface);
        anchors.put(LocationAnchorRole.ENTRANCE, surface);
        // Nether Ore Drift gets neither APPROACH nor SAFE_ARRIVAL, and its roadApproach is never
        // checked.
        if (mine != AuthoredMineDefinition.NETHER_ORE_DRIFT) {
            // The stored approach must sit on this mouth's horizontal road handoff.
            requireRoadApproach(surface, forward, roadApproach);
            anchors.put(LocationAnchorRole.APPROACH, roadApproach.immutable());
            anchors.put(LocationAnchorRole.SAFE_ARRIVAL, roadApproach.immutable());
        }
        // Map.copyOf returns an unmodifiable map and throws NullPointerException if surface is
        // null. Comparisons use Map.equals, so entry order does not matter.
        return Map.copyOf(anchors);
    }

    /** The road handoff, offset eight blocks back along the mine's forward direction. */
    static BlockPos roadHandoff(BlockPos surface, Direction forward) {
        // A vertical facing has no horizontal "back" direction, so it is rejected.
        if (!forward.getAxis().isHorizontal()) {
            throw new IllegalArgumentException("Mine road handoff requires a horizontal facing");
        }
        return MineGeometry.at(surface, forward, 0, 0, -8).immutable();
    }

    static Map<ResourceLocation, BlockPos> oldIronAnchors(AnchorPair pair) {
        var forward = MineGeometry.forward(pair.surface(), pair.interior());
        return oldIronAnchors(pair, roadHandoff(pair.surface(), forward));
    }

    /**
     * Copies the unmodifiable surface map into a mutable one so the interior anchor can be added.
     */
    static Map<ResourceLocation, BlockPos> oldIronAnchors(AnchorPair pair, BlockPos roadApproach) {
        var forward = MineGeometry.forward(pair.surface(), pair.interior());
        var anchors = new LinkedHashMap<>(surfaceAnchors(
            AuthoredMineDefinition.OLD_IRON_MINE, pair.surface(), forward, roadApproach));
        anchors.put(INTERIOR, pair.interior());
        return Map.copyOf(anchors);
    }

    static boolean matchesSurfaceAnchors(AuthoredLocationRecord record, AuthoredMineDefinition mine,
                                         BlockPos surface, Direction forward, BlockPos roadApproach) {
        // Requires exact map equality, so any extra or differing anchor, including an interior
        // one, makes the match fail.
        return record != null && record.anchors().equals(
            surfaceAnchors(mine, surface, forward, roadApproach));
    }

    static boolean matchesOldIronAnchors(AuthoredLocationRecord record, AnchorPair pair, BlockPos roadApproach) {
        return record != null && record.anchors().equals(oldIronAnchors(pair, roadApproach));
    }

    private static void requireRoadApproach(BlockPos surface, Direction forward, BlockPos roadApproach) {
        if (roadApproach == null) {
            throw new IllegalArgumentException("Mine road approach is required");
        }
        var horizontalHandoff = roadHandoff(surface, forward);
        // Only X and Z are compared. An approach at the handoff's X and Z but a different height
        // passes.
        if (horizontalHandoff.getX() != roadApproach.getX() || horizontalHandoff.getZ() != roadApproach.getZ()) {
            throw new IllegalArgumentException(
                "Mine road approach must use the producer-owned horizontal handoff");
        }
    }

    /**
     * Takes the surface from ENTRANCE, not PRIMARY. Without both ENTRANCE and INTERIOR, the result
     * is empty.
     */
    private static Optional<AnchorPair> pair(Map<ResourceLocation, BlockPos> anchors) {
        var surface = anchors.get(LocationAnchorRole.ENTRANCE);
        var interior = anchors.get(INTERIOR);
        return surface == null || interior == null
            ? Optional.empty() : Optional.of(new AnchorPair(surface, interior));
    }

    record AnchorPair(BlockPos surface, BlockPos interior) {
        /**
         * Stores immutable copies so that equality checks compare fixed positions. A null position
         * throws NullPointerException.
         */
        AnchorPair {
            surface = surface.immutable();
            interior = interior.immutable();
        }
    }
}
