/*
 * Decides which journal pages appear and in what order. Pages form a tree through journalParent,
 * and an empty parent string marks the top level. Visibility and ordering are driven by per-page
 * active and completed counts supplied by the caller.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.QuestSyncPayload;
import com.elneren.megacore.text.SafeTranslation;

import java.util.Comparator;
import java.util.List;
import java.util.function.ToIntFunction;

/** Pure visibility and ordering policy for journal pages. */
public final class QuestJournalPagePolicy {
    private QuestJournalPagePolicy() {
    }

    /**
     * A page is shown once it has any active or completed quests.
     */
    public static boolean isVisible(int active, int completed) {
        return active > 0 || completed > 0;
    }

    public static int sortRank(int active) {
        return active > 0 ? 0 : 1;
    }

    public static boolean hasChildren(String pageId, List<QuestSyncPayload.Page> pages) {
        return pages.stream().anyMatch(page -> page.journalParent().equals(pageId));
    }

    /**
     * Matches the page itself or a direct child of it; a quest page two levels down is not
     * matched.
     */
    public static boolean containsQuestPage(String pageId, String questPageId,
                                            List<QuestSyncPayload.Page> pages) {
        if (pageId.equals(questPageId)) {
            return true;
        }
        return pages.stream().anyMatch(page -> page.id().equals(questPageId)
                && page.journalParent().equals(pageId));
    }

    /**
     * Returns the visible children of parent. At the top level, pages with active quests come
     * first, then pages sort by journalOrder and then by id to break ties. Example: a top-level A
     * with order 2 and one active quest sorts before a B with order 1 and no active quests.
     */
    public static List<QuestSyncPayload.Page> orderedPages(List<QuestSyncPayload.Page> pages,
                                                           String parent,
                                                           ToIntFunction<String> active,
                                                           ToIntFunction<String> completed) {
        return pages.stream()
                .filter(page -> page.journalParent().equals(parent))
                .filter(page -> isVisible(active.applyAsInt(page.id()), completed.applyAsInt(page.id())))
                .sorted(Comparator
                        .comparingInt((QuestSyncPayload.Page page) -> parent.isEmpty()
                                ? sortRank(active.applyAsInt(page.id()))
                                : 0)
                        .thenComparingInt(QuestSyncPayload.Page::journalOrder)
                        .thenComparing(QuestSyncPayload.Page::id))
                .toList();
    }

    /**
     * A zero or negative count uses the "none" text; otherwise the count is passed into the
     * translation.
     */
    public static String activeSummary(int active) {
        return active <= 0
                ? SafeTranslation.string("screen.megacore.journal.active_none")
                : SafeTranslation.string("screen.megacore.journal.active_count", active);
    }
}
