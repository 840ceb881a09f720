/*
 * Unit tests pin down megacore's pure rule functions with fixed inputs and exact expected outputs.
 * They cover enhancement chance and damage by level, rune sockets and their totals, quest
 * completion decisions per mode, the coin click staleness check, and the sectioned road planner.
 * Each test calls static rules, or a planner built from two lambdas (a path search and a ground
 * height), so no world or server is needed.
 */
package com.elneren.megacore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneren.megacore.currency.CurrencyClickPolicy;
import com.elneren.megacore.enhancement.EnhancementRules;
import com.elneren.megacore.loot.RpgAffixRoll;
import com.elneren.megacore.loot.RpgAffixType;
import com.elneren.megacore.loot.RuneRules;
import com.elneren.megacore.quest.QuestCompletionPolicy;
import com.elneren.megacore.quest.QuestCompletionPolicy.Mode;
import com.elneren.megacore.quest.QuestCompletionPolicy.State;
import com.elneren.megacore.quest.QuestCompletionResult;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.world.road.SectionedRoadPlanner;
import java.util.List;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** Enhancement, rune, quest completion, coin click and road planning rules of megacore. */
class MegaCoreRulesTest {
    /**
     * Chance drops by five per level from 100: level 10 gives 100 - 50 = 50 and level 19 gives 100
     * - 95 = 5.
     */
    @Test
    void enhancementChanceFallsFivePointsALevelAndTheTopLevelHasNoAttempt() {
        assertEquals(100, EnhancementRules.chancePercent(0));
        assertEquals(50, EnhancementRules.chancePercent(10));
        assertEquals(5, EnhancementRules.chancePercent(19));
        // Asking for the success chance at MAX_LEVEL throws, since no attempt exists there.
        assertThrows(IllegalArgumentException.class, () -> EnhancementRules.successChance(EnhancementRules.MAX_LEVEL));
        // A failed attempt from level 7 with the flag false leaves the level at 7.
        assertEquals(7, EnhancementRules.failureLevel(7, false));
        // At level 25 damage is doubled; the 1e-9 delta absorbs floating point rounding.
        assertEquals(2.0D, EnhancementRules.damageMultiplier(25), 1e-9);
    }

    /**
     * Levels 4 and 7 give one and two sockets, and level 20 gives the MAX_SOCKETS cap.
     */
    @Test
    void runeSocketsOpenEveryFiveLevelsAndAFullWeaponRefusesMore() {
        assertEquals(1, RuneRules.sockets(4));
        assertEquals(2, RuneRules.sockets(7));
        assertEquals(RuneRules.MAX_SOCKETS, RuneRules.sockets(20));
        RpgAffixRoll fury = new RpgAffixRoll(RpgAffixType.WEAPON_DAMAGE, 10);
        List<RpgAffixRoll> one = RuneRules.insert(List.of(), fury, 1);
        assertEquals(List.of(fury), one);
        // Inserting into a list that already fills its one socket returns the very same list
        // instance, which is how a refusal shows.
        assertSame(one, RuneRules.insert(one, fury, 1));
        // With two sockets the second roll of 5 is accepted, so the runes are worth 10 and 5.
        List<RpgAffixRoll> two = RuneRules.insert(one, new RpgAffixRoll(RpgAffixType.WEAPON_DAMAGE, 5), 2);
        // Only the runes in active sockets count.
        assertEquals(10, RuneRules.value(two, 1, RpgAffixType.WEAPON_DAMAGE));
        assertEquals(15, RuneRules.value(two, 2, RpgAffixType.WEAPON_DAMAGE));
        // Extracting with argument 2 from this two-rune list returns the same instance, so nothing
        // is removed.
        assertSame(two, RuneRules.extract(two, 2));
    }

    /**
     * The first State flag says whether the quest is known, and gameplay completion needs status
     * ACTIVE. Prerequisite mode completes even a LOCKED quest, but it only accounts the reward
     * instead of granting it.
     */
    @Test
    void questCompletesOnlyWhenActiveAndOnlyGameplayUnlocksTheChest() {
        var done = QuestCompletionPolicy.decide(Mode.GAMEPLAY, new State(true, true, QuestStatus.ACTIVE));
        assertEquals(QuestCompletionResult.COMPLETED, done.result());
        assertTrue(done.effects().unlockRewardChest() && done.effects().activateSuccessors());
        // An already completed quest reports ALREADY_COMPLETED rather than completing twice.
        assertEquals(QuestCompletionResult.ALREADY_COMPLETED,
                QuestCompletionPolicy.decide(Mode.TEST_STAGE_PREREQUISITE, new State(true, true, QuestStatus.COMPLETED)).result());
        assertEquals(QuestCompletionResult.REJECTED_NOT_ACTIVE,
                QuestCompletionPolicy.decide(Mode.GAMEPLAY, new State(true, true, QuestStatus.LOCKED)).result());
        assertEquals(QuestCompletionResult.REJECTED_UNKNOWN_QUEST,
                QuestCompletionPolicy.decide(Mode.GAMEPLAY, new State(false, true, QuestStatus.ACTIVE)).result());
        var prerequisite = QuestCompletionPolicy.decide(Mode.TEST_STAGE_PREREQUISITE, new State(true, false, QuestStatus.LOCKED));
        assertEquals(QuestCompletionResult.COMPLETED, prerequisite.result());
        assertTrue(prerequisite.effects().markRewardAccounted());
        assertFalse(prerequisite.effects().grantDefinedReward());
    }

    /**
     * The last six arguments are compared in pairs (3 with 3, 7 with 7, 2 with 2); any mismatch,
     * or a first argument of 2, makes the click stale.
     */
    @Test
    void coinClickCountsOnlyForTheCurrentMenuStateAndRevision() {
        assertTrue(CurrencyClickPolicy.isCurrent(1, 3, 3, 7, 7, 2, 2));
        assertFalse(CurrencyClickPolicy.isCurrent(2, 3, 3, 7, 7, 2, 2));
        assertFalse(CurrencyClickPolicy.isCurrent(0, 3, 3, 7, 7, 1, 2));
        assertFalse(CurrencyClickPolicy.isCurrent(0, 3, 3, 6, 7, 2, 2));
    }

    /**
     * Both stubs ignore terrain: the search returns either no path or the two end points, and
     * every column's ground is at height 64.
     */
    @Test
    void roadPlanPavesWhatTheSearchFindsAndDrawsUnpavedLinesElsewhere() {
        BlockPos from = new BlockPos(0, 70, 0);
        BlockPos to = new BlockPos(40, 80, 0);
        // The search finds nothing: bisected down to short unpaved lines on the ground.
        var bare = new SectionedRoadPlanner((a, b) -> List.of(), (x, z) -> 64);
        SectionedRoadPlanner.Plan plan = bare.plan(from, to);
        // From x 0 to x 40 the plan holds one point per block, 41 in all. The end points keep
        // their own heights of 70 and 80, while the middle point at index 20 sits on the stub
        // ground at 64.
        assertEquals(41, plan.points().size());
        assertEquals(from, plan.points().getFirst());
        assertEquals(to, plan.points().getLast());
        assertEquals(64, plan.points().get(20).getY());
        // No point is paved when the search finds nothing.
        assertTrue(plan.physical().isEmpty());
        // A second plan call on the same planner throws, so each planner plans once.
        assertThrows(IllegalStateException.class, () -> bare.plan(from, to));
        // A search that spans the section paves every point.
        var found = new SectionedRoadPlanner((a, b) -> List.of(a, b), (x, z) -> 64);
        // When the search returns its two end points, every one of the 41 points is marked
        // physical.
        assertEquals(41, found.plan(from, to).physical().cardinality());
    }
}
