/*
 * Derives quest notices by comparing two snapshots of one player's quest states, keyed by subject.
 */
package com.elneren.megacore.notification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class QuestNoticeTransitions {
    public record State(String subject, String stage, String status, String title, String icon) {}
    private QuestNoticeTransitions() {}

    public static List<GameNotice> between(Map<String, State> before, Map<String, State> after) {
        // The first observation only records a baseline.
        if (before == null) return List.of();
        var result = new ArrayList<GameNotice>();
        for (State state : after.values()) {
            State old = before.get(state.subject());
            // A subject whose status and stage are both unchanged yields nothing; subjects missing
            // from after are never examined.
            if (old != null && old.status().equals(state.status()) && old.stage().equals(state.stage())) continue;
            GameNotice.Kind kind = switch (state.status()) {
                // RECEIVED fires only for a newly seen subject, or for one coming from another
                // status such as COMPLETED with the same stage; for example, WAITING to ACTIVE or
                // any stage change yields nothing.
                case "ACTIVE", "READY_TO_TURN_IN" -> old != null && (old.status().equals("READY_TO_TURN_IN") || old.status().equals("ACTIVE") || old.status().equals("WAITING") || !old.stage().equals(state.stage())) ? null : GameNotice.Kind.RECEIVED;
                // Entering COMPLETED, or a stage change while COMPLETED, gives a COMPLETED notice.
                case "COMPLETED" -> GameNotice.Kind.COMPLETED;
                default -> null;
            };
            if (kind != null) result.add(new GameNotice(UUID.randomUUID().toString(), kind, state.subject(), state.title(), "", state.icon(), "", false));
        }
        return result;
    }
}
