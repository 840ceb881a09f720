/*
 * Immutable client notice whose title and detail are normalized for the wire, with display time
 * chosen by kind.
 */
package com.elneren.megacore.notification;

import com.elneren.megacore.quest.QuestMarkerText;

/** Notice value sent to clients; title and detail are normalized for the wire. */
public record GameNotice(String eventId, Kind kind, String subject, String title, String detail,
                         String icon, String portrait, boolean firstVictory) {
    public enum Kind { INFO, AVAILABLE, RECEIVED, READY, COMPLETED, UPDATED, VICTORY }
    public GameNotice { title = QuestMarkerText.normalizeForWire(title); detail = QuestMarkerText.normalizeForWire(detail); }
    public boolean victory() { return kind == Kind.VICTORY; }
    /**
     * Victories show 5000 ms the first time and 3000 ms after; other notices show 4500 ms, or 6500
     * ms when detail is non-blank.
     */
    public long durationMillis() { if (victory()) return firstVictory ? 5000 : 3000; return detail.isBlank() ? 4500 : 6500; }
}
