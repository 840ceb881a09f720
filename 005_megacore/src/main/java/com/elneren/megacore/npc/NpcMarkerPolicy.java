/*
 * Chooses the marker shown over an NPC. A quest marker other than NONE always wins. Otherwise
 * MERCHANT appears only when a trade surface is available and the role declares the MERCHANT
 * capability; in every other case the result is NONE.
 */
package com.elneren.megacore.npc;

import java.util.Objects;
import java.util.Set;

public final class NpcMarkerPolicy {
    private NpcMarkerPolicy() { }

    public static NpcQuestMarker resolve(NpcQuestMarker questMarker,
                                         Set<NpcRoleCapability> capabilities,
                                         boolean tradeSurfaceAvailable) {
        NpcQuestMarker quest = Objects.requireNonNull(questMarker, "questMarker");
        Set<NpcRoleCapability> declared = Objects.requireNonNull(capabilities, "capabilities");
        // Null checks run before the quest shortcut, so invalid capabilities throw even when a
        // quest marker would have been returned.
        if (declared.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("NPC role capabilities cannot contain null");
        }
        if (quest != NpcQuestMarker.NONE) return quest;
        return tradeSurfaceAvailable && declared.contains(NpcRoleCapability.MERCHANT)
                ? NpcQuestMarker.MERCHANT
                : NpcQuestMarker.NONE;
    }
}
