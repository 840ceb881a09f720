/*
 * Decides whether a coin slot click still matches what the server sees.
 */
package com.elneren.megacore.currency;

public final class CurrencyClickPolicy {
    private CurrencyClickPolicy() {}
    /**
     * True only for button 0 or 1 when the menu id, state id and coin revision all equal the
     * current ones.
     */
    public static boolean isCurrent(
            int button,
            int clickedMenu,
            int currentMenu,
            int clickedState,
            int currentState,
            int clickedRevision,
            int currentRevision
    ) { return button >= 0 && button <= 1 && clickedMenu == currentMenu && clickedState == currentState && clickedRevision == currentRevision; }
}
