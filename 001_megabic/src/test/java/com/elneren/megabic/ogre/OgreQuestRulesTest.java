/*
 * Drives OgreQuestStateMachine through its pure functions, each taking a State and returning an
 * Outcome of new state, actions and transitions. The tests check the stage order from the outpost
 * to the royal toll, the reason codes for wrong speakers and wrong stages, and how reload repairs
 * saved states.
 */
package com.elneren.megabic.ogre;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.elneren.megabic.ogre.OgreQuestStateMachine.Action;
import com.elneren.megabic.ogre.OgreQuestStateMachine.Outcome;
import com.elneren.megabic.ogre.OgreQuestStateMachine.StageState;
import com.elneren.megabic.ogre.OgreQuestStateMachine.State;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The Ogre quest's stage rules: the road to the royal toll, refusals and save repair. */
class OgreQuestRulesTest {
    /**
     * Builds a state with only the given stage ACTIVE.
     */
    private static State active(OgreQuestStage stage) {
        return State.empty().with(stage, StageState.ACTIVE);
    }

    /**
     * A refusal must hand back the very same State instance, emit no actions and report REJECTED
     * with the reason as its first transition.
     */
    private static void assertRejected(State input, Outcome outcome, OgreQuestTransition.ReasonCode reason) {
        assertSame(input, outcome.state());
        assertEquals(List.of(), outcome.actions());
        assertEquals(OgreQuestTransition.Result.REJECTED, outcome.transitions().get(0).result());
        assertEquals(reason, outcome.transitions().get(0).reasonCode());
    }

    @Test
    void outpostToRoyalTollInOrder() {
        Outcome arrived = OgreQuestStateMachine.arrive(active(OgreQuestStage.FIND_OUTPOST));
        assertEquals(StageState.ACTIVE, arrived.state().stage(OgreQuestStage.HEAR_TERMS));
        assertEquals(List.of(Action.ACTIVATE_HEAR_TERMS), arrived.actions());
        // Here true marks the right captain; false gives CAPTAIN_IDENTITY_MISMATCH in the next
        // test.
        Outcome heard = OgreQuestStateMachine.captainDialogue(arrived.state(), true);
        assertEquals(StageState.ACTIVE, heard.state().stage(OgreQuestStage.RETURN_TO_MERCHANT));
        Outcome returned = OgreQuestStateMachine.merchantDialogue(heard.state(), true);
        assertEquals(StageState.AVAILABLE, returned.state().stage(OgreQuestStage.ROYAL_TOLL));
        // Talking to the merchant again after the toll is offered is NO_CHANGE, not a rejection.
        Outcome again = OgreQuestStateMachine.merchantDialogue(returned.state(), true);
        assertEquals(OgreQuestTransition.Result.NO_CHANGE, again.transitions().get(0).result());
        // Accepts from the state before the repeated talk, and completing the toll also activates
        // ROAD_UNDER_SEAL.
        Outcome accepted = OgreQuestStateMachine.acceptRoyalToll(returned.state(), true);
        assertEquals(StageState.COMPLETED, accepted.state().stage(OgreQuestStage.ROYAL_TOLL));
        assertEquals(StageState.ACTIVE, accepted.state().stage(OgreQuestStage.ROAD_UNDER_SEAL));
        // A second acceptance is refused as a prerequisite failure.
        assertRejected(accepted.state(), OgreQuestStateMachine.acceptRoyalToll(accepted.state(), true),
                OgreQuestTransition.ReasonCode.PREREQUISITE_NOT_SATISFIED);
    }

    @Test
    void wrongSpeakerOrStageIsRefused() {
        State hearing = active(OgreQuestStage.HEAR_TERMS);
        // Identity is checked even while HEAR_TERMS is active.
        assertRejected(hearing, OgreQuestStateMachine.captainDialogue(hearing, false),
                OgreQuestTransition.ReasonCode.CAPTAIN_IDENTITY_MISMATCH);
        State empty = State.empty();
        // The captain is right, but HEAR_TERMS is not active.
        assertRejected(empty, OgreQuestStateMachine.captainDialogue(empty, true),
                OgreQuestTransition.ReasonCode.HEAR_TERMS_NOT_ACTIVE);
        // Arriving needs FIND_OUTPOST active, and an empty state has no stage.
        assertRejected(empty, OgreQuestStateMachine.arrive(empty),
                OgreQuestTransition.ReasonCode.PREREQUISITE_NOT_SATISFIED);
        State returning = active(OgreQuestStage.RETURN_TO_MERCHANT);
        assertRejected(returning, OgreQuestStateMachine.merchantDialogue(returning, false),
                OgreQuestTransition.ReasonCode.MERCHANT_IDENTITY_MISMATCH);
    }

    @Test
    void reloadRepairsSavesWithoutGoingBack() {
        // HEAR_TERMS is done, but no later stage is set.
        State gap = State.empty().with(OgreQuestStage.HEAR_TERMS, StageState.COMPLETED);
        // Reload fills the gap by activating RETURN_TO_MERCHANT, then recovering the merchant, in
        // that order.
        assertEquals(List.of(Action.ACTIVATE_RETURN_TO_MERCHANT, Action.RECOVER_MERCHANT),
                OgreQuestStateMachine.reload(gap).actions());
        // RETURN_TO_MERCHANT is still active while the later BEHIND_WALL is already active.
        State downstream = new State(Map.of(OgreQuestStage.RETURN_TO_MERCHANT, StageState.ACTIVE,
                OgreQuestStage.BEHIND_WALL, StageState.ACTIVE), false, true);
        // Reload completes the stale stage with a single migration action.
        Outcome migrated = OgreQuestStateMachine.reload(downstream);
        assertEquals(StageState.COMPLETED, migrated.state().stage(OgreQuestStage.RETURN_TO_MERCHANT));
        assertEquals(List.of(Action.COMPLETE_RETURN_MIGRATION), migrated.actions());
        // An empty save yields exactly one transition, to NONE.
        Outcome untouched = OgreQuestStateMachine.reload(State.empty());
        assertEquals(1, untouched.transitions().size());
        assertEquals(OgreQuestStage.NONE, untouched.transitions().get(0).toStage());
    }
}
