/*
 * Checks that the packaged curriculum loads into 13 linked lessons and that each lesson's packaged
 * quest JSON agrees with it. Further tests cover required fields failing the load, id namespacing,
 * and need matching. Lessons come from CourseLesson.packaged or from JSON strings built on BASE.
 * Quests are parsed with QuestDefinition.fromJson, then passed to QuestActivationGraph.
 */
package com.elneren.megamalum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneren.megacore.quest.QuestActivationGraph;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestMigrationAuthority;
import com.elneren.megacore.quest.QuestWorldTargetDefinition;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The curriculum file and the rules it is read by. */
class CourseLessonRulesTest {
    /**
     * Holds every lesson field the tests need except route: a lesson built from BASE alone fails,
     * while one with a route added loads.
     */
    private static final String BASE = "\"code\":\"1\",\"id\":\"x\",\"kind\":\"read\",\"station\":\"none\","
            + "\"result\":\"malum:a\",\"count\":1,\"text_key\":\"k\"";

    @Test
    void packagedCurriculumLinksUp() {
        List<CourseLesson> lessons = CourseLesson.packaged();
        assertEquals(13, lessons.size());
        Set<String> ids = lessons.stream().map(CourseLesson::id).collect(Collectors.toSet());
        // Ids are unique: the set of ids is as large as the list.
        assertEquals(lessons.size(), ids.size());
        // Each prerequisite must name a lesson in the same file; a failure reports the lesson's
        // id.
        lessons.forEach(l -> assertTrue(ids.containsAll(l.prerequisites()), l.id()));
        CourseLesson first = lessons.get(0);
        // The first lesson's quest id is its id in the megamalum namespace, and its trigger adds a
        // _done suffix.
        assertEquals("megamalum:first_pages", first.questId().toString());
        assertEquals("megamalum:first_pages_done", first.trigger().toString());
        assertTrue(first.needs().isEmpty() && first.prerequisites().isEmpty());
        // needs comes back unmodifiable.
        assertThrows(UnsupportedOperationException.class, () -> first.needs().add(null));
        // Exactly one lesson is optional and exactly one is counter only.
        assertEquals(1, lessons.stream().filter(CourseLesson::optional).count());
        assertEquals(1, lessons.stream().filter(CourseLesson::counterOnly).count());
    }

    /** Each lesson's quest is offered and turned in at Torvin, and its objective waits for the trigger the course fires. */
    @Test
    void packagedQuestsMatchTheCurriculum() throws Exception {
        List<QuestDefinition> quests = new java.util.ArrayList<>();
        for (CourseLesson lesson : CourseLesson.packaged()) {
            // Each lesson's quest is read from a resource named after its id; a missing file gives
            // a null stream, and the reader constructor then throws.
            try (var in = new InputStreamReader(getClass().getResourceAsStream(
                    "/data/megacore/quests/megamalum/" + lesson.id() + ".json"), StandardCharsets.UTF_8)) {
                QuestDefinition quest = QuestDefinition.fromJson(JsonParser.parseReader(in).getAsJsonObject());
                assertEquals(lesson.questId(), quest.id());
                // first_pages is the one lesson whose objective waits on MalumIntro.READ instead
                // of its own trigger.
                assertEquals(lesson.id().equals("first_pages") ? MalumIntro.READ : lesson.trigger(), quest.objectiveTrigger());
                assertEquals(List.of(MalumIntro.TORVIN, MalumIntro.TORVIN), List.of(quest.offerNpc(), quest.turnInNpc()));
                assertEquals(QuestWorldTargetDefinition.Kind.PROVIDER, quest.worldTarget().kind());
                // The course's migration may start and complete any lesson.
                assertEquals(List.of(QuestMigrationAuthority.MALUM_NATIVE_STORY.id()), quest.activation().migrationOperations());
                quests.add(quest);
            }
        }
        // The graph builds one rule per quest.
        assertEquals(quests.size(), QuestActivationGraph.build(quests).rules().size());
    }

    @Test
    void missingRequiredFieldFailsTheLoad() {
        assertThrows(NullPointerException.class,
                () -> CourseLesson.load(new StringReader("[{" + BASE + "}]")));
        // The need object lacks the route that the Need record takes last, so the load fails even
        // though the lesson has its own route.
        String badNeed = "[{" + BASE + ",\"route\":\"npc\",\"needs\":[{\"item\":\"minecraft:gold_ingot\","
                + "\"tag\":false,\"count\":1,\"label\":\"l\"}]}]";
        assertThrows(NullPointerException.class, () -> CourseLesson.load(new StringReader(badNeed)));
        CourseLesson plain = CourseLesson.load(new StringReader("[{" + BASE + ",\"route\":\"npc\"}]")).get(0);
        // Absent optional and counter flags, recipes and knowledge prerequisites default to false
        // and empty.
        assertFalse(plain.optional() || plain.counterOnly());
        assertTrue(plain.recipes().isEmpty() && plain.knowledgePrerequisites().isEmpty());
    }

    @Test
    void bareIdsGoToTheModNamespace() {
        // A bare id gets the megamalum namespace, and an id that already has a namespace is kept.
        assertEquals("megamalum:story_jar", CourseLesson.key("story_jar").toString());
        assertEquals("malum:x", CourseLesson.key("malum:x").toString());
    }

    @Test
    void plainNeedMatchesOnlyItsItem() {
        // With the tag flag false the need names a single item, so only gold ingots match.
        CourseLesson.Need need = new CourseLesson.Need("minecraft:gold_ingot", false, 1, "l", "npc");
        assertTrue(need.matches(new ItemStack(Items.GOLD_INGOT)));
        assertFalse(need.matches(new ItemStack(Items.IRON_INGOT)));
    }
}
