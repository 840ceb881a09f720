package com.elneren.megacore.client;

/**
 * Single client contract for how a conversation detects its available space,
 * where footer actions live, and how content fits above the footer.
 */
final class NpcDialogueLayoutPolicy {
    /** Bottom-anchored frame shared by the dialogue and offer modes. */
    static final OwnedScreenFrame.Spec FRAME =
            OwnedScreenFrame.Spec.bottom(410, 340, 220, 96, 36);

    static final int CONTENT_FOOTER_GAP = 7;
    static final int DIALOGUE_FOOTER_HEIGHT = 23;
    static final int OFFER_FOOTER_HEIGHT = 30;
    static final int OFFER_BUTTON_INSET = 5;

    private NpcDialogueLayoutPolicy() {
    }

    /** Hint text for the numeric shortcut keys; the tenth entry maps to key 0. */
    static String shortcutRange(int count) {
        // 0 or 1 entries give an empty hint. 5 gives "1–5". 10 or more give "1–0".
        return count <= 1 ? "" : "1\u2013" + (count >= 10 ? "0" : String.valueOf(count));
    }

    static boolean numericShortcutVisible(int count, int number) {
        // Only the first ten entries get a key, and only when there is more than one entry.
        return count > 1 && number >= 1 && number <= 10;
    }

    static Mode mode(boolean offerMode) {
        return offerMode ? Mode.OFFER : Mode.DIALOGUE;
    }

    enum Mode {
        DIALOGUE(DIALOGUE_FOOTER_HEIGHT),
        OFFER(OFFER_FOOTER_HEIGHT);

        private final int footerHeight;

        Mode(int footerHeight) {
            this.footerHeight = footerHeight;
        }

        int footerHeight() {
            return footerHeight;
        }
    }

    static OwnedScreenFrame.ContentFit contentFit(int contentHeight, Mode mode) {
        return OwnedScreenFrame.ContentFit.content(
                Math.max(1, contentHeight), mode.footerHeight() + CONTENT_FOOTER_GAP);
    }

    static Viewport viewport(OwnedScreenFrame.Layout layout, Mode mode) {
        int top = layout.content().top();
        int footerTop = layout.panel().bottom() - mode.footerHeight();
        // The bottom stops a gap above the footer or at the content bottom, whichever is higher.
        // It never goes above top, so height() is never negative.
        int bottom = Math.max(top, Math.min(layout.content().bottom(), footerTop - CONTENT_FOOTER_GAP));
        return new Viewport(top, bottom, footerTop);
    }

    static int offerButtonTop(OwnedScreenFrame.Layout layout) {
        // Offer buttons sit 5 px below the offer footer's top edge.
        return viewport(layout, Mode.OFFER).footerTop() + OFFER_BUTTON_INSET;
    }

    record Viewport(int top, int bottom, int footerTop) {
        int height() {
            return Math.max(0, bottom - top);
        }
    }
}
