/*
 * Lays out the shipped cave archives and checks the resulting plans. In the old iron plan, every
 * deposit carries a terminal-scoped id and sits on its native ore block. The terminals' deposit
 * lists account for every deposit, and a geometry-only layout puts plain stone at those same
 * cells. Every non-legacy catalog mine must produce placements and one terminal per defined
 * terminal. Horizontal facing is enforced, and MineDepositProjectionPolicy.matches is checked case
 * by case. The cells helper flattens a placement list into a position-to-state map for lookups.
 */
package com.elneren.megamining.mine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** The shipped cave archives become mine plans; deposits are matched by the projection rule. */
class AuthoredCaveRulesTest {
    /**
     * Later placements at the same position overwrite earlier ones, so each cell maps to the last
     * state placed there.
     */
    private static Map<BlockPos, BlockState> cells(List<OldIronMineLayout.Placement> placements) {
        Map<BlockPos, BlockState> map = new HashMap<>();
        placements.forEach(p -> map.put(p.position(), p.state()));
        return map;
    }

    @Test
    void oldIronArchiveGivesNumberedDepositsOwnedByTerminals() {
        // With the boolean false the deposits are placed as ore; the same call with true further
        // down places plain stone in their cells.
        OldIronMineLayout.Plan plan = AuthoredCaveLayout.iron(new BlockPos(100, 0, 200), Direction.SOUTH, false);
        assertFalse(plan.deposits().isEmpty());
        assertFalse(plan.terminals().isEmpty());
        Map<BlockPos, BlockState> placed = cells(plan.placements());
        for (OldIronMineLayout.Deposit deposit : plan.deposits()) {
            // A deposit id is its terminal's id, then a lowercase word, then vein_ with a number,
            // then a number; the id is used as the failure message.
            assertTrue(deposit.id().matches(deposit.terminalId() + "/[a-z_]+/vein_\\d+/\\d+"), deposit.id());
            assertTrue(placed.get(deposit.position()).is(deposit.kind().nativeState().getBlock()), deposit.id());
        }
        // The terminals' deposit-id lists add up to the deposit count; this checks the totals, not
        // that no id is listed twice.
        int owned = plan.terminals().stream().mapToInt(t -> t.depositIds().size()).sum();
        assertEquals(plan.deposits().size(), owned);
        // The old iron plan places no lanterns.
        assertTrue(plan.placements().stream().noneMatch(p -> p.state().is(Blocks.LANTERN)));

        OldIronMineLayout.Plan geometry = AuthoredCaveLayout.iron(new BlockPos(100, 0, 200), Direction.SOUTH, true);
        Map<BlockPos, BlockState> stone = cells(geometry.placements());
        plan.deposits().forEach(d -> assertTrue(stone.get(d.position()).is(Blocks.STONE)));
    }

    @Test
    void everyCatalogMineResolvesItsTerminals() {
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.values()) {
            // Mines flagged legacyOldIron are skipped, so only the remaining catalog mines go
            // through catalog().
            if (mine.legacyOldIron()) {
                continue;
            }
            CatalogMineLayout.Plan plan = AuthoredCaveLayout.catalog(mine, BlockPos.ZERO, Direction.EAST, true);
            assertFalse(plan.placements().isEmpty(), mine.path());
            // Each definition terminal must resolve into the plan, so the counts match.
            assertEquals(mine.terminals().size(), plan.terminals().size(), mine.path());
        }
    }

    @Test
    void verticalFacingIsRejected() {
        assertThrows(IllegalArgumentException.class,
                () -> AuthoredCaveLayout.surface(new BlockPos(0, 64, 0), Direction.UP));
    }

    @Test
    void consumedDepositMatchesOnlyPlainAir() {
        // The first flag splits two cases. When it is true, a match needs the second flag true and
        // no resource in the cell. When it is false, a match needs the cell's resource to equal
        // the expected kind; null or a different kind (COAL against IRON) fails.
        assertTrue(MineDepositProjectionPolicy.matches(true, true, null, ResourceKind.IRON));
        assertFalse(MineDepositProjectionPolicy.matches(true, true, ResourceKind.IRON, ResourceKind.IRON));
        assertFalse(MineDepositProjectionPolicy.matches(true, false, null, ResourceKind.IRON));
        assertTrue(MineDepositProjectionPolicy.matches(false, false, ResourceKind.IRON, ResourceKind.IRON));
        assertFalse(MineDepositProjectionPolicy.matches(false, false, null, ResourceKind.IRON));
        assertFalse(MineDepositProjectionPolicy.matches(false, false, ResourceKind.COAL, ResourceKind.IRON));
    }
}
