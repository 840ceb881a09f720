/*
 * Registers quest journal illustrations for the course lessons: ingredient lists and counts for
 * every packaged lesson that has ingredients, stacked totem diagrams, links from quests to Malum
 * book chapters, and recipe views. register is the single entry point, and totem and recipe only
 * build keys and records for it. Quest names become quest ids through CourseLesson.key.
 */
package com.elneren.megamalum;

import com.elneren.megacore.quest.api.QuestJournalIllustrations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Registers the quest journal illustrations for the Malum course. */
final class TotemGuide {
    private TotemGuide() {}

    static void register() {
        for (CourseLesson lesson : CourseLesson.packaged()) {
            // Tag ingredients get a "#" prefix so they stay distinct from an item with the same
            // name; distinct drops repeats and keeps first-seen order.
            if (!lesson.ingredients().isEmpty()) {
                QuestJournalIllustrations.registerPreparation(lesson.questId(), lesson.ingredients().stream()
                    .map(ingredient -> (ingredient.tag() ? "#" : "") + ingredient.item()).distinct().toList());
                // Keys keep the order of the ingredient list; if two ingredients share a key, the
                // later count replaces the earlier one instead of adding to it.
                LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
                lesson.ingredients().forEach(ingredient -> counts.put((ingredient.tag() ? "#" : "")
                    + ingredient.item(), ingredient.count()));
                QuestJournalIllustrations.registerPreparationCounts(lesson.questId(), counts);
            }
        }
        totem("story_healing", "runewood", List.of("sacred", "sacred", "arcane"), "healing");
        totem("story_soulwood", "runewood", Collections.nCopies(5, "arcane"), "soulwood");
        totem("story_sapling", "soulwood", Collections.nCopies(5, "arcane"), "sapling");
        // Maps quest names to Malum book chapter paths, and each quest gets a help link that opens
        // its chapter under the malum namespace.
        Map.<String, String>ofEntries(
            Map.entry("story_totem_base", "totem_magic"),
            Map.entry("story_healing", "totem_magic"),
            Map.entry("story_soulwood", "undirected_rite"),
            Map.entry("story_sapling", "unchained_rite"),
            Map.entry("story_crystal", "scarstone"),
            Map.entry("story_brazier", "geas_magic"),
            Map.entry("story_pact", "geas_magic"),
            Map.entry("story_unbinding", "undoing_geas_bindings"),
            Map.entry("story_first_alloy", "spirit_infusion"),
            Map.entry("story_crucible", "spirit_focusing"),
            Map.entry("story_focus", "spirit_focusing"),
            Map.entry("story_copper", "focus_metals"),
            Map.entry("story_metal", "focus_metals"),
            Map.entry("story_repair", "arcane_restoration"),
            Map.entry("story_acceleration", "crucible_acceleration"),
            Map.entry("story_pylon", "aura_empowerment"),
            Map.entry("story_anchor", "locus_management"),
            Map.entry("story_control", "managing_totems"),
            Map.entry("story_wind", "windweaving"),
            Map.entry("story_pouch", "soulwoven_pouch")
        ).forEach((quest, chapter) -> QuestJournalIllustrations.registerHelp(CourseLesson.key(quest),
            new QuestJournalIllustrations.Help("guide.megamalum.book.open",
                ResourceLocation.fromNamespaceAndPath("malum", chapter))));
        recipe("story_copper", "malum:spirit_focusing",
            "malum:spirit_crucible/node_focusing_copper", "crucible");
        recipe("story_focus", "malum:spirit_focusing",
            "malum:spirit_crucible/blazing_quartz", "crucible");
        recipe("story_pact", "malum:soul_binding", "malum:soul_binding/pact_of_the_fortress", "brazier");
    }

    /**
     * Title and caption keys both come from the help suffix; for example, "crucible" gives
     * guide.megamalum.crucible.title and guide.megamalum.crucible.caption.
     */
    private static void recipe(String quest, String category, String recipe, String help) {
        QuestJournalIllustrations.registerRecipe(CourseLesson.key(quest), new QuestJournalIllustrations.Recipe(
            "guide.megamalum." + help + ".title", "guide.megamalum." + help + ".caption", category, recipe));
    }

    /**
     * Builds a grid two columns wide and one row taller than the spirit list: each row has a log
     * on the left and that row's spirit on the right, and the totem base sits alone below. For
     * story_healing, the three spirits fill rows 0 to 2 and the base goes in row 3, giving a 2 by
     * 4 grid with seven cells.
     */
    private static void totem(String quest, String wood, List<String> spirits, String help) {
        List<QuestJournalIllustrations.Cell> cells = new ArrayList<>();
        for (int row = 0; row < spirits.size(); row++) {
            cells.add(new QuestJournalIllustrations.Cell(0, row, "malum:" + wood + "_log", 1));
            cells.add(new QuestJournalIllustrations.Cell(1, row, "malum:" + spirits.get(row) + "_spirit", 1));
        }
        cells.add(new QuestJournalIllustrations.Cell(0, spirits.size(), "malum:" + wood + "_totem_base", 1));
        QuestJournalIllustrations.register(CourseLesson.key(quest), new QuestJournalIllustrations.Diagram(
            "guide.megamalum.healing.title", "guide.megamalum." + help + ".caption", 2, spirits.size() + 1, cells));
    }
}
