/*
 * Builds values directly and checks what their methods return, across five rule sets. StarterGrant
 * moves through begin, deliver and recoverBook, and round-trips through a CompoundTag.
 * CourseSequence decides which lesson opens for a given set of finished ids. CourseAcquisition
 * keeps per-need counts in a tag. TrialAccessGeometry validates its inputs and derives an entrance
 * and a box, and WorkshopProgress turns two numbers into a bar fraction. Lesson completion is
 * passed in as a predicate on ids, so each case states its finished set inline, and the tests
 * share no state.
 */
package com.elneren.megamalum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The rules the starter grant, the course, the trial access and the workshop bars rest on. */
class MalumRulesTest {
    @Test
    void starterGrantNeverRefillsNorDropsAnEntitlement() {
        // The constructor refuses a grant whose first flag is false while its second is true with
        // a zero count; an IllegalArgumentException is the signal for this bad combination.
        assertThrows(IllegalArgumentException.class, () -> new StarterGrant(false, true, 0));
        // Beginning from EMPTY yields the full entitlement checked next: both flags set and a
        // count of 2.
        StarterGrant begun = StarterGrant.EMPTY.begin();
        assertEquals(new StarterGrant(true, true, 2), begun);
        // A delivery whose callback echoes the offered count, then recoverBook, then begin, ends
        // on exactly the begun value, so the round trip neither adds to nor drops from the
        // entitlement.
        assertEquals(begun, begun.deliver(false, (kind, count) -> count).recoverBook().begin());
        // An owned book clears the claim without an offer; a book that did not fit stays owed.
        assertFalse(begun.deliver(true, (kind, count) -> { assertEquals(StarterGrant.Kind.SOULSTONE, kind); return 0; }).pending());
        assertTrue(begun.deliver(false, (kind, count) -> count).pending());
        // A callback that answers 2 whatever count it was offered makes deliver fail with
        // IllegalStateException, unlike the echoing callback used just above.
        assertThrows(IllegalStateException.class, () -> begun.deliver(false, (kind, count) -> 2));
        // Delivering from EMPTY never invokes the callback, which would throw AssertionError, and
        // returns EMPTY unchanged.
        assertEquals(StarterGrant.EMPTY, StarterGrant.EMPTY.deliver(false, (kind, count) -> { throw new AssertionError(); }));
        // Saving to a CompoundTag and loading it back gives an equal record.
        assertEquals(begun, StarterGrant.load(begun.save()));
        // A saved tag whose "started" flag is cleared by hand loads as EMPTY whatever its other
        // fields hold, so load treats an unstarted grant as no grant at all.
        CompoundTag unstarted = begun.save();
        unstarted.putBoolean("started", false);
        assertEquals(StarterGrant.EMPTY, StarterGrant.load(unstarted));
    }

    @Test
    void requiredLessonsOpenOneAtATimeAndOptionalOnesAfterTheirPrerequisites() {
        // Runs on the packaged lesson list; awakening is looked up by id and copper is whichever
        // lesson first reports optional().
        List<CourseLesson> lessons = CourseLesson.packaged();
        CourseLesson awakening = lessons.stream().filter(l -> l.id().equals("story_awakening")).findFirst().orElseThrow();
        CourseLesson copper = lessons.stream().filter(CourseLesson::optional).findFirst().orElseThrow();
        // With nothing finished, the next required lesson is "first_pages".
        assertEquals("first_pages", CourseSequence.next(lessons, id -> false));
        // The awakening lesson is refused until first_pages is finished, allowed once it is, and
        // refused again once it is itself finished, so a finished required lesson is never
        // reopened.
        assertFalse(CourseSequence.allows(lessons, awakening, id -> false));
        assertTrue(CourseSequence.allows(lessons, awakening, Set.of("first_pages")::contains));
        assertFalse(CourseSequence.allows(lessons, awakening, Set.of("first_pages", "story_awakening")::contains));
        // With nothing finished, the optional lesson is allowed exactly when it lists no
        // prerequisites; the assertion holds whichever way the packaged data sets them.
        assertEquals(copper.prerequisites().isEmpty(), CourseSequence.allows(lessons, copper, id -> false));
        // With every other lesson finished and itself not, the optional lesson is allowed.
        assertTrue(CourseSequence.allows(lessons, copper, id -> !id.equals(copper.id())));
        CompoundTag data = new CompoundTag();
        // Marking first_pages ready and then not ready still reads back as ready, so the ready
        // mark latches once set.
        CourseSequence.rememberReady(data, "first_pages", true);
        CourseSequence.rememberReady(data, "first_pages", false);
        assertTrue(CourseSequence.wasReady(data, "first_pages"));
    }

    @Test
    void acquiredCountsNeverDropAndMetNeedsStayMet() {
        // A single need of two gold ingots; its count is kept in the tag under "count_0", after
        // the need's index.
        List<CourseLesson.Need> needs = List.of(new CourseLesson.Need("minecraft:gold_ingot", false, 2, "l", "npc"));
        CompoundTag marks = new CompoundTag();
        // One ingot in view is below the need of two, so it is not met and the mark becomes 1.
        assertFalse(CourseAcquisition.observe(marks, needs, List.of(new ItemStack(Items.GOLD_INGOT))));
        // An empty inventory does not lower the stored count, which stays at 1; counts record the
        // most ever seen, not what is held now.
        assertFalse(CourseAcquisition.observe(marks, needs, List.of()));
        assertEquals(1, marks.getInt("count_0"));
        // Five ingots meet the need, but the stored count stops at the need's 2 rather than 5.
        assertTrue(CourseAcquisition.observe(marks, needs, List.of(new ItemStack(Items.GOLD_INGOT, 5))));
        assertEquals(2, marks.getInt("count_0"));
        // Once met, the need stays met with nothing held.
        assertTrue(CourseAcquisition.observe(marks, needs, List.of()));
        // An empty need list reports false rather than trivially met.
        assertFalse(CourseAcquisition.observe(new CompoundTag(), List.of(), List.of(new ItemStack(Items.GOLD_INGOT))));
    }

    @Test
    void trialAccessNeedsAHorizontalExitAndRoomAboveTheChamber() {
        // The chamber bottom sits at y -20; the second constructor argument is the surface height
        // to reach.
        BlockPos bottom = new BlockPos(10, -20, 10);
        // A vertical exit direction is refused.
        assertThrows(IllegalArgumentException.class, () -> new TrialAccessGeometry(bottom, 70, Direction.UP));
        // A height of -15 is refused while -14 is accepted, so with the bottom at -20 the access
        // needs a rise of at least 6 blocks.
        assertThrows(IllegalArgumentException.class, () -> new TrialAccessGeometry(bottom, -15, Direction.SOUTH));
        TrialAccessGeometry access = new TrialAccessGeometry(bottom, -14, Direction.SOUTH);
        // The entrance lies one block above the given height (-14 + 1 = -13) and three blocks
        // toward the exit, south being +z (10 + 3 = 13).
        assertEquals(new BlockPos(10, -13, 13), access.entrance());
        // The bounds reach one block below the chamber bottom (-21) up to -10, and span 5 blocks
        // along x.
        assertEquals(-21, access.bounds().minY());
        assertEquals(-10, access.bounds().maxY());
        assertEquals(5, access.bounds().getXSpan());
    }

    @Test
    void workshopFractionIsZeroWhenUnknownAndStopsShortOfDone() {
        // An unknown (NaN) progress or a zero total gives an empty bar instead of NaN or a
        // division by zero.
        assertEquals(0F, WorkshopProgress.fraction(Float.NaN, 20));
        assertEquals(0F, WorkshopProgress.fraction(5, 0));
        // 5 of 20 gives 0.25; 30 of 20 is held at 0.99, so an overrun never shows as complete.
        assertEquals(0.25F, WorkshopProgress.fraction(5, 20));
        assertEquals(0.99F, WorkshopProgress.fraction(30, 20));
    }
}
