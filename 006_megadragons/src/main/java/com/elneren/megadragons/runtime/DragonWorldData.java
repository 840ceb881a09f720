/*
 * Holds the persistent, server-wide state of the dragon saga. It tracks roster progress, the
 * current encounter phase, per-event combat and search counters, and lair healing. It also tracks
 * ground-threat evasion, collected eggs and nest anchors, forced appearances and roaming raids.
 * The data lives in the overworld's data storage, so every dimension shares one copy. The tag
 * constructor loads it and upgrades saves that lack a data version, and save writes it back. An
 * event normally runs beginWorldEvent or beginLairCombat, then tickEvent with search and retreat
 * calls, and ends through one of the finish, reset, complete or abort methods. Each of those end
 * methods wipes per-event state with clearActiveFields. Every mutator calls setDirty so the level
 * persists the change, except the per-tick counters, which mark dirty only every 20 ticks.
 */
package com.elneren.megadragons.runtime;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.saveddata.SavedData;

final class DragonWorldData extends SavedData {
    /**
     * Key under which the overworld data storage files this data.
     */
    private static final String FILE_ID = "megadragons_world_events";
    /**
     * Written on every save; on load only the key's presence is checked, to tell the versioned
     * format from the single-dragon format.
     */
    private static final int DATA_VERSION = 11;

    private long activePlayTicks;
    private int currentDragonIndex;
    private DragonEncounterPhase phase = DragonEncounterPhase.WAITING_FOR_ATTACK;
    /**
     * Phase restored when an event ends without progress or when a test replay retreats; see
     * beginWorldEvent for how it is chosen.
     */
    private DragonEncounterPhase activeReturnPhase = DragonEncounterPhase.WAITING_FOR_ATTACK;
    @Nullable private UUID activeDragon;
    @Nullable private UUID activeTarget;
    @Nullable private BlockPos eventAnchor;
    @Nullable private BlockPos lastKnownTarget;
    @Nullable private BlockPos maneuverAnchor;
    /**
     * Integer.MIN_VALUE is the "no maneuver" sentinel; save omits the key for it and load restores
     * the sentinel when the key is absent.
     */
    private int maneuverId = Integer.MIN_VALUE;
    private boolean testReplay;
    private boolean retreating;
    private int eventTicks;
    private int searchTicks;
    private int searchPointIndex;
    private int retreatTicks;
    /**
     * 1.0 means full health; loaded and stored values pass through clampRatio, which keeps them
     * within 0.01 to 1.0.
     */
    private float savedLairHealthRatio = 1.0F;
    private float lairAttemptStartHealthRatio = 1.0F;
    /**
     * Measured in activePlayTicks, which healedLairHealthRatio subtracts from.
     */
    private long lairRestStartedAt;
    // Roster index whose plan has been marked ready; -1 when none.
    private int plannedRosterIndex = -1;
    // One bit per roster slot that has been encountered. Older saves infer this
    // from the roster cursor in the constructor.
    private int encounteredMask;
    // One bit per lineage whose egg has been collected.
    private int collectedEggMask;
    // Remembered nest anchor per lineage.
    private final BlockPos[] eggNestAnchors = new BlockPos[DragonEncounterProfile.ROSTER_SIZE];
    private boolean firstInvestigationArmed;
    /**
     * -1 means no damage window is open.
     */
    private int groundThreatWindowStartedAt = -1;
    private int groundThreatHits;
    private float groundThreatDamage;
    /**
     * Both deadlines are eventTicks values, compared against the event's own tick counter and
     * reset to 0 whenever a new event begins.
     */
    private int groundThreatEvasionUntilTick;
    private int groundThreatCooldownUntilTick;
    @Nullable private BlockPos groundThreatWaypoint;
    private DragonCombatCadence.Phase combatPhase = DragonCombatCadence.Phase.ARRIVAL;
    /**
     * The eventTicks value when the current combat phase began; combatPhaseTicks measures from it.
     */
    private int combatPhaseStartedAt;
    @Nullable private BlockPos combatWaypoint;
    // Player queued for a forced appearance.
    @Nullable private UUID pendingForcedTarget;
    // Roaming raid state: the roaming dragon, its target, and when the next raid is due.
    @Nullable private UUID wanderingDragon;
    @Nullable private UUID wanderingTarget;
    /**
     * An activePlayTicks deadline; it is 0 while a raid is running.
     */
    private long nextWanderingRaidAt;
    private int wanderingRaidTicks;

    /**
     * Used by the storage factory for a world with no saved file; the field initializers supply
     * the defaults.
     */
    private DragonWorldData() {
    }

    private DragonWorldData(CompoundTag tag) {
        // Computed from the raw tag before any field is set, because only a save with no
        // data_version can carry a meaningful legacy flag.
        boolean migratedResolvedFirstEncounter = !tag.contains("data_version")
            && tag.getBoolean("first_encounter_resolved");
        activePlayTicks = Math.max(0L, tag.getLong("active_play_ticks"));
        if (tag.contains("data_version")) {
            // The upper bound is inclusive: an index equal to ROSTER_SIZE means every roster slot
            // has been completed.
            currentDragonIndex = Mth.clamp(tag.getInt("current_dragon_index"), 0,
                DragonEncounterProfile.ROSTER_SIZE);
            // Used when the saved phase name is missing or unrecognised, so a finished roster
            // loads as COMPLETE rather than waiting.
            DragonEncounterPhase fallback = currentDragonIndex
                >= DragonEncounterProfile.ROSTER_SIZE
                ? DragonEncounterPhase.COMPLETE
                : DragonEncounterPhase.WAITING_FOR_ATTACK;
            phase = DragonEncounterPhase.fromSavedName(tag.getString("phase"), fallback);
            activeReturnPhase = DragonEncounterPhase.fromSavedName(
                tag.getString("active_return_phase"), DragonEncounterPhase.WAITING_FOR_ATTACK);
            savedLairHealthRatio = clampRatio(tag.getFloat("saved_lair_health_ratio"));
            lairAttemptStartHealthRatio = clampRatio(tag.getFloat("lair_attempt_start_health_ratio"));
            lairRestStartedAt = Math.max(0L, tag.getLong("lair_rest_started_at"));
            // Read as stored, without range checks; -1 means no plan is ready.
            plannedRosterIndex = tag.getInt("planned_roster_index");
        } else {
            migrateFromSingleDragonState(tag);
        }
        activeDragon = tag.hasUUID("active_dragon") ? tag.getUUID("active_dragon") : null;
        activeTarget = tag.hasUUID("active_target") ? tag.getUUID("active_target") : null;
        eventAnchor = tag.contains("event_anchor") ? BlockPos.of(tag.getLong("event_anchor")) : null;
        lastKnownTarget = tag.contains("last_known_target") ? BlockPos.of(tag.getLong("last_known_target")) : null;
        maneuverAnchor = tag.contains("maneuver_anchor") ? BlockPos.of(tag.getLong("maneuver_anchor")) : null;
        // A missing key restores the sentinel rather than 0, which is a valid maneuver id.
        maneuverId = tag.contains("maneuver_id") ? tag.getInt("maneuver_id") : Integer.MIN_VALUE;
        testReplay = tag.getBoolean("test_replay");
        retreating = tag.getBoolean("retreating");
        eventTicks = Math.max(0, tag.getInt("event_ticks"));
        searchTicks = Math.max(0, tag.getInt("search_ticks"));
        searchPointIndex = Math.max(0, tag.getInt("search_point_index"));
        retreatTicks = Math.max(0, tag.getInt("retreat_ticks"));
        // A missing key yields -1 rather than 0, so no window appears to be open at tick 0.
        groundThreatWindowStartedAt = tag.contains("ground_threat_window_started_at")
            ? tag.getInt("ground_threat_window_started_at") : -1;
        groundThreatHits = Math.max(0, tag.getInt("ground_threat_hits"));
        groundThreatDamage = Math.max(0.0F, tag.getFloat("ground_threat_damage"));
        groundThreatEvasionUntilTick = Math.max(0, tag.getInt("ground_threat_evasion_until"));
        groundThreatCooldownUntilTick = Math.max(0, tag.getInt("ground_threat_cooldown_until"));
        groundThreatWaypoint = tag.contains("ground_threat_waypoint")
            ? BlockPos.of(tag.getLong("ground_threat_waypoint")) : null;
        combatPhase = DragonCombatCadence.Phase.fromSavedName(
            tag.getString("combat_phase"), DragonCombatCadence.Phase.ARRIVAL);
        // Clamped so the phase never starts after the current event tick; for example, a saved 500
        // with eventTicks 300 becomes 300 and combatPhaseTicks reports 0.
        combatPhaseStartedAt = tag.contains("combat_phase_started_at")
            ? Mth.clamp(tag.getInt("combat_phase_started_at"), 0, eventTicks) : 0;
        combatWaypoint = tag.contains("combat_waypoint") ? BlockPos.of(tag.getLong("combat_waypoint")) : null;
        pendingForcedTarget = tag.hasUUID("pending_forced_target") ? tag.getUUID("pending_forced_target") : null;
        wanderingDragon = tag.hasUUID("wandering_dragon") ? tag.getUUID("wandering_dragon") : null;
        wanderingTarget = tag.hasUUID("wandering_target") ? tag.getUUID("wandering_target") : null;
        nextWanderingRaidAt = Math.max(0L, tag.getLong("next_wandering_raid_at"));
        wanderingRaidTicks = Math.max(0, tag.getInt("wandering_raid_ticks"));
        // This must run after currentDragonIndex and phase are set, because
        // inferredEncounteredMask reads both.
        if (tag.contains("encountered_mask")) {
            encounteredMask = tag.getInt("encountered_mask");
        } else {
            encounteredMask = inferredEncounteredMask();
        }
        // Only the low six bits are kept, the same mask that save applies.
        collectedEggMask = tag.getInt("collected_egg_mask") & 0b111111;
        // Each lineage has its own key; lineages without a stored key keep a null anchor.
        for (com.elneren.megadragons.content.DragonLineage lineage
            : com.elneren.megadragons.content.DragonLineage.values()) {
            String key = eggNestKey(lineage);
            if (tag.contains(key)) {
                eggNestAnchors[lineage.index()] = BlockPos.of(tag.getLong(key));
            }
        }
        // Older saves without the flag treat the investigation as armed once the saga has moved
        // past its very first waiting state.
        firstInvestigationArmed = tag.contains("first_investigation_armed")
            ? tag.getBoolean("first_investigation_armed")
            : currentDragonIndex > 0 || (encounteredMask & 1) != 0
                || phase != DragonEncounterPhase.WAITING_FOR_ATTACK;

        // A legacy save that had resolved the first encounter was moved to AT_LAIR by the
        // migration, so any leftover active event is dropped.
        if (migratedResolvedFirstEncounter) {
            clearActiveFields();
        }

        // A finished roster overrides whatever phase was saved and discards active state, so no
        // event resumes after completion.
        if (currentDragonIndex >= DragonEncounterProfile.ROSTER_SIZE) {
            phase = DragonEncounterPhase.COMPLETE;
            clearActiveFields();
        }
    }

    /**
     * Upgrades the pre-roster format, where only one dragon existed, onto roster slot 0.
     */
    private void migrateFromSingleDragonState(CompoundTag tag) {
        currentDragonIndex = 0;
        boolean firstResolved = tag.getBoolean("first_encounter_resolved");
        if (firstResolved) {
            phase = DragonEncounterPhase.AT_LAIR;
            activeReturnPhase = DragonEncounterPhase.AT_LAIR;
            savedLairHealthRatio = 1.0F;
            lairAttemptStartHealthRatio = 1.0F;
            // activePlayTicks was already read by the constructor before this call, so the rest
            // period starts at the saved play time.
            lairRestStartedAt = activePlayTicks;
        } else if (tag.hasUUID("active_dragon")) {
            // Older saves may hold an active attack; keep it running instead of
            // aborting it during the upgrade.
            phase = DragonEncounterPhase.WORLD_ATTACK;
            // An attack upgraded this way returns to waiting if it later ends without progress.
            activeReturnPhase = DragonEncounterPhase.WAITING_FOR_ATTACK;
        } else {
            phase = DragonEncounterPhase.WAITING_FOR_ATTACK;
            activeReturnPhase = DragonEncounterPhase.WAITING_FOR_ATTACK;
        }
    }

    /**
     * Always resolves through the overworld, so calls from any dimension get the same instance;
     * the factory creates defaults or loads from the tag.
     */
    static DragonWorldData get(ServerLevel level) {
        ServerLevel overworld = level.getServer().overworld();
        return overworld.getDataStorage().computeIfAbsent(
            new Factory<>(DragonWorldData::new, (tag, registries) -> new DragonWorldData(tag)),
            FILE_ID);
    }

    /**
     * Counts play ticks, which feed lair healing, rest starts and the wandering raid schedule.
     */
    void advanceActivePlayTick() {
        activePlayTicks++;
        // Mark dirty once per second; all other changes mark immediately.
        if (activePlayTicks % 20L == 0L) {
            setDirty();
        }
    }

    long activePlayTicks() {
        return activePlayTicks;
    }

    int currentDragonIndex() {
        return currentDragonIndex;
    }

    DragonEncounterPhase phase() {
        return phase;
    }

    boolean sagaComplete() {
        return phase == DragonEncounterPhase.COMPLETE;
    }

    @Nullable
    UUID activeDragon() {
        return activeDragon;
    }

    @Nullable
    UUID activeTarget() {
        return activeTarget;
    }

    @Nullable
    BlockPos eventAnchor() {
        return eventAnchor;
    }

    @Nullable
    BlockPos lastKnownTarget() {
        return lastKnownTarget;
    }

    boolean testReplay() {
        return testReplay;
    }

    boolean retreating() {
        return retreating;
    }

    int eventTicks() {
        return eventTicks;
    }

    int searchTicks() {
        return searchTicks;
    }

    int searchPointIndex() {
        return searchPointIndex;
    }

    int retreatTicks() {
        return retreatTicks;
    }

    float savedLairHealthRatio() {
        return savedLairHealthRatio;
    }

    float lairAttemptStartHealthRatio() {
        return lairAttemptStartHealthRatio;
    }

    int plannedRosterIndex() {
        return plannedRosterIndex;
    }

    int encounteredMask() {
        return encounteredMask;
    }

    /**
     * Tests the lineage's bit in the collected mask.
     */
    boolean eggCollected(com.elneren.megadragons.content.DragonLineage lineage) {
        return (collectedEggMask & lineage.bit()) != 0;
    }

    /**
     * Idempotent: collecting an egg for a lineage whose bit is already set leaves the mask
     * unchanged and does not mark dirty.
     */
    void markEggCollected(com.elneren.megadragons.content.DragonLineage lineage) {
        int updated = collectedEggMask | lineage.bit();
        if (updated != collectedEggMask) {
            collectedEggMask = updated;
            setDirty();
        }
    }

    /** Returns the remembered nest anchor for the lineage, or null. */
    @Nullable
    BlockPos eggNestAnchor(com.elneren.megadragons.content.DragonLineage lineage) {
        // The array has ROSTER_SIZE slots indexed by the lineage's index, so that index must stay
        // below ROSTER_SIZE.
        return eggNestAnchors[lineage.index()];
    }

    /** Stores the nest anchor, marking dirty only when it changes. */
    void rememberEggNestAnchor(
        com.elneren.megadragons.content.DragonLineage lineage, BlockPos position
    ) {
        // Stored as an immutable copy, so a mutable position passed in cannot alter the anchor
        // later; equals compares coordinates, so re-storing the same spot is a no-op.
        BlockPos exact = position.immutable();
        if (!exact.equals(eggNestAnchors[lineage.index()])) {
            eggNestAnchors[lineage.index()] = exact;
            setDirty();
        }
    }

    boolean firstInvestigationArmed() {
        return firstInvestigationArmed;
    }

    /**
     * Evasion needs both a waypoint and a deadline still ahead; finishGroundThreatEvasion clears
     * the waypoint, which ends it early.
     */
    boolean groundThreatEvasionActive() {
        return groundThreatWaypoint != null && eventTicks < groundThreatEvasionUntilTick;
    }

    @Nullable
    BlockPos groundThreatWaypoint() {
        return groundThreatWaypoint;
    }

    DragonCombatCadence.Phase combatPhase() {
        return combatPhase;
    }

    /**
     * Clamped at 0 so a start tick ahead of eventTicks cannot produce a negative duration.
     */
    int combatPhaseTicks() {
        return Math.max(0, eventTicks - combatPhaseStartedAt);
    }

    @Nullable
    BlockPos combatWaypoint() {
        return combatWaypoint;
    }

    /**
     * Restarts the phase clock at the current event tick; a null waypoint clears any previous one.
     */
    void beginCombatPhase(DragonCombatCadence.Phase nextPhase, @Nullable BlockPos waypoint) {
        combatPhase = nextPhase;
        combatPhaseStartedAt = eventTicks;
        combatWaypoint = waypoint == null ? null : waypoint.immutable();
        setDirty();
    }

    /**
     * The first caller's fallback is kept until a new combat phase, a retreat or the end of the
     * event clears it; later fallbacks are ignored.
     */
    BlockPos combatWaypointOr(BlockPos fallback) {
        if (combatWaypoint == null) {
            combatWaypoint = fallback.immutable();
            setDirty();
        }
        return combatWaypoint;
    }

    void armFirstInvestigation() {
        if (firstInvestigationArmed) {
            return;
        }
        firstInvestigationArmed = true;
        setDirty();
    }

    /** Returns true when the hits in the current window trigger an evasion. */
    boolean recordGroundThreat(float damage, float maximumHealth, BlockPos waypoint) {
        // Hits are ignored when they do no damage, during the post-evasion cooldown, or while an
        // evasion is already running.
        if (damage <= 0.0F || eventTicks < groundThreatCooldownUntilTick
            || groundThreatEvasionActive()) {
            return false;
        }
        // A new window starts from this hit when none is open or the previous one has lapsed, so
        // old hits stop counting.
        if (DragonGroundThreat.windowExpired(eventTicks, groundThreatWindowStartedAt)) {
            groundThreatWindowStartedAt = eventTicks;
            groundThreatHits = 0;
            groundThreatDamage = 0.0F;
        }
        groundThreatHits++;
        groundThreatDamage += damage;
        // On a triggering hit, the code stores both deadlines and the waypoint, then clears the
        // pressure counters, so counting starts fresh once the cooldown ends.
        if (DragonGroundThreat.shouldEvade(groundThreatHits, groundThreatDamage, maximumHealth)) {
            groundThreatEvasionUntilTick = DragonGroundThreat.evasionEndsAt(eventTicks);
            groundThreatCooldownUntilTick = DragonGroundThreat.cooldownEndsAt(eventTicks);
            groundThreatWaypoint = waypoint.immutable();
            clearGroundThreatPressure();
            setDirty();
            return true;
        }
        setDirty();
        return false;
    }

    void clearGroundThreatPressure() {
        // Returns early when nothing is pending, which avoids marking the data dirty for no
        // change.
        if (groundThreatWindowStartedAt < 0 && groundThreatHits == 0 && groundThreatDamage == 0.0F) {
            return;
        }
        groundThreatWindowStartedAt = -1;
        groundThreatHits = 0;
        groundThreatDamage = 0.0F;
        setDirty();
    }

    void finishGroundThreatEvasion() {
        // Returns early when there is no evasion to end, which avoids a needless dirty mark.
        if (groundThreatWaypoint == null && groundThreatEvasionUntilTick == 0) {
            return;
        }
        groundThreatWaypoint = null;
        groundThreatEvasionUntilTick = 0;
        setDirty();
    }

    /**
     * True for a world attack launched while the dragon was resting at its lair, since
     * beginWorldEvent then records AT_LAIR as the return phase.
     */
    boolean worldAttackStartedFromLair() {
        return phase == DragonEncounterPhase.WORLD_ATTACK
            && activeReturnPhase == DragonEncounterPhase.AT_LAIR;
    }

    @Nullable
    DragonEncounterProfile currentProfile() {
        // May be null per its annotation; after completion the index equals ROSTER_SIZE.
        return DragonEncounterProfile.atIndex(currentDragonIndex);
    }

    /**
     * Lazily fixes the anchor to the first fallback given; beginActive normally sets it first.
     */
    BlockPos eventAnchorOr(BlockPos fallback) {
        if (eventAnchor == null) {
            eventAnchor = fallback.immutable();
            setDirty();
        }
        return eventAnchor;
    }

    /**
     * A different maneuver id replaces the anchor with the new fallback, so each maneuver keeps
     * one fixed anchor until the id changes.
     */
    BlockPos maneuverAnchorOr(int requestedManeuverId, BlockPos fallback) {
        if (maneuverAnchor == null || maneuverId != requestedManeuverId) {
            maneuverAnchor = fallback.immutable();
            maneuverId = requestedManeuverId;
            setDirty();
        }
        return maneuverAnchor;
    }

    /**
     * Returns the stored ratio unchanged outside the lair or at full health, so healing is only
     * simulated while resting.
     */
    float healedLairHealthRatio() {
        if (phase != DragonEncounterPhase.AT_LAIR || savedLairHealthRatio >= 1.0F) {
            return savedLairHealthRatio;
        }
        // Clamped at 0 in case the rest start lies after the current play tick.
        long elapsed = Math.max(0L, activePlayTicks - lairRestStartedAt);
        // Heals linearly to full over 36000 active play ticks, measured from the
        // saved rest start rather than by live regeneration.
        float progress = Mth.clamp(elapsed / 36_000.0F, 0.0F, 1.0F);
        // Example: saved 0.4 after 18000 ticks of rest gives progress 0.5, so the result is 0.4 +
        // 0.5 × 0.6 = 0.7.
        return Mth.lerp(progress, savedLairHealthRatio, 1.0F);
    }

    void beginWorldEvent(UUID dragon, UUID target, BlockPos anchor, boolean replay) {
        // A replay returns to exactly the phase it interrupted. A real event returns to AT_LAIR if
        // it began there, and otherwise to WAITING_FOR_ATTACK.
        activeReturnPhase = replay ? phase
            : (phase == DragonEncounterPhase.AT_LAIR
                ? DragonEncounterPhase.AT_LAIR : DragonEncounterPhase.WAITING_FOR_ATTACK);
        phase = DragonEncounterPhase.WORLD_ATTACK;
        beginActive(dragon, target, anchor, replay);
    }

    void beginLairCombat(UUID dragon, UUID target, BlockPos anchor, float startingHealthRatio) {
        activeReturnPhase = DragonEncounterPhase.AT_LAIR;
        phase = DragonEncounterPhase.LAIR_COMBAT;
        // Remembered so a reset lair attempt restores this health ratio.
        lairAttemptStartHealthRatio = clampRatio(startingHealthRatio);
        beginActive(dragon, target, anchor, false);
    }

    /**
     * Resets every per-event field, like clearActiveFields, but installs the new participants. The
     * last known target starts at the anchor, and the search counters start idle.
     */
    private void beginActive(UUID dragon, UUID target, BlockPos anchor, boolean replay) {
        activeDragon = dragon;
        activeTarget = target;
        eventAnchor = anchor.immutable();
        lastKnownTarget = anchor.immutable();
        maneuverAnchor = null;
        maneuverId = Integer.MIN_VALUE;
        testReplay = replay;
        retreating = false;
        eventTicks = 0;
        searchTicks = 0;
        searchPointIndex = 0;
        retreatTicks = 0;
        groundThreatWindowStartedAt = -1;
        groundThreatHits = 0;
        groundThreatDamage = 0.0F;
        groundThreatEvasionUntilTick = 0;
        groundThreatCooldownUntilTick = 0;
        groundThreatWaypoint = null;
        combatPhase = DragonCombatCadence.Phase.ARRIVAL;
        combatPhaseStartedAt = 0;
        combatWaypoint = null;
        setDirty();
    }

    /**
     * Retreat time is counted alongside total event time; both are then periodically persisted
     * together every 20 ticks.
     */
    void tickEvent() {
        eventTicks++;
        if (retreating) {
            retreatTicks++;
        }
        if (eventTicks % 20 == 0) {
            setDirty();
        }
    }

    void beginSearch(BlockPos lastKnown) {
        lastKnownTarget = lastKnown.immutable();
        // Starts at 1, so a non-zero searchTicks means a search is under way; clearSearch sets it
        // back to 0.
        searchTicks = 1;
        searchPointIndex = 0;
        setDirty();
    }

    void continueSearch() {
        searchTicks++;
        // The first 60 ticks stay on point 0, then the index advances every 160 ticks and caps at
        // 2; for example, 220 ticks gives (220 − 60) / 160 = 1.
        searchPointIndex = Math.min(2, Math.max(0, searchTicks - 60) / 160);
        if (searchTicks % 20 == 0) {
            setDirty();
        }
    }

    /**
     * Seeing the target again records its position and ends the search.
     */
    void clearSearch(BlockPos visiblePosition) {
        lastKnownTarget = visiblePosition.immutable();
        searchTicks = 0;
        searchPointIndex = 0;
        setDirty();
    }

    /**
     * Drops all ground-threat state and the combat waypoint so no evasion or waypoint outlives the
     * retreat; eventTicks keeps counting.
     */
    void beginRetreat() {
        retreating = true;
        retreatTicks = 0;
        groundThreatWindowStartedAt = -1;
        groundThreatHits = 0;
        groundThreatDamage = 0.0F;
        groundThreatEvasionUntilTick = 0;
        groundThreatCooldownUntilTick = 0;
        groundThreatWaypoint = null;
        combatWaypoint = null;
        setDirty();
    }

    void finishWorldRetreat(float healthRatio) {
        // The replay branch leaves lair health and rest start untouched and restores the phase
        // saved at the start.
        if (testReplay) {
            DragonEncounterPhase resume = activeReturnPhase;
            clearActiveFields();
            // A replay never overrides the real world encounter behind it.
            phase = resume;
            setDirty();
            return;
        }
        // The retreat health becomes both the resting value and the value a failed lair attempt
        // resets to, and healing starts now.
        savedLairHealthRatio = clampRatio(healthRatio);
        lairAttemptStartHealthRatio = savedLairHealthRatio;
        lairRestStartedAt = activePlayTicks;
        clearActiveFields();
        phase = DragonEncounterPhase.AT_LAIR;
        setDirty();
    }

    /**
     * Restores the health recorded when the lair fight began, discarding damage dealt during the
     * failed attempt, and restarts the rest clock.
     */
    void resetLairAttempt() {
        savedLairHealthRatio = lairAttemptStartHealthRatio;
        lairRestStartedAt = activePlayTicks;
        clearActiveFields();
        phase = DragonEncounterPhase.AT_LAIR;
        setDirty();
    }

    void completeCurrentDragon() {
        clearActiveFields();
        // Marking happens before the increment so the slot just finished is recorded; slot 0 also
        // arms the first investigation there.
        markEncountered(currentDragonIndex);
        currentDragonIndex++;
        plannedRosterIndex = -1;
        savedLairHealthRatio = 1.0F;
        lairAttemptStartHealthRatio = 1.0F;
        lairRestStartedAt = 0L;
        // Advancing past the last slot finishes the saga; otherwise the next dragon waits for its
        // attack.
        if (currentDragonIndex >= DragonEncounterProfile.ROSTER_SIZE) {
            phase = DragonEncounterPhase.COMPLETE;
        } else {
            phase = DragonEncounterPhase.WAITING_FOR_ATTACK;
        }
        setDirty();
    }

    void abortActiveWithoutProgress() {
        // The return phase is read first because clearActiveFields does not touch it, while the
        // phase itself is then overwritten.
        DragonEncounterPhase resume = activeReturnPhase;
        clearActiveFields();
        phase = resume;
        setDirty();
    }

    /**
     * Clears an orphaned active encounter and returns to waiting with full lair
     * health.
     */
    void resetOrphanedStaffEncounter() {
        // Unlike the abort path, this ignores the stored return phase and also resets lair health
        // to full.
        clearActiveFields();
        phase = DragonEncounterPhase.WAITING_FOR_ATTACK;
        activeReturnPhase = DragonEncounterPhase.WAITING_FOR_ATTACK;
        savedLairHealthRatio = 1.0F;
        lairAttemptStartHealthRatio = 1.0F;
        lairRestStartedAt = 0L;
        setDirty();
    }

    /**
     * Leaves phase, return phase, lair health, roster progress, masks, forced target and roaming
     * raid state alone; callers set the phase afterwards.
     */
    private void clearActiveFields() {
        activeDragon = null;
        activeTarget = null;
        eventAnchor = null;
        lastKnownTarget = null;
        maneuverAnchor = null;
        maneuverId = Integer.MIN_VALUE;
        testReplay = false;
        retreating = false;
        eventTicks = 0;
        searchTicks = 0;
        searchPointIndex = 0;
        retreatTicks = 0;
        groundThreatWindowStartedAt = -1;
        groundThreatHits = 0;
        groundThreatDamage = 0.0F;
        groundThreatEvasionUntilTick = 0;
        groundThreatCooldownUntilTick = 0;
        groundThreatWaypoint = null;
        combatPhase = DragonCombatCadence.Phase.ARRIVAL;
        combatPhaseStartedAt = 0;
        combatWaypoint = null;
    }

    /** Safe to call repeatedly; only marks dirty when the roster index changes. */
    void markCurrentPlanReady() {
        // Ties the plan to the current slot; completeCurrentDragon resets it to -1 when the roster
        // advances.
        if (plannedRosterIndex != currentDragonIndex) {
            plannedRosterIndex = currentDragonIndex;
            setDirty();
        }
    }

    /**
     * Indices outside the roster are ignored, and re-marking a slot does nothing.
     */
    void markEncountered(int rosterIndex) {
        if (rosterIndex < 0 || rosterIndex >= DragonEncounterProfile.ROSTER_SIZE) {
            return;
        }
        int bit = 1 << rosterIndex;
        if ((encounteredMask & bit) == 0) {
            encounteredMask |= bit;
            if (rosterIndex == 0) {
                firstInvestigationArmed = true;
            }
            setDirty();
        }
    }

    @Nullable
    UUID pendingForcedTarget() {
        return pendingForcedTarget;
    }

    @Nullable
    UUID wanderingDragon() {
        return wanderingDragon;
    }

    @Nullable
    UUID wanderingTarget() {
        return wanderingTarget;
    }

    long nextWanderingRaidAt() {
        return nextWanderingRaidAt;
    }

    int wanderingRaidTicks() {
        return wanderingRaidTicks;
    }

    /**
     * Clears the roaming dragon and target, and forces the due time at least one play tick ahead
     * so a past deadline cannot fire immediately.
     */
    void scheduleNextWanderingRaid(long dueAt) {
        wanderingDragon = null;
        wanderingTarget = null;
        wanderingRaidTicks = 0;
        nextWanderingRaidAt = Math.max(activePlayTicks + 1L, dueAt);
        setDirty();
    }

    void beginWanderingRaid(UUID dragon, UUID target) {
        wanderingDragon = dragon;
        wanderingTarget = target;
        wanderingRaidTicks = 0;
        // 0 marks that no raid is scheduled while this one runs.
        nextWanderingRaidAt = 0L;
        setDirty();
    }

    /**
     * Only the raid's own counter advances here; it is saved every 20 ticks.
     */
    void tickWanderingRaid() {
        wanderingRaidTicks++;
        if (wanderingRaidTicks % 20 == 0) {
            setDirty();
        }
    }

    /** Queues a forced appearance for the given player. */
    void queueForcedAppearance(UUID playerId) {
        // A later call replaces any player already queued.
        pendingForcedTarget = playerId;
        setDirty();
    }

    void clearPendingForcedAppearance() {
        // Does nothing when nothing is queued, so repeated calls do not mark dirty.
        if (pendingForcedTarget != null) {
            pendingForcedTarget = null;
            setDirty();
        }
    }

    /**
     * Nullable fields are written only when set, so the loader's contains and hasUUID checks turn
     * missing keys back into null.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("data_version", DATA_VERSION);
        tag.putLong("active_play_ticks", activePlayTicks);
        tag.putInt("current_dragon_index", currentDragonIndex);
        tag.putString("phase", phase.name());
        tag.putString("active_return_phase", activeReturnPhase.name());
        if (activeDragon != null) {
            tag.putUUID("active_dragon", activeDragon);
        }
        if (activeTarget != null) {
            tag.putUUID("active_target", activeTarget);
        }
        if (eventAnchor != null) {
            tag.putLong("event_anchor", eventAnchor.asLong());
        }
        if (lastKnownTarget != null) {
            tag.putLong("last_known_target", lastKnownTarget.asLong());
        }
        if (maneuverAnchor != null) {
            tag.putLong("maneuver_anchor", maneuverAnchor.asLong());
        }
        if (maneuverId != Integer.MIN_VALUE) {
            tag.putInt("maneuver_id", maneuverId);
        }
        tag.putBoolean("test_replay", testReplay);
        tag.putBoolean("retreating", retreating);
        tag.putInt("event_ticks", eventTicks);
        tag.putInt("search_ticks", searchTicks);
        tag.putInt("search_point_index", searchPointIndex);
        tag.putInt("retreat_ticks", retreatTicks);
        tag.putInt("ground_threat_window_started_at", groundThreatWindowStartedAt);
        tag.putInt("ground_threat_hits", groundThreatHits);
        tag.putFloat("ground_threat_damage", groundThreatDamage);
        tag.putInt("ground_threat_evasion_until", groundThreatEvasionUntilTick);
        tag.putInt("ground_threat_cooldown_until", groundThreatCooldownUntilTick);
        if (groundThreatWaypoint != null) {
            tag.putLong("ground_threat_waypoint", groundThreatWaypoint.asLong());
        }
        tag.putString("combat_phase", combatPhase.name());
        tag.putInt("combat_phase_started_at", combatPhaseStartedAt);
        if (combatWaypoint != null) {
            tag.putLong("combat_waypoint", combatWaypoint.asLong());
        }
        tag.putFloat("saved_lair_health_ratio", savedLairHealthRatio);
        tag.putFloat("lair_attempt_start_health_ratio", lairAttemptStartHealthRatio);
        tag.putLong("lair_rest_started_at", lairRestStartedAt);
        tag.putInt("planned_roster_index", plannedRosterIndex);
        tag.putInt("encountered_mask", encounteredMask);
        tag.putInt("collected_egg_mask", collectedEggMask & 0b111111);
        for (com.elneren.megadragons.content.DragonLineage lineage
            : com.elneren.megadragons.content.DragonLineage.values()) {
            BlockPos anchor = eggNestAnchors[lineage.index()];
            if (anchor != null) {
                tag.putLong(eggNestKey(lineage), anchor.asLong());
            }
        }
        tag.putBoolean("first_investigation_armed", firstInvestigationArmed);
        if (pendingForcedTarget != null) {
            tag.putUUID("pending_forced_target", pendingForcedTarget);
        }
        if (wanderingDragon != null) {
            tag.putUUID("wandering_dragon", wanderingDragon);
        }
        if (wanderingTarget != null) {
            tag.putUUID("wandering_target", wanderingTarget);
        }
        tag.putLong("next_wandering_raid_at", nextWanderingRaidAt);
        tag.putInt("wandering_raid_ticks", wanderingRaidTicks);
        // The legacy key is still written alongside the versioned state.
        tag.putBoolean("first_encounter_resolved", currentDragonIndex > 0
            || (currentDragonIndex == 0
                && (phase == DragonEncounterPhase.AT_LAIR || phase == DragonEncounterPhase.LAIR_COMBAT)));
        return tag;
    }

    /**
     * Non-finite or non-positive input becomes full health, including a missing key, which reads
     * as 0. Other values are clamped, so 0.005 becomes 0.01 and 1.7 becomes 1.0.
     */
    private static float clampRatio(float ratio) {
        if (!Float.isFinite(ratio) || ratio <= 0.0F) {
            return 1.0F;
        }
        return Mth.clamp(ratio, 0.01F, 1.0F);
    }

    /**
     * The key embeds the lineage id, so nest anchors survive changes to lineage order.
     */
    private static String eggNestKey(com.elneren.megadragons.content.DragonLineage lineage) {
        return "egg_nest_anchor_" + lineage.id();
    }

    /**
     * Rebuilds the mask for saves that lack it: every slot below the cursor counts as encountered,
     * and so does the current slot if it has left waiting.
     */
    private int inferredEncounteredMask() {
        int completed = Math.max(0, Math.min(
            currentDragonIndex, DragonEncounterProfile.ROSTER_SIZE));
        // For example, index 3 gives (1 << 3) − 1 = 0b111; if slot 3 is past waiting, bit 3 is
        // added, giving 0b1111.
        int mask = completed == 0 ? 0 : (1 << completed) - 1;
        // The current slot counts as encountered once it has left the waiting phase.
        if (currentDragonIndex < DragonEncounterProfile.ROSTER_SIZE
            && phase != DragonEncounterPhase.WAITING_FOR_ATTACK) {
            mask |= 1 << currentDragonIndex;
        }
        return mask;
    }
}
