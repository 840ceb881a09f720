/*
 * Draws the client's tracked quest as a card on the right side of the GUI and reports what
 * happened as a RenderResult. render runs the cheap checks first, and renderTrackedQuest then
 * works in two passes. It asks HudSafeLayout for a panel with an unbounded height to learn how
 * much room there is, wraps every text block, and lets QuestCardLayout decide how many lines fit.
 * It then requests a panel sized to that layout and draws the title row, the objective lines and
 * one block per objective row, all inside a scissor. The helpers below fit text to a pixel width,
 * ending it with an ellipsis when it is cut.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.QuestSyncPayload;
import com.elneren.megacore.quest.QuestMarkerText;
import com.elneren.megacore.text.SafeTranslation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Renders the client-tracked quest as a textual HUD card anchored to the right edge of the screen,
 * below the minimap footprint.
 */
public final class QuestHudOverlay {
    private static final int PANEL_WIDTH = 220;
    private static final int PANEL_MIN_WIDTH = 120;
    private static final int SIMPLE_PANEL_HEIGHT = 38;
    private static final int PANEL_GAP_BELOW_MAP = 8;
    private static final int CONTENT_PADDING_LEFT = 10;
    private static final int CONTENT_PADDING_RIGHT = 8;
    private static final int CONTENT_PADDING_TOP = 7;
    private static final int CONTENT_PADDING_BOTTOM = 7;
    private static final int ROW_GAP = 4;
    private static final int OBJECTIVE_ROW_GAP = 2;
    private static final int VALUE_GAP = 8;
    /**
     * The right-aligned value may take at most this percentage of the content width, so the label
     * always keeps the rest.
     */
    private static final int MAX_VALUE_WIDTH_PERCENT = 52;
    /**
     * Cap passed to HudSafeLayout.boundedSingleLine before any text is measured or wrapped.
     */
    private static final int MAX_HUD_TEXT_CODE_POINTS = 512;
    private static final String ELLIPSIS = "\u2026";

    private QuestHudOverlay() {
    }

    /**
     * Each check returns at the first failure, with its own reason: no player, GUI hidden, NPC
     * dialogue open, then no tracked quest.
     */
    public static RenderResult render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return RenderResult.skipped("no_player");
        }
        if (minecraft.options.hideGui) {
            return RenderResult.skipped("hidden_gui");
        }
        if (minecraft.screen instanceof NpcDialogueScreen) {
            return RenderResult.skipped("npc_dialogue");
        }

        QuestSyncPayload.Entry trackedQuest = ClientQuestState.trackedQuest().orElse(null);
        return trackedQuest == null
                ? RenderResult.skipped("no_tracked_quest")
                : renderTrackedQuest(graphics, minecraft, trackedQuest);
    }

    private static RenderResult renderTrackedQuest(
            GuiGraphics graphics,
            Minecraft minecraft,
            QuestSyncPayload.Entry trackedQuest
    ) {
        Font font = minecraft.font;
        // QuestHudObjectivePolicy picks the objective text from the HUD target label, the HUD
        // objective and the guidance objective for this quest; an empty string stands in when
        // guidance has none.
        String objective = QuestMarkerText.localizedString(QuestHudObjectivePolicy.resolve(
                trackedQuest.hudTargetLabel(),
                trackedQuest.hudObjective(),
                ClientQuestGuidanceState.objectiveForQuest(trackedQuest.id()).orElse("")
        ));
        String progress = objectiveProgressText(trackedQuest);
        // With no level loaded, an empty dimension string is passed instead.
        String distanceText = RoutePresentationAuthority.resolveDistance(
                trackedQuest.locatable(),
                minecraft.level == null ? "" : minecraft.level.dimension().location().toString(),
                minecraft.player.getX(),
                minecraft.player.getY(),
                minecraft.player.getZ(),
                ClientQuestState.visibleMarkerForQuest(trackedQuest.id()).orElse(null)
        ).localizedText();
        int preferredTop = JourneyMapPresentation.questHudPreferredTop(graphics.guiHeight(), PANEL_GAP_BELOW_MAP);
        // First pass: asking for Integer.MAX_VALUE as the height lets availablePanel.height()
        // report the room the card could use, which QuestCardLayout then fills.
        HudSafeLayout.Rect availablePanel = HudSafeLayout.rightAnchoredPanel(
                graphics.guiWidth(),
                graphics.guiHeight(),
                preferredTop,
                PANEL_WIDTH,
                Integer.MAX_VALUE,
                PANEL_MIN_WIDTH,
                SIMPLE_PANEL_HEIGHT
        );
        if (!availablePanel.visible()) {
            return RenderResult.skipped("no_panel_space");
        }
        // Content spans the panel minus 18 px of padding, so a 220 px panel gives a content width
        // of 202.
        int panelWidth = availablePanel.width();
        int contentLeft = CONTENT_PADDING_LEFT;
        int contentRight = panelWidth - CONTENT_PADDING_RIGHT;
        int contentWidth = contentRight - contentLeft;
        // The progress value is clipped to 52% of the content width first, and the objective wraps
        // in what is left. With a content width of 202 and a 20 px value, the objective wraps at
        // 202 - 20 - 8 = 174.
        String objectiveValue = fitSingleLine(font, progress, compactValueWidthLimit(contentWidth));
        int objectiveWidth = Math.max(1, contentWidth - (objectiveValue.isBlank() ? 0 : font.width(objectiveValue) + VALUE_GAP));

        List<FormattedCharSequence> objectiveLines = objective.isBlank()
                ? List.of()
                : wrappedLines(font, objective, objectiveWidth);

        // Each label wraps in the width left after its "current/target" text. The list index
        // matches objectiveRows, which the drawing loop relies on.
        ArrayList<List<FormattedCharSequence>> ingredientLines = new ArrayList<>();
        for (QuestSyncPayload.ObjectiveRow row : trackedQuest.objectiveRows()) {
            String value = row.current() + "/" + row.target();
            int rowValueWidth = Math.max(1, contentWidth - font.width(value) - VALUE_GAP);
            String label = SafeTranslation.string(row.labelTranslationKey());
            ingredientLines.add(wrappedLines(font, label, rowValueWidth));
        }

        // QuestCardLayout receives the line counts and the available height, and returns how many
        // lines of each block to keep plus the resulting card height.
        QuestCardLayout layout = QuestCardLayout.fit(
                font.lineHeight,
                availablePanel.height(),
                objectiveLines.size(),
                ingredientLines.stream().map(List::size).toList()
        );
        // When not even one line fits, nothing is drawn at all.
        if (layout.actionLines() == 0 && layout.ingredientLines().isEmpty()) {
            return RenderResult.skipped("no_content_space");
        }
        // Second pass: the panel is requested again, this time with only the height the layout
        // needs.
        HudSafeLayout.Rect panel = HudSafeLayout.rightAnchoredPanel(
                graphics.guiWidth(),
                graphics.guiHeight(),
                preferredTop,
                PANEL_WIDTH,
                layout.height(),
                PANEL_MIN_WIDTH,
                SIMPLE_PANEL_HEIGHT
        );
        // A translucent dark background is drawn, then a 3 px gold strip on its left edge.
        graphics.fill(panel.left(), panel.top(), panel.right(), panel.bottom(), 0xC0101010);
        graphics.fill(panel.left(), panel.top(), panel.left() + 3, panel.bottom(), 0xFFD6A84B);

        int textX = panel.left() + contentLeft;
        int valueRight = panel.right() - CONTENT_PADDING_RIGHT;
        // Clips all text to the content area. Every path after this point reaches disableScissor,
        // and an early return added in between would leave clipping active for the rest of the
        // frame.
        graphics.enableScissor(textX, panel.top() + 2, valueRight, panel.bottom() - 2);
        int currentY = panel.top() + CONTENT_PADDING_TOP;
        // The title is on the left with the distance right-aligned, both in the same colour; only
        // the title gets a shadow.
        drawCompactRow(graphics, font, QuestMarkerText.localizedString(trackedQuest.hudTitle()), distanceText,
                textX, valueRight, currentY, 0xFFF0D9A0, 0xFFF0D9A0, true);
        currentY += font.lineHeight + ROW_GAP;

        int objectiveStartY = currentY;
        int objectiveLineAdvance = font.lineHeight + OBJECTIVE_ROW_GAP;
        drawLines(graphics, font, objectiveLines, layout.actionLines(), textX, currentY, objectiveWidth,
                objectiveLineAdvance, 0xFFD8D8D8, false);
        // The progress value sits on the first objective line and is drawn only when objective
        // lines were kept.
        if (!objectiveValue.isBlank() && layout.actionLines() > 0) {
            int valueX = valueRight - font.width(objectiveValue);
            graphics.drawString(font, objectiveValue, valueX, objectiveStartY, 0xFFFFFFFF, false);
        }
        // The block advances only when objective lines were drawn, so a card with no objective
        // starts the rows directly under the title.
        if (layout.actionLines() > 0) {
            currentY += layout.actionLines() * objectiveLineAdvance + OBJECTIVE_ROW_GAP;
        }

        // The loop is bounded by the layout's list, not by objectiveRows, so rows the layout did
        // not keep are not drawn. A row counts as complete, and turns green, once current reaches
        // target.
        for (int rowIndex = 0; rowIndex < layout.ingredientLines().size(); rowIndex++) {
            QuestSyncPayload.ObjectiveRow row = trackedQuest.objectiveRows().get(rowIndex);
            boolean complete = row.current() >= row.target();
            String value = row.current() + "/" + row.target();
            int color = complete ? 0xFF70C785 : 0xFFD8D8D8;
            // This recomputes the same width used for wrapping, so the drawn lines and their
            // ellipsis match the split.
            int rowValueWidth = Math.max(1, contentWidth - font.width(value) - VALUE_GAP);
            drawLines(graphics, font, ingredientLines.get(rowIndex), layout.ingredientLines().get(rowIndex),
                    textX, currentY, rowValueWidth, objectiveLineAdvance, color, false);
            int valueX = valueRight - font.width(value);
            graphics.drawString(font, value, valueX, currentY, color, false);
            currentY += layout.ingredientLines().get(rowIndex) * objectiveLineAdvance + OBJECTIVE_ROW_GAP;
        }
        graphics.disableScissor();
        return RenderResult.rendered(panel);
    }

    /**
     * The value is fitted first, within the 52% limit; the label then gets the remaining width
     * minus VALUE_GAP, or the full width when the value is blank.
     */
    private static void drawCompactRow(GuiGraphics graphics, Font font, String label, String value,
                                       int left, int right, int y, int labelColor, int valueColor,
                                       boolean shadow) {
        String safeValue = HudSafeLayout.boundedSingleLine(value, MAX_HUD_TEXT_CODE_POINTS);
        int contentWidth = Math.max(1, right - left);
        String fittedValue = safeValue.isBlank() ? "" : fitSingleLine(font, safeValue,
                compactValueWidthLimit(contentWidth));
        int valueWidth = font.width(fittedValue);
        int labelWidth = Math.max(1, contentWidth - (fittedValue.isBlank() ? 0 : valueWidth + VALUE_GAP));
        String fittedLabel = fitSingleLine(font, label, labelWidth);
        graphics.drawString(font, fittedLabel, left, y, labelColor, shadow);
        if (!fittedValue.isBlank()) {
            graphics.drawString(font, fittedValue, right - valueWidth, y, valueColor, false);
        }
    }

    /**
     * Example: a content width of 202 gives 202 * 52 / 100 = 105. A zero or negative width becomes
     * 1, and 1 * 52 / 100 = 0 is raised back to 1.
     */
    static int compactValueWidthLimit(int contentWidth) {
        int safeWidth = Math.max(1, contentWidth);
        return Math.max(1, safeWidth * MAX_VALUE_WIDTH_PERCENT / 100);
    }

    /**
     * Blank text is replaced by a dash, so an unlabeled row still shows something in its slot.
     */
    private static List<FormattedCharSequence> wrappedLines(Font font, String text, int width) {
        String safeText = HudSafeLayout.boundedSingleLine(text, MAX_HUD_TEXT_CODE_POINTS);
        if (safeText.isBlank()) {
            safeText = "—";
        }
        Component literal = Component.literal(safeText);
        return font.split(literal, Math.max(1, width));
    }

    /**
     * Draws the first linesToDraw entries, so callers must keep that count no larger than
     * allLines.size(). When lines were dropped, the last drawn line is partly covered by a dark
     * fill at its right end and an ellipsis is drawn there. wrapWidth is used only to place that
     * ellipsis.
     */
    private static void drawLines(
            GuiGraphics graphics,
            Font font,
            List<FormattedCharSequence> allLines,
            int linesToDraw,
            int x,
            int y,
            int wrapWidth,
            int lineAdvance,
            int color,
            boolean shadow
    ) {
        for (int index = 0; index < linesToDraw; index++) {
            graphics.drawString(font, allLines.get(index), x, y + index * lineAdvance, color, shadow);
        }
        if (allLines.size() > linesToDraw && linesToDraw > 0) {
            int ellipsisWidth = font.width(ELLIPSIS);
            int ellipsisX = x + Math.max(0, wrapWidth - ellipsisWidth);
            int ellipsisY = y + (linesToDraw - 1) * lineAdvance;
            graphics.fill(ellipsisX - 1, ellipsisY - 1, x + wrapWidth, ellipsisY + font.lineHeight,
                    0xE0101010);
            graphics.drawString(font, ELLIPSIS, ellipsisX, ellipsisY, color, shadow);
        }
    }

    /**
     * Text that fits is returned whole. Otherwise it is cut to the width minus the ellipsis width
     * and the ellipsis is appended. If even the ellipsis is too wide, the text is cut to the width
     * with no ellipsis. A blank text or a width of zero or less gives "".
     */
    private static String fitSingleLine(Font font, String text, int width) {
        String safeText = HudSafeLayout.boundedSingleLine(text, MAX_HUD_TEXT_CODE_POINTS);
        if (width <= 0 || safeText.isBlank()) {
            return "";
        }
        if (font.width(safeText) <= width) {
            return safeText;
        }

        int ellipsisWidth = font.width(ELLIPSIS);
        if (ellipsisWidth > width) {
            return font.plainSubstrByWidth(safeText, width);
        }
        int available = width - ellipsisWidth;
        return font.plainSubstrByWidth(safeText, available) + ELLIPSIS;
    }

    /**
     * An empty string here makes the objective use the full content width and skips drawing the
     * progress value.
     */
    private static String objectiveProgressText(QuestSyncPayload.Entry quest) {
        return quest.hudProgressVisible() ? quest.current() + "/" + quest.target() : "";
    }

    /** Result of one overlay invocation. */
    public record RenderResult(
            boolean cardRendered,
            String reason,
            int left,
            int top,
            int width,
            int height
    ) {
        /**
         * Skipped results carry only the reason, with zeroed geometry.
         */
        private static RenderResult skipped(String reason) {
            return new RenderResult(false, reason, 0, 0, 0, 0);
        }

        /**
         * Rendered results copy the final panel rectangle, so callers see where the card was
         * actually placed.
         */
        private static RenderResult rendered(HudSafeLayout.Rect panel) {
            return new RenderResult(true, "rendered", panel.left(), panel.top(),
                    panel.width(), panel.height());
        }
    }
}
