/*
 * Chooses the next step of a portal route from three flags. After the objective, it leads out of
 * any dungeon or nowhere. Before it, it leads to the objective, out of another dungeon, or to the
 * entry.
 */
package com.elneren.megacore.quest;

/** Pure decision logic for portal route steps. */
public final class QuestPortalRoutePolicy {
    public enum Step {
        OBJECTIVE,
        ENTRY,
        EXIT,
        NONE
    }

    private QuestPortalRoutePolicy() {}

    public static Step select(boolean objectiveFinished, boolean insideDestination,
                              boolean insideOtherDungeon) {
        if (objectiveFinished) {
            return (insideDestination || insideOtherDungeon) ? Step.EXIT : Step.NONE;
        }
        if (insideDestination) {
            return Step.OBJECTIVE;
        }
        return insideOtherDungeon ? Step.EXIT : Step.ENTRY;
    }
}
