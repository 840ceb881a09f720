package com.elneren.megacore.notification;

import java.util.LinkedHashSet;

/** Admits each visible notice event at most once, remembering a bounded number of event ids. */
public final class NoticeAdmission {
    private final LinkedHashSet<String> seen = new LinkedHashSet<>();

    /** Returns true the first time an eventId of a visible kind is seen. */
    public boolean accept(GameNotice notice) {
        // Null and hidden kinds are rejected without being remembered. A repeated eventId returns
        // false.
        if (notice == null || !visibleKind(notice.kind()) || !seen.add(notice.eventId())) return false;
        // The oldest id is evicted past 2048, so a very old event could be admitted again.
        if (seen.size() > 2048) seen.removeFirst();
        return true;
    }

    /** Only received, completed and victory notices are shown. */
    public static boolean visibleKind(GameNotice.Kind kind) {
        return kind == GameNotice.Kind.RECEIVED
                || kind == GameNotice.Kind.COMPLETED
                || kind == GameNotice.Kind.VICTORY;
    }

    public void clear() { seen.clear(); }
}
