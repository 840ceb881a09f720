/*
 * Checks two rules: a placement ledger that hands out one token at a time and counts what was
 * placed or released, and a boss scale validator that rejects out-of-range values and NaN. The
 * ledger calls always follow the order requestNext, accept, completeCurrent, ending in complete or
 * close.
 */
package com.elneren.megacataclysm.quest;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The chunk-by-chunk placement ledger and the boss scale bounds the dungeon services rest on. */
class PlacementRulesTest {
    @Test
    void ledgerPlacesOneChunkAtATime() {
        BoundedPlacementLedger ledger = new BoundedPlacementLedger(3, 2);
        // With 3 as the first constructor argument, the first token is 3_000_000 and the next is
        // 3_000_001, as the later assertions show.
        long first = ledger.requestNext();
        assertEquals(3_000_000L, first);
        // Asking again before completing returns the same token instead of advancing.
        assertEquals(first, ledger.requestNext());
        // Completing a token that was never accepted throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> ledger.completeCurrent(first));
        assertTrue(ledger.accept(first));
        // accept returns true only the first time it is given a token.
        assertFalse(ledger.accept(first));
        ledger.completeCurrent(first);
        long second = ledger.requestNext();
        assertEquals(3_000_001L, second);
        // Once a token is completed, it is refused even though it was accepted before.
        assertFalse(ledger.accept(first));
        assertTrue(ledger.accept(second));
        ledger.completeCurrent(second);
        assertTrue(ledger.complete());
        assertThrows(IllegalStateException.class, ledger::requestNext);
        BoundedPlacementLedger.Snapshot done = ledger.snapshot();
        assertEquals(2, done.placed());
        assertEquals(1, done.maximumPendingFutures());
        assertEquals(2, done.retainedFootprintTickets());
    }

    @Test
    void closingReleasesWhatIsHeld() {
        BoundedPlacementLedger ledger = new BoundedPlacementLedger(1, 4);
        long token = ledger.requestNext();
        ledger.accept(token);
        ledger.close();
        BoundedPlacementLedger.Snapshot closed = ledger.snapshot();
        // An accepted but uncompleted token counts as released on close, not as placed.
        assertEquals(1, closed.released());
        assertEquals(0, closed.placed());
        assertFalse(closed.complete());
        assertThrows(IllegalStateException.class, ledger::requestNext);
        assertThrows(IllegalStateException.class, () -> ledger.completeCurrent(token));
        assertThrows(IllegalArgumentException.class, () -> new BoundedPlacementLedger(0, 1));
    }

    @Test
    void bossScaleMustBeFiniteAndInRange() {
        assertDoesNotThrow(() -> ActTwoQuestBossScalePolicy.validate(ActTwoQuestBossScalePolicy.SCYLLA_SCALE));
        assertDoesNotThrow(() -> ActTwoQuestBossScalePolicy.validate(2.0));
        // The upper bound is inclusive: 2.0 passes while 2.01 fails.
        assertThrows(IllegalArgumentException.class, () -> ActTwoQuestBossScalePolicy.validate(2.01));
        assertThrows(IllegalArgumentException.class, () -> ActTwoQuestBossScalePolicy.validate(0.49));
        assertThrows(IllegalArgumentException.class, () -> ActTwoQuestBossScalePolicy.validate(Double.NaN));
    }
}
