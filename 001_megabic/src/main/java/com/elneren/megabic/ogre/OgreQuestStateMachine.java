/*
 * Advances the Ogre quest through pure static functions: each entry point takes a State, checks
 * identity flags and the StageState of the relevant stages, and returns an Outcome with the next
 * State, transition records and Actions for the caller. No input is mutated; State copies its map
 * into an unmodifiable EnumMap, and each change builds a new State through with. Stages absent
 * from the map read as LOCKED. The normal path is arrive, captainDialogue, merchantDialogue, then
 * acceptRoyalToll, each requiring the state its predecessor leaves, while reload fills in
 * successors on loaded states. A refused step returns the input State with one TRANSITION_REJECTED
 * record and no actions.
 */
package com.elneren.megabic.ogre;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Computes Ogre quest stage transitions from an immutable state, returning the new state, events and actions. */
final class OgreQuestStateMachine {
    private OgreQuestStateMachine() {}
    /**
     * AVAILABLE is set here only for ROYAL_TOLL, which waits for an explicit acceptance instead of
     * activating.
     */
    enum StageState { LOCKED, AVAILABLE, ACTIVE, COMPLETED }
    /**
     * Side effects reported to the caller; this class only lists them in Outcome.actions.
     */
    enum Action { ACTIVATE_HEAR_TERMS, COMPLETE_HEAR_TERMS, ACTIVATE_RETURN_TO_MERCHANT, COMPLETE_RETURN_TO_MERCHANT,
        COMPLETE_RETURN_MIGRATION, RECOVER_MERCHANT, ACCEPT_ROYAL_TOLL }
    /**
     * Of the two flags, only merchantBound is read here, by reload; captainBound is carried
     * through each copy.
     */
    record State(Map<OgreQuestStage, StageState> stages, boolean captainBound, boolean merchantBound) {
        /**
         * Copying into a fresh EnumMap means later changes to the caller's map cannot reach this
         * State; a null map fails in putAll.
         */
        State { EnumMap<OgreQuestStage, StageState> copy = new EnumMap<>(OgreQuestStage.class); copy.putAll(stages); stages = Collections.unmodifiableMap(copy); }
        static State empty() { return new State(Map.of(), false, false); }
        /**
         * Missing entries default to LOCKED, so empty() starts with every stage LOCKED.
         */
        StageState stage(OgreQuestStage stage) { return stages.getOrDefault(stage, StageState.LOCKED); }
        /**
         * Each call copies the map and the constructor copies it again, so chains like with(A,
         * COMPLETED).with(B, ACTIVE) build two new States.
         */
        State with(OgreQuestStage stage, StageState value) { EnumMap<OgreQuestStage, StageState> copy = new EnumMap<>(OgreQuestStage.class); copy.putAll(stages); copy.put(stage, value); return new State(copy, captainBound, merchantBound); }
        State withBindings(boolean captain, boolean merchant) { return new State(stages, captain, merchant); }
    }
    /**
     * List.copyOf makes both lists immutable and rejects null lists or elements.
     */
    record Outcome(State state, List<OgreQuestTransition> transitions, List<Action> actions) {
        Outcome { transitions = List.copyOf(transitions); actions = List.copyOf(actions); }
    }
    /**
     * Requires FIND_OUTPOST to be ACTIVE; any other state, including an arrival after completion,
     * is rejected rather than treated as a no-op. Success completes FIND_OUTPOST, activates
     * HEAR_TERMS and emits three records, the last attributed to OUTPOST_LEADER.
     */
    static Outcome arrive(State input) {
        if (input.stage(OgreQuestStage.FIND_OUTPOST) != StageState.ACTIVE) return rejected(input, OgreQuestStage.FIND_OUTPOST, OgreQuestStage.HEAR_TERMS, OgreQuestTransition.ReasonCode.PREREQUISITE_NOT_SATISFIED, OgreQuestTransition.Trigger.OUTPOST_ARRIVAL, OgreQuestTransition.SourceRole.SYSTEM);
        State next = input.with(OgreQuestStage.FIND_OUTPOST, StageState.COMPLETED).with(OgreQuestStage.HEAR_TERMS, StageState.ACTIVE);
        return new Outcome(next, List.of(
                transition(OgreQuestTransition.Event.OUTPOST_DISCOVERED, OgreQuestStage.FIND_OUTPOST, OgreQuestStage.FIND_OUTPOST, OgreQuestTransition.Result.APPLIED, OgreQuestTransition.ReasonCode.CANONICAL_OUTPOST_REACHED, OgreQuestTransition.Trigger.OUTPOST_ARRIVAL, OgreQuestTransition.SourceRole.SYSTEM),
                transition(OgreQuestTransition.Event.FIND_OUTPOST_COMPLETED, OgreQuestStage.FIND_OUTPOST, OgreQuestStage.HEAR_TERMS, OgreQuestTransition.Result.APPLIED, OgreQuestTransition.ReasonCode.INTERNAL_SUCCESSOR_ACTIVATED, OgreQuestTransition.Trigger.INTERNAL_CONTINUATION, OgreQuestTransition.SourceRole.SYSTEM),
                transition(OgreQuestTransition.Event.HEAR_TERMS_ACTIVATION, OgreQuestStage.FIND_OUTPOST, OgreQuestStage.HEAR_TERMS, OgreQuestTransition.Result.APPLIED, OgreQuestTransition.ReasonCode.INTERNAL_SUCCESSOR_ACTIVATED, OgreQuestTransition.Trigger.INTERNAL_CONTINUATION, OgreQuestTransition.SourceRole.OUTPOST_LEADER)), List.of(Action.ACTIVATE_HEAR_TERMS));
    }
    /**
     * Identity is checked first, so a wrong speaker is rejected even after HEAR_TERMS is done. A
     * repeat after completion is NO_CHANGE only while RETURN_TO_MERCHANT is ACTIVE or COMPLETED;
     * if it stayed LOCKED or AVAILABLE the call is rejected, and reload is what activates it.
     */
    static Outcome captainDialogue(State input, boolean exactCaptainIdentity) {
        if (!exactCaptainIdentity) return rejected(input, OgreQuestStage.HEAR_TERMS, OgreQuestStage.HEAR_TERMS, OgreQuestTransition.ReasonCode.CAPTAIN_IDENTITY_MISMATCH, OgreQuestTransition.Trigger.CAPTAIN_DIALOGUE, OgreQuestTransition.SourceRole.OUTPOST_LEADER);
        if (input.stage(OgreQuestStage.HEAR_TERMS) == StageState.COMPLETED) {
            StageState successor = input.stage(OgreQuestStage.RETURN_TO_MERCHANT);
            if (successor != StageState.ACTIVE && successor != StageState.COMPLETED) return rejected(input, OgreQuestStage.HEAR_TERMS, OgreQuestStage.RETURN_TO_MERCHANT, OgreQuestTransition.ReasonCode.EXPECTED_SUCCESSOR_NOT_ACTIVATED, OgreQuestTransition.Trigger.CAPTAIN_DIALOGUE, OgreQuestTransition.SourceRole.OUTPOST_LEADER);
            return new Outcome(input, List.of(transition(OgreQuestTransition.Event.CAPTAIN_DIALOGUE_AUTHORIZATION, OgreQuestStage.HEAR_TERMS, OgreQuestStage.RETURN_TO_MERCHANT, OgreQuestTransition.Result.NO_CHANGE, OgreQuestTransition.ReasonCode.REPEAT_DIALOGUE_NO_STATE_CHANGE, OgreQuestTransition.Trigger.CAPTAIN_DIALOGUE, OgreQuestTransition.SourceRole.OUTPOST_LEADER)), List.of());
        }
        if (input.stage(OgreQuestStage.HEAR_TERMS) != StageState.ACTIVE) return rejected(input, OgreQuestStage.HEAR_TERMS, OgreQuestStage.RETURN_TO_MERCHANT, OgreQuestTransition.ReasonCode.HEAR_TERMS_NOT_ACTIVE, OgreQuestTransition.Trigger.CAPTAIN_DIALOGUE, OgreQuestTransition.SourceRole.OUTPOST_LEADER);
        // Example: HEAR_TERMS ACTIVE and RETURN_TO_MERCHANT LOCKED become COMPLETED and ACTIVE,
        // with actions COMPLETE_HEAR_TERMS then ACTIVATE_RETURN_TO_MERCHANT.
        State next = input.with(OgreQuestStage.HEAR_TERMS, StageState.COMPLETED).with(OgreQuestStage.RETURN_TO_MERCHANT, StageState.ACTIVE);
        return new Outcome(next, List.of(
                transition(OgreQuestTransition.Event.CAPTAIN_DIALOGUE_AUTHORIZATION, OgreQuestStage.HEAR_TERMS, OgreQuestStage.HEAR_TERMS, OgreQuestTransition.Result.APPLIED, OgreQuestTransition.ReasonCode.CAPTAIN_IDENTITY_AUTHORIZED, OgreQuestTransition.Trigger.CAPTAIN_DIALOGUE, OgreQuestTransition.SourceRole.OUTPOST_LEADER),
                transition(OgreQuestTransition.Event.CAPTAIN_DIALOGUE_COMPLETED, OgreQuestStage.HEAR_TERMS, OgreQuestStage.RETURN_TO_MERCHANT, OgreQuestTransition.Result.APPLIED, OgreQuestTransition.ReasonCode.HEAR_TERMS_COMPLETED, OgreQuestTransition.Trigger.CAPTAIN_DIALOGUE, OgreQuestTransition.SourceRole.OUTPOST_LEADER),
                transition(OgreQuestTransition.Event.SUCCESSOR_ACTIVATION, OgreQuestStage.HEAR_TERMS, OgreQuestStage.RETURN_TO_MERCHANT, OgreQuestTransition.Result.APPLIED, OgreQuestTransition.ReasonCode.RETURN_OBJECTIVE_ACTIVATED, OgreQuestTransition.Trigger.INTERNAL_CONTINUATION, OgreQuestTransition.SourceRole.MERCHANT)), List.of(Action.COMPLETE_HEAR_TERMS, Action.ACTIVATE_RETURN_TO_MERCHANT));
    }
    /**
     * Same shape as captainDialogue one step later, but the repeat case accepts any ROYAL_TOLL
     * state except LOCKED, since a first visit leaves it AVAILABLE and acceptance makes it
     * COMPLETED. Success only makes ROYAL_TOLL AVAILABLE; acceptRoyalToll is needed to move on.
     */
    static Outcome merchantDialogue(State input, boolean exactMerchantIdentity) {
        if (!exactMerchantIdentity) return rejected(input, OgreQuestStage.RETURN_TO_MERCHANT, OgreQuestStage.ROYAL_TOLL, OgreQuestTransition.ReasonCode.MERCHANT_IDENTITY_MISMATCH, OgreQuestTransition.Trigger.MERCHANT_DIALOGUE, OgreQuestTransition.SourceRole.MERCHANT);
        if (input.stage(OgreQuestStage.RETURN_TO_MERCHANT) == StageState.COMPLETED) {
            StageState successor = input.stage(OgreQuestStage.ROYAL_TOLL);
            if (successor == StageState.LOCKED) return rejected(input, OgreQuestStage.RETURN_TO_MERCHANT, OgreQuestStage.ROYAL_TOLL, OgreQuestTransition.ReasonCode.EXPECTED_SUCCESSOR_NOT_ACTIVATED, OgreQuestTransition.Trigger.MERCHANT_DIALOGUE, OgreQuestTransition.SourceRole.MERCHANT);
            return new Outcome(input, List.of(transition(OgreQuestTransition.Event.ROYAL_TOLL_AVAILABILITY, OgreQuestStage.RETURN_TO_MERCHANT, OgreQuestStage.ROYAL_TOLL, OgreQuestTransition.Result.NO_CHANGE, OgreQuestTransition.ReasonCode.REPEAT_DIALOGUE_NO_STATE_CHANGE, OgreQuestTransition.Trigger.MERCHANT_DIALOGUE, OgreQuestTransition.SourceRole.MERCHANT)), List.of());
        }
        if (input.stage(OgreQuestStage.RETURN_TO_MERCHANT) != StageState.ACTIVE) return rejected(input, OgreQuestStage.RETURN_TO_MERCHANT, OgreQuestStage.ROYAL_TOLL, OgreQuestTransition.ReasonCode.PREREQUISITE_NOT_SATISFIED, OgreQuestTransition.Trigger.MERCHANT_DIALOGUE, OgreQuestTransition.SourceRole.MERCHANT);
        State next = input.with(OgreQuestStage.RETURN_TO_MERCHANT, StageState.COMPLETED).with(OgreQuestStage.ROYAL_TOLL, StageState.AVAILABLE);
        return new Outcome(next, List.of(
                transition(OgreQuestTransition.Event.RETURN_TO_MERCHANT_COMPLETED, OgreQuestStage.RETURN_TO_MERCHANT, OgreQuestStage.ROYAL_TOLL, OgreQuestTransition.Result.APPLIED, OgreQuestTransition.ReasonCode.RETURN_OBJECTIVE_COMPLETED, OgreQuestTransition.Trigger.MERCHANT_DIALOGUE, OgreQuestTransition.SourceRole.MERCHANT),
                transition(OgreQuestTransition.Event.ROYAL_TOLL_AVAILABILITY, OgreQuestStage.RETURN_TO_MERCHANT, OgreQuestStage.ROYAL_TOLL, OgreQuestTransition.Result.APPLIED, OgreQuestTransition.ReasonCode.ROYAL_TOLL_EXPLICITLY_AVAILABLE, OgreQuestTransition.Trigger.MERCHANT_DIALOGUE, OgreQuestTransition.SourceRole.MERCHANT)), List.of(Action.COMPLETE_RETURN_TO_MERCHANT));
    }
    /**
     * ROYAL_TOLL must be exactly AVAILABLE, so a second acceptance is rejected, not reported as
     * NO_CHANGE. Success moves the toll straight to COMPLETED and makes ROAD_UNDER_SEAL ACTIVE.
     */
    static Outcome acceptRoyalToll(State input, boolean exactMerchantIdentity) {
        if (!exactMerchantIdentity) return rejected(input, OgreQuestStage.ROYAL_TOLL, OgreQuestStage.ROAD_UNDER_SEAL, OgreQuestTransition.ReasonCode.MERCHANT_IDENTITY_MISMATCH, OgreQuestTransition.Trigger.NPC_ACCEPTANCE, OgreQuestTransition.SourceRole.MERCHANT);
        if (input.stage(OgreQuestStage.ROYAL_TOLL) != StageState.AVAILABLE) return rejected(input, OgreQuestStage.ROYAL_TOLL, OgreQuestStage.ROAD_UNDER_SEAL, OgreQuestTransition.ReasonCode.PREREQUISITE_NOT_SATISFIED, OgreQuestTransition.Trigger.NPC_ACCEPTANCE, OgreQuestTransition.SourceRole.MERCHANT);
        State next = input.with(OgreQuestStage.ROYAL_TOLL, StageState.COMPLETED).with(OgreQuestStage.ROAD_UNDER_SEAL, StageState.ACTIVE);
        return new Outcome(next, List.of(transition(OgreQuestTransition.Event.ROYAL_TOLL_ACCEPTANCE, OgreQuestStage.ROYAL_TOLL, OgreQuestStage.ROAD_UNDER_SEAL, OgreQuestTransition.Result.APPLIED, OgreQuestTransition.ReasonCode.ROYAL_TOLL_EXPLICITLY_ACCEPTED, OgreQuestTransition.Trigger.NPC_ACCEPTANCE, OgreQuestTransition.SourceRole.MERCHANT)), List.of(Action.ACCEPT_ROYAL_TOLL));
    }
    /**
     * Applies at most one of three repairs, tried in order, then checks merchant recovery against
     * the repaired state. First, any royal stage past LOCKED with RETURN_TO_MERCHANT unfinished
     * forces it COMPLETED. Second, with no royal progress, a completed FIND_OUTPOST and inactive
     * HEAR_TERMS activates HEAR_TERMS. Third, a completed HEAR_TERMS with inactive
     * RETURN_TO_MERCHANT activates it.
     */
    static Outcome reload(State input) {
        State state = input; List<OgreQuestTransition> events = new ArrayList<>(); List<Action> actions = new ArrayList<>();
        boolean downstreamStarted = royalBranchStarted(state);
        // Example: ROYAL_TOLL AVAILABLE and RETURN_TO_MERCHANT ACTIVE gives RETURN_TO_MERCHANT
        // COMPLETED, a MIGRATION record and COMPLETE_RETURN_MIGRATION.
        if (downstreamStarted && state.stage(OgreQuestStage.RETURN_TO_MERCHANT) != StageState.COMPLETED) {
            state = state.with(OgreQuestStage.RETURN_TO_MERCHANT, StageState.COMPLETED); actions.add(Action.COMPLETE_RETURN_MIGRATION);
            events.add(transition(OgreQuestTransition.Event.MIGRATION, OgreQuestStage.RETURN_TO_MERCHANT, OgreQuestStage.ROYAL_TOLL, OgreQuestTransition.Result.APPLIED, OgreQuestTransition.ReasonCode.DOWNSTREAM_PROGRESS_PRESERVED, OgreQuestTransition.Trigger.MIGRATION, OgreQuestTransition.SourceRole.SYSTEM));
        } else if (!downstreamStarted && state.stage(OgreQuestStage.FIND_OUTPOST) == StageState.COMPLETED && inactive(state.stage(OgreQuestStage.HEAR_TERMS))) {
            state = state.with(OgreQuestStage.HEAR_TERMS, StageState.ACTIVE); actions.add(Action.ACTIVATE_HEAR_TERMS);
            events.add(transition(OgreQuestTransition.Event.MIGRATION, OgreQuestStage.FIND_OUTPOST, OgreQuestStage.HEAR_TERMS, OgreQuestTransition.Result.APPLIED, OgreQuestTransition.ReasonCode.LEGACY_HEAR_TERMS_ACTIVATED, OgreQuestTransition.Trigger.RELOAD, OgreQuestTransition.SourceRole.SYSTEM));
        } else if (state.stage(OgreQuestStage.HEAR_TERMS) == StageState.COMPLETED && inactive(state.stage(OgreQuestStage.RETURN_TO_MERCHANT))) {
            state = state.with(OgreQuestStage.RETURN_TO_MERCHANT, StageState.ACTIVE); actions.add(Action.ACTIVATE_RETURN_TO_MERCHANT);
            events.add(transition(OgreQuestTransition.Event.SAVE_LOAD_REJOIN, OgreQuestStage.HEAR_TERMS, OgreQuestStage.RETURN_TO_MERCHANT, OgreQuestTransition.Result.APPLIED, OgreQuestTransition.ReasonCode.LEGACY_RETURN_OBJECTIVE_ACTIVATED, OgreQuestTransition.Trigger.RELOAD, OgreQuestTransition.SourceRole.SYSTEM));
        }
        // Placed after the repairs so a RETURN_TO_MERCHANT just activated by the third branch also
        // gets RECOVER_MERCHANT when unbound; the record is NO_CHANGE because merchantBound is not
        // altered here.
        if (state.stage(OgreQuestStage.RETURN_TO_MERCHANT) == StageState.ACTIVE && !state.merchantBound()) {
            actions.add(Action.RECOVER_MERCHANT);
            events.add(transition(OgreQuestTransition.Event.MERCHANT_RECOVERY, OgreQuestStage.RETURN_TO_MERCHANT, OgreQuestStage.RETURN_TO_MERCHANT, OgreQuestTransition.Result.NO_CHANGE, OgreQuestTransition.ReasonCode.MERCHANT_SOURCE_MISSING, OgreQuestTransition.Trigger.RELOAD, OgreQuestTransition.SourceRole.SYSTEM));
        }
        // Ensures at least one record, so a load needing no repair still reports a NO_CHANGE
        // rejoin between NONE stages.
        if (events.isEmpty()) events.add(transition(OgreQuestTransition.Event.SAVE_LOAD_REJOIN, OgreQuestStage.NONE, OgreQuestStage.NONE, OgreQuestTransition.Result.NO_CHANGE, OgreQuestTransition.ReasonCode.REPEAT_DIALOGUE_NO_STATE_CHANGE, OgreQuestTransition.Trigger.RELOAD, OgreQuestTransition.SourceRole.SYSTEM));
        return new Outcome(state, List.copyOf(events), List.copyOf(actions));
    }
    /**
     * True when ROYAL_TOLL or any later stage through TERMINAL is anything but LOCKED. The list is
     * written out here rather than taken from enum order, so a newly added later stage counts only
     * once listed.
     */
    private static boolean royalBranchStarted(State state) {
        for (OgreQuestStage stage : List.of(OgreQuestStage.ROYAL_TOLL, OgreQuestStage.ROAD_UNDER_SEAL, OgreQuestStage.BEHIND_WALL, OgreQuestStage.ROYAL_DEFENCE, OgreQuestStage.PRICE_OF_THRONE, OgreQuestStage.AFTER_CROWN, OgreQuestStage.TERMINAL)) {
            if (state.stage(stage) != StageState.LOCKED) return true;
        }
        return false;
    }
    /**
     * AVAILABLE counts as inactive alongside LOCKED, so reload may activate a stage that was
     * merely offered; ACTIVE and COMPLETED are left alone.
     */
    private static boolean inactive(StageState state) { return state == StageState.LOCKED || state == StageState.AVAILABLE; }
    /**
     * Returns the given state untouched with no actions, so a rejection never changes progress.
     */
    private static Outcome rejected(State state, OgreQuestStage from, OgreQuestStage to, OgreQuestTransition.ReasonCode reason, OgreQuestTransition.Trigger trigger, OgreQuestTransition.SourceRole role) { return new Outcome(state, List.of(transition(OgreQuestTransition.Event.TRANSITION_REJECTED, from, to, OgreQuestTransition.Result.REJECTED, reason, trigger, role)), List.of()); }
    private static OgreQuestTransition transition(OgreQuestTransition.Event event, OgreQuestStage from, OgreQuestStage to, OgreQuestTransition.Result result, OgreQuestTransition.ReasonCode reason, OgreQuestTransition.Trigger trigger, OgreQuestTransition.SourceRole role) { return new OgreQuestTransition(event, from, to, result, reason, trigger, role); }
}
