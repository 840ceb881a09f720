/*
 * Each dialogue action control is an enum constant that holds its translation keys, visual style
 * and click behavior. It builds its own 20px-high Button, which reports the constant to a
 * dispatcher. fromQuestAction maps a quest action to the matching submit control, and
 * confirmationLayout splits a footer row between a primary button and a decline button within each
 * style's minimum width.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.text.SafeTranslation;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * The complete client contract for every dialogue action control.
 *
 * <p>A control carries its one translation source, visual hierarchy, behavior,
 * and minimum width. Screens construct a control's widget here instead of
 * selecting independent labels, button variants, or measurements.</p>
 */
public enum NpcDialogueActionControl {
    /**
     * Only the four submit controls have a card label key; DECLINE and CLOSE leave it empty, so
     * cardLabelKey() throws for them.
     */
    ACCEPT("screen.megacore.dialogue.control.accept", "screen.megacore.dialogue.action_new",
            Style.PRIMARY, Behavior.SUBMIT_SELECTED),
    TURN_IN("screen.megacore.dialogue.control.turn_in", "screen.megacore.dialogue.action_turn_in",
            Style.PRIMARY, Behavior.SUBMIT_SELECTED),
    CONTINUE("screen.megacore.dialogue.control.continue", "screen.megacore.dialogue.action_continue",
            Style.PRIMARY, Behavior.SUBMIT_SELECTED),
    PROGRESS("screen.megacore.dialogue.control.confirm", "screen.megacore.dialogue.action_confirm",
            Style.PRIMARY, Behavior.SUBMIT_SELECTED),
    DECLINE("screen.megacore.dialogue.not_now", "", Style.SECONDARY, Behavior.RETURN_TO_DIALOGUE),
    CLOSE("screen.megacore.dialogue.close", "", Style.SECONDARY, Behavior.CLOSE_DIALOGUE);

    /**
     * Horizontal space between the two confirmation buttons, in pixels.
     */
    public static final int GAP = 6;
    /**
     * Added to the decline label's text width when sizing its button.
     */
    public static final int HORIZONTAL_PADDING = 24;
    private final String labelKey;
    private final String cardLabelKey;
    private final Style style;
    private final Behavior behavior;

    NpcDialogueActionControl(String labelKey, String cardLabelKey, Style style, Behavior behavior) {
        this.labelKey = labelKey;
        this.cardLabelKey = cardLabelKey;
        this.style = style;
        this.behavior = behavior;
    }

    public String labelKey() {
        return labelKey;
    }

    /**
     * A blank key means the control has no quest-card label, so asking for one throws instead of
     * returning an empty key.
     */
    public String cardLabelKey() {
        if (cardLabelKey.isBlank()) {
            throw new IllegalStateException(this + " has no quest-card label");
        }
        return cardLabelKey;
    }

    public Style style() {
        return style;
    }

    public Behavior behavior() {
        return behavior;
    }

    public Component label() {
        return SafeTranslation.component(labelKey);
    }

    /**
     * Measures the translated label, so callers can pass it to confirmationLayout as
     * declineLabelWidth.
     */
    public int labelWidth(Font font) {
        return font.width(label());
    }

    /**
     * Rejects bounds narrower than the style's minimum. The button is always 20px high, and a
     * click passes this constant to dispatcher.
     */
    public Button createButton(Bounds bounds, Consumer<NpcDialogueActionControl> dispatcher) {
        if (bounds.width() < style.minimumWidth()) {
            throw new IllegalArgumentException(this + " requires at least " + style.minimumWidth()
                    + "px, got " + bounds.width());
        }
        return Button.builder(label(), ignored -> dispatcher.accept(this))
                .bounds(bounds.x(), bounds.y(), bounds.width(), 20)
                .build();
    }

    /**
     * Null and NONE both throw because only concrete quest actions have a control; each other
     * action maps to the constant of the same name.
     */
    public static NpcDialogueActionControl fromQuestAction(NpcDialogue.QuestAction action) {
        if (action == null) {
            throw new IllegalArgumentException("A quest control requires an explicit quest action");
        }
        return switch (action) {
            case NONE -> throw new IllegalArgumentException("A quest control requires an explicit quest action");
            case ACCEPT -> ACCEPT;
            case TURN_IN -> TURN_IN;
            case CONTINUE -> CONTINUE;
            case PROGRESS -> PROGRESS;
        };
    }

    /**
     * Splits the confirmation footer into a primary control and a decline
     * control sized to its label, keeping both at their minimum widths.
     */
    public static ConfirmationLayout confirmationLayout(
            int left, int top, int availableWidth, int declineLabelWidth) {
        // Example: 100 + 6 + 76 = 182px is the narrowest row that fits both minimum widths.
        int minimumWidth = Style.PRIMARY.minimumWidth() + GAP + Style.SECONDARY.minimumWidth();
        if (availableWidth < minimumWidth) {
            throw new IllegalArgumentException("Quest confirmation requires at least "
                    + minimumWidth + "px, got " + availableWidth);
        }
        // The check above keeps the lower bound at or below the upper one, as Math.clamp requires.
        // Example: with 300px available, a 40px label gives 64, which is raised to 76, so primary
        // gets 218. A 250px label gives 274, which is capped at 194, so primary gets 100.
        int declineWidth = Math.clamp(
                declineLabelWidth + HORIZONTAL_PADDING,
                Style.SECONDARY.minimumWidth(),
                availableWidth - GAP - Style.PRIMARY.minimumWidth());
        int primaryWidth = availableWidth - GAP - declineWidth;
        // Primary starts at left and decline follows after the gap, so both widths plus GAP fill
        // availableWidth exactly.
        return new ConfirmationLayout(
                new Bounds(left, top, primaryWidth),
                new Bounds(left + primaryWidth + GAP, top, declineWidth));
    }

    /**
     * Minimum widths in pixels, enforced by createButton and confirmationLayout.
     */
    public enum Style {
        PRIMARY(100),
        SECONDARY(76);

        private final int minimumWidth;

        Style(int minimumWidth) {
            this.minimumWidth = minimumWidth;
        }

        public int minimumWidth() {
            return minimumWidth;
        }
    }

    public enum Behavior {
        SUBMIT_SELECTED,
        RETURN_TO_DIALOGUE,
        CLOSE_DIALOGUE
    }

    /**
     * No height field, because createButton always uses 20px.
     */
    public record Bounds(int x, int y, int width) {
    }

    public record ConfirmationLayout(Bounds primary, Bounds decline) {
    }
}
