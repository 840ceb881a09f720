/*
 * Client screen for talking to an NPC. It lays out the dialogue payload received from the server
 * as a scrollable frame: an optional outcome box, body text, and one card per choice. It sends the
 * player's choice, or a close notice, back to the server. A second mode shows one quest option's
 * details and reward with accept and decline buttons; it is built as a new instance of this screen
 * holding that option. prepareContent computes positions in content coordinates, both when the
 * frame measures a candidate layout and when it builds widgets, and drawing and button placement
 * then shift them by the scroll offset. After a choice is sent the screen blocks input until a
 * 60-tick timeout clears it, and each tick it closes if the NPC is gone, dead or more than 8
 * blocks away.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.CloseNpcDialoguePayload;
import com.elneren.megacore.network.NpcDialogueChoicePayload;
import com.elneren.megacore.network.OpenNpcDialoguePayload;
import com.elneren.megacore.npc.NpcActionResult;
import com.elneren.megacore.quest.QuestMarkerText;
import com.elneren.megacore.text.SafeTranslation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Offer mode is on exactly when selectedOffer is non-null. Most positional fields are refreshed by
 * prepareContent and initFrameContents on every layout pass, so values from an earlier frame size
 * do not survive re-init.
 */
public final class NpcDialogueScreen extends SharpInWorldScreen {
    /**
     * Pixels moved per mouse-wheel notch, in either direction.
     */
    private static final int SCROLL_STEP = 34;
    private static final int RESULT_PADDING = 7;
    private static final int QUEST_OPTION_MIN_HEIGHT = 42;
    private static final int OPTION_TEXT_INSET = 9;
    /**
     * Ticks a sent choice may stay unanswered before pending is cleared and a timeout notice is
     * shown.
     */
    private static final int PENDING_TIMEOUT_TICKS = 60;
    private static final int FOCUS_COLOR = 0xFFF0D9A0;
    private static final int REWARD_ROW_GAP = 5;
    private static final int REWARD_ROW_HEIGHT = 30;
    private static final int REWARD_SLOT_SIZE = 22;

    private final OpenNpcDialoguePayload payload;
    private final OpenNpcDialoguePayload.Option selectedOffer;
    /**
     * Holds only the widgets actually added to the screen; measuring passes clear it and leave it
     * empty.
     */
    private final List<QuestOptionButton> optionButtons = new ArrayList<>();

    private List<FormattedCharSequence> outcomeLines = List.of();
    private ItemStack outcomeRewardStack = ItemStack.EMPTY;
    /**
     * How many leading entries of outcomeLines belong to the heading; the remaining entries are
     * the next-objective text, drawn below the reward row.
     */
    private int outcomeHeadingLineCount;
    /**
     * Offset of the outcome reward row from the outcome box top, or -1 when there is no reward;
     * the hover test relies on the -1.
     */
    private int outcomeRewardTopOffset = -1;
    private List<FormattedCharSequence> bodyLines = List.of();
    private List<OfferLine> offerLines = List.of();
    private ItemStack offerRewardStack = ItemStack.EMPTY;
    /**
     * Content-coordinate top of the offer reward row, or -1 when the offer has no valid reward.
     */
    private int offerRewardY = -1;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * contentTop and contentBottom bound the visible scroll viewport in screen coordinates;
     * contentHeight is the full laid-out height that may exceed it.
     */
    private int contentTop;
    private int contentBottom;
    private int contentHeight;
    private int outcomeY;
    private int outcomeHeight;
    private int bodyY;
    /**
     * Pixels of content scrolled off the top, kept within 0..maxScrollOffset() by every writer.
     */
    private int contentScrollOffset;
    private int footerCloseLeft;
    private int footerCloseRight;
    /**
     * True when more than one non-close option exists; number-key shortcuts and the footer
     * controls hint depend on it.
     */
    private boolean multipleInteractiveOptions;
    private String shortcutRangeText = "";
    /**
     * Set while a submitted choice awaits the server; option buttons and offer buttons are
     * deactivated during it.
     */
    private boolean pending;
    private int pendingTicks;
    /**
     * Ensures the close packet is sent at most once, and suppresses it when the server itself
     * closed the dialogue.
     */
    private boolean closeSent;
    private Button acceptOfferButton;
    private Button notNowButton;

    public NpcDialogueScreen(OpenNpcDialoguePayload payload) {
        this(payload, null);
    }

    /**
     * A non-null selectedOffer puts this instance in offer mode for that option.
     */
    private NpcDialogueScreen(OpenNpcDialoguePayload payload,
                              OpenNpcDialoguePayload.Option selectedOffer) {
        super(SafeTranslation.component(payload.nameKey()));
        this.payload = payload;
        this.selectedOffer = selectedOffer;
    }

    @Override
    protected OwnedScreenFrame.Spec frameSpec() { return NpcDialogueLayoutPolicy.FRAME; }

    @Override
    protected OwnedScreenFrame.ContentFit measureFrameContent(OwnedScreenFrame.Layout candidate) {
        return NpcDialogueLayoutPolicy.contentFit(
                prepareContent(candidate, false), dialogueMode());
    }

    @Override
    protected int frameAccent() { return 0xFF000000 | payload.accentColor(); }

    @Override
    protected void initFrameContents() {
        OwnedScreenFrame.Layout layout = frame();
        panelX = layout.panel().left();
        panelY = layout.panel().top();
        panelWidth = layout.panel().width();
        panelHeight = layout.panel().height();
        contentHeight = prepareContent(layout, true);
        NpcDialogueLayoutPolicy.Viewport viewport =
                NpcDialogueLayoutPolicy.viewport(layout, dialogueMode());
        contentTop = viewport.top();
        contentBottom = viewport.bottom();
        footerCloseRight = panelX + panelWidth - layout.padding();
        // The close hit box is the label width plus 12 pixels, matching the 6-pixel inset used
        // when the label is drawn.
        footerCloseLeft = footerCloseRight - NpcDialogueActionControl.CLOSE.labelWidth(font) - 12;
        contentScrollOffset = Math.clamp(contentScrollOffset, 0, maxScrollOffset());
        layoutOptionButtons();
        if (offerMode()) {
            createOfferButtons();
        } else if (!pending && !optionButtons.isEmpty()) {
            setFocused(optionButtons.getFirst());
        }
    }

    /**
     * Walks a cursor down the content, recording each block's content-coordinate top and adding
     * layout.gap() after it, and returns the total height. In offer mode only the offer lines and
     * reward are laid out. Otherwise it lays out the outcome box, then the body, then one card per
     * non-close option. It also resets the other mode's fields so stale lines are never drawn.
     * With createWidgets false the cards are built only to measure their height.
     */
    private int prepareContent(OwnedScreenFrame.Layout layout, boolean createWidgets) {
        optionButtons.clear();
        // Width never drops below 20, so wrapping still works on a very narrow frame.
        int textWidth = Math.max(20, layout.content().width());
        int lineAdvance = font.lineHeight + 1;
        int cursor = 0;

        if (offerMode()) {
            outcomeLines = List.of();
            bodyLines = List.of();
            buildOfferLines(textWidth, layout.gap());
            cursor = offerContentHeight(lineAdvance);
        } else {
            offerLines = List.of();
            offerRewardStack = ItemStack.EMPTY;
            offerRewardY = -1;
            buildOutcomeLines(textWidth);
            if (!outcomeLines.isEmpty()) {
                outcomeY = cursor;
                int rewardExtraHeight = 0;
                outcomeRewardTopOffset = -1;
                if (!outcomeRewardStack.isEmpty()) {
                    // Example with 10-pixel line advance, one heading line and a reward: the row
                    // sits 7 + 10 + 5 = 22 pixels into the box. The extra gap below the row is
                    // added only when next-objective lines follow it, mirroring
                    // renderFrameContents.
                    outcomeRewardTopOffset = RESULT_PADDING
                            + outcomeHeadingLineCount * lineAdvance + REWARD_ROW_GAP;
                    rewardExtraHeight = REWARD_ROW_HEIGHT + REWARD_ROW_GAP;
                    if (outcomeHeadingLineCount < outcomeLines.size()) rewardExtraHeight += REWARD_ROW_GAP;
                }
                // Continuing the example with one next-objective line: 14 + 2 * 10 + (30 + 5 + 5)
                // = 74 pixels tall.
                outcomeHeight = (RESULT_PADDING * 2) + outcomeLines.size() * lineAdvance + rewardExtraHeight;
                cursor += outcomeHeight + layout.gap();
            } else {
                outcomeY = 0;
                outcomeHeight = 0;
                outcomeRewardTopOffset = -1;
            }

            MutableComponent body = SafeTranslation.component(payload.bodyKey()).copy();
            // A non-blank addendum is joined to the body after a blank line, so both wrap as one
            // block.
            if (!payload.addendumKey().isBlank()) {
                body.append("\n\n").append(SafeTranslation.component(payload.addendumKey()));
            }
            bodyLines = font.split(body, textWidth);
            bodyY = cursor;
            // Reserves at least one line of height even when the body wraps to nothing.
            cursor += Math.max(font.lineHeight, bodyLines.size() * lineAdvance) + layout.gap();

            int interactiveOptionCount = (int) payload.options().stream()
                    .filter(option -> !isCloseOption(option))
                    .count();
            multipleInteractiveOptions = interactiveOptionCount > 1;
            shortcutRangeText = NpcDialogueLayoutPolicy.shortcutRange(interactiveOptionCount);
            // Shortcuts number only the buttons that are shown, so the first visible card is 1
            // even if a close option precedes it.
            int shortcut = 1;
            for (OpenNpcDialoguePayload.Option option : payload.options()) {
                if (isCloseOption(option)) continue;
                QuestOptionButton button = new QuestOptionButton(option, shortcut, textWidth,
                        NpcDialogueLayoutPolicy.numericShortcutVisible(interactiveOptionCount, shortcut),
                        layout.gap());
                button.contentY = cursor;
                if (createWidgets) {
                    addRenderableWidget(button);
                    optionButtons.add(button);
                }
                cursor += button.getHeight() + layout.gap();
                shortcut++;
            }
        }
        // Dialogue mode drops the trailing gap added after the last card; offer mode never adds
        // one. The result is at least 1.
        return Math.max(1, offerMode() ? cursor : cursor - layout.gap());
    }

    private boolean offerMode() { return selectedOffer != null; }

    private NpcDialogueLayoutPolicy.Mode dialogueMode() {
        return NpcDialogueLayoutPolicy.mode(offerMode());
    }

    /**
     * Builds the offer text as colored, wrapped lines: the category in the quest accent, then the
     * title with a shadow and a 2-pixel gap, then the optional description and objective each
     * after a layout gap. The reward stack is also resolved here, so it is refreshed on every
     * layout pass.
     */
    private void buildOfferLines(int textWidth, int layoutGap) {
        List<OfferLine> lines = new ArrayList<>();
        appendOfferLines(lines, SafeTranslation.component(categoryKey(selectedOffer.questCategory())),
                textWidth, 0xFF000000 | selectedOffer.questAccentColor(), false, 0);
        appendOfferLines(lines, QuestMarkerText.resolve(selectedOffer.questTitle()),
                textWidth, 0xFFF2E7C8, true, 2);
        if (!selectedOffer.questDescription().isBlank()) {
            appendOfferLines(lines, QuestMarkerText.resolve(selectedOffer.questDescription()),
                    textWidth, 0xFFE7E1D3, false, layoutGap);
        }
        if (selectedOffer.showsQuestObjective()) {
            Component objective = Component.translatable("screen.megacore.dialogue.offer_objective",
                    QuestMarkerText.resolve(selectedOffer.questObjectiveText()));
            appendOfferLines(lines, objective, textWidth, 0xFFD9C58F, false, layoutGap);
        }
        offerRewardStack = rewardStack(selectedOffer);
        offerLines = List.copyOf(lines);
    }

    /**
     * Only the first wrapped line of a block carries gapBefore, so the spacing separates blocks
     * rather than lines.
     */
    private void appendOfferLines(List<OfferLine> target, Component text,
                                   int width, int color, boolean shadow, int gapBefore) {
        List<FormattedCharSequence> wrapped = font.split(text, width);
        for (int index = 0; index < wrapped.size(); index++) {
            target.add(new OfferLine(wrapped.get(index), color, shadow,
                    index == 0 ? gapBefore : 0));
        }
    }

    /**
     * Sums each line's gap plus line advance, then appends the reward row after a 5-pixel gap when
     * there is text above it. Example: lines with gaps 0, 2 and 4 at 10-pixel advance give 36, so
     * the row starts at 41 and the height is 71.
     */
    private int offerContentHeight(int lineAdvance) {
        int height = 0;
        for (OfferLine line : offerLines) height += line.gapBefore() + lineAdvance;
        offerRewardY = -1;
        if (!offerRewardStack.isEmpty()) {
            offerRewardY = height + (height > 0 ? REWARD_ROW_GAP : 0);
            height = offerRewardY + REWARD_ROW_HEIGHT;
        }
        return Math.max(font.lineHeight, height);
    }

    /**
     * Places the quest-action and decline buttons with the shared confirmation layout, sized by
     * the decline label. Both buttons route through performControlAction.
     */
    private void createOfferButtons() {
        int available = frame().content().width();
        int x = frame().content().left();
        int y = NpcDialogueLayoutPolicy.offerButtonTop(frame());
        NpcDialogueActionControl.ConfirmationLayout layout =
                NpcDialogueActionControl.confirmationLayout(x, y, available,
                        NpcDialogueActionControl.DECLINE.labelWidth(font));
        NpcDialogueActionControl questControl =
                NpcDialogueActionControl.fromQuestAction(selectedOffer.questAction());
        acceptOfferButton = addRenderableWidget(questControl.createButton(
                layout.primary(), this::performControlAction));
        notNowButton = addRenderableWidget(NpcDialogueActionControl.DECLINE.createButton(
                layout.decline(), this::performControlAction));
        // Applies the current pending state to the new buttons, in case this screen is rebuilt
        // while a choice is pending.
        updateInteractiveState();
        if (!pending) setFocused(acceptOfferButton);
    }

    /**
     * A failed outcome shows its reason key as the heading, and a success shows an effect-specific
     * heading with the quest title. Heading lines come first in outcomeLines so rendering can
     * split them off by count. Wrapping is 14 pixels narrower, twice RESULT_PADDING, with a floor
     * of 60.
     */
    private void buildOutcomeLines(int textWidth) {
        OpenNpcDialoguePayload.Outcome outcome = payload.outcome();
        if (!outcome.visible()) {
            outcomeLines = List.of();
            outcomeRewardStack = ItemStack.EMPTY;
            outcomeHeadingLineCount = 0;
            return;
        }
        List<FormattedCharSequence> lines = new ArrayList<>();
        Component heading = outcome.status() == NpcActionResult.Status.FAILURE
                ? SafeTranslation.component(outcome.reasonKey())
                : SafeTranslation.component(outcomeHeadingKey(outcome.effect()),
                QuestMarkerText.resolve(outcome.questTitle()));
        lines.addAll(font.split(heading, Math.max(60, textWidth - 14)));
        outcomeHeadingLineCount = lines.size();
        outcomeRewardStack = rewardStack(outcome);
        if (!outcome.nextObjective().isBlank()) {
            lines.addAll(font.split(Component.translatable("screen.megacore.dialogue.next_objective",
                    QuestMarkerText.resolve(outcome.nextObjective())), Math.max(60, textWidth - 14)));
        }
        outcomeLines = List.copyOf(lines);
    }

    @Override
    protected void renderFrameContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Clips to the viewport so scrolled text and the outcome box never draw over the header or
        // footer.
        graphics.enableScissor(panelX + 4, contentTop, panelX + panelWidth - 4, contentBottom);
        int contentX = frame().content().left();
        int scrolledTop = contentTop - contentScrollOffset;
        int lineAdvance = font.lineHeight + 1;

        // Draws the tinted box and left stripe in red or green by status. Then it draws the
        // heading lines, the reward row and the next-objective lines, advancing lineY exactly as
        // prepareContent measured them.
        if (!outcomeLines.isEmpty()) {
            int resultTop = scrolledTop + outcomeY;
            boolean failure = payload.outcome().status() == NpcActionResult.Status.FAILURE;
            graphics.fill(contentX, resultTop, frame().content().right(), resultTop + outcomeHeight,
                    failure ? 0xD032181B : 0xD0182A1D);
            graphics.fill(contentX, resultTop, contentX + 3, resultTop + outcomeHeight,
                    failure ? 0xFFE05B63 : 0xFF63C174);
            int lineY = resultTop + RESULT_PADDING;
            for (int index = 0; index < outcomeHeadingLineCount; index++) {
                // Only the first heading line is brightened and shadowed; wrapped continuations
                // use the muted color.
                graphics.drawString(font, outcomeLines.get(index), contentX + RESULT_PADDING, lineY,
                        index == 0 ? (failure ? 0xFFFFC3C6 : 0xFFD8F0DC) : 0xFFC9D7CB,
                        index == 0);
                lineY += lineAdvance;
            }
            if (!outcomeRewardStack.isEmpty()) {
                lineY += REWARD_ROW_GAP;
                renderRewardRow(graphics, contentX + RESULT_PADDING, frame().content().right() - RESULT_PADDING,
                        lineY, outcomeRewardStack, Component.translatable(
                        "screen.megacore.dialogue.reward"), failure ? 0xFFE05B63 : 0xFF63C174);
                lineY += REWARD_ROW_HEIGHT;
                if (outcomeHeadingLineCount < outcomeLines.size()) lineY += REWARD_ROW_GAP;
            }
            for (int index = outcomeHeadingLineCount; index < outcomeLines.size(); index++) {
                graphics.drawString(font, outcomeLines.get(index), contentX + RESULT_PADDING, lineY,
                        0xFFC9D7CB, false);
                lineY += lineAdvance;
            }
        }

        int bodyLineY = scrolledTop + bodyY;
        for (FormattedCharSequence line : bodyLines) {
            graphics.drawString(font, line, contentX, bodyLineY, 0xFFE7E1D3, false);
            bodyLineY += lineAdvance;
        }

        // offerLines is empty outside offer mode, and bodyLines is empty inside it, so only one of
        // these two loops draws anything.
        int offerY = scrolledTop;
        for (OfferLine line : offerLines) {
            offerY += line.gapBefore();
            graphics.drawString(font, line.text(), contentX, offerY, line.color(), line.shadow());
            offerY += lineAdvance;
        }
        renderOfferReward(graphics, scrolledTop);
        graphics.disableScissor();
    }

    @Override
    protected void renderFrameOverlay(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderScrollbar(graphics);
        renderFooter(graphics, mouseX, mouseY);
    }

    @Override
    protected void beforeFrameWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!offerMode()) graphics.enableScissor(panelX + 4, contentTop, panelX + panelWidth - 4, contentBottom);
    }

    @Override
    protected void afterFrameWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!offerMode()) graphics.disableScissor();
        renderOutcomeRewardTooltip(graphics, mouseX, mouseY);
        if (offerMode()) renderOfferRewardTooltip(graphics, mouseX, mouseY);
    }

    private void renderOfferReward(GuiGraphics graphics, int scrolledTop) {
        // offerRewardY below zero means layout found no reward row, so nothing is drawn even if a
        // stack exists.
        if (offerRewardStack.isEmpty() || offerRewardY < 0) return;
        int left = frame().content().left();
        int right = frame().content().right();
        int top = scrolledTop + offerRewardY;
        int accent = 0xFF000000 | selectedOffer.questAccentColor();
        renderRewardRow(graphics, left, right, top, offerRewardStack,
                Component.translatable("screen.megacore.dialogue.offer_reward"), accent);
    }

    /**
     * Draws a dark row with an accent stripe, a beveled 22-pixel slot and the item inside it, then
     * the label and the item name. The bevel is a light top and left edge and a dark bottom and
     * right edge. The 3-pixel item offset centers a 16-pixel item icon in the slot.
     */
    private void renderRewardRow(GuiGraphics graphics, int left, int right, int top,
                                  ItemStack rewardStack, Component label, int accent) {
        graphics.fill(left, top, right, top + REWARD_ROW_HEIGHT, 0xD0181B20);
        graphics.fill(left, top, left + 3, top + REWARD_ROW_HEIGHT, accent);
        int slotLeft = rewardSlotLeft(left);
        int slotTop = rewardSlotTop(top);
        graphics.fill(slotLeft, slotTop, slotLeft + REWARD_SLOT_SIZE, slotTop + REWARD_SLOT_SIZE, 0xFF2A2D34);
        graphics.fill(slotLeft, slotTop, slotLeft + REWARD_SLOT_SIZE, slotTop + 1, 0xFF565B65);
        graphics.fill(slotLeft, slotTop, slotLeft + 1, slotTop + REWARD_SLOT_SIZE, 0xFF565B65);
        graphics.fill(slotLeft, slotTop + REWARD_SLOT_SIZE - 1,
                slotLeft + REWARD_SLOT_SIZE, slotTop + REWARD_SLOT_SIZE, 0xFF0C0E11);
        graphics.fill(slotLeft + REWARD_SLOT_SIZE - 1, slotTop,
                slotLeft + REWARD_SLOT_SIZE, slotTop + REWARD_SLOT_SIZE, 0xFF0C0E11);
        int itemLeft = slotLeft + 3;
        int itemTop = slotTop + 3;
        graphics.renderItem(rewardStack, itemLeft, itemTop);
        graphics.renderItemDecorations(font, rewardStack, itemLeft, itemTop);

        int textLeft = slotLeft + REWARD_SLOT_SIZE + 7;
        graphics.drawString(font, label, textLeft, top + 4, 0xFFBFD8C2, false);
        // The name is cut to fit with an ellipsis, leaving 6 pixels before the right edge and at
        // least 20 pixels of room.
        graphics.drawString(font, fitSingleLine(rewardStack.getHoverName(),
                        Math.max(20, right - textLeft - 6)), textLeft, top + 15,
                0xFFF2E7C8, true);
    }

    private void renderOfferRewardTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (offerRewardHovered(mouseX, mouseY))
            graphics.renderTooltip(font, offerRewardStack, mouseX, mouseY);
    }

    /**
     * Recomputes the slot position with the same helpers as rendering, at the current scroll
     * offset. It also requires the pointer inside the viewport, so a slot scrolled out of view
     * gives no tooltip.
     */
    private boolean offerRewardHovered(double mouseX, double mouseY) {
        if (offerRewardStack.isEmpty() || offerRewardY < 0 || !isInsideContent(mouseX, mouseY)) return false;
        int slotLeft = rewardSlotLeft(frame().content().left());
        int slotTop = rewardSlotTop(contentTop - contentScrollOffset + offerRewardY);
        return mouseX >= slotLeft && mouseX < slotLeft + REWARD_SLOT_SIZE
                && mouseY >= slotTop && mouseY < slotTop + REWARD_SLOT_SIZE;
    }

    private void renderOutcomeRewardTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!outcomeRewardStack.isEmpty() && outcomeRewardHovered(mouseX, mouseY))
            graphics.renderTooltip(font, outcomeRewardStack, mouseX, mouseY);
    }

    /**
     * Mirrors renderFrameContents: the row starts RESULT_PADDING inside the box and
     * outcomeRewardTopOffset below its scrolled top. Offer mode is excluded, although the outcome
     * stack is left untouched there.
     */
    private boolean outcomeRewardHovered(double mouseX, double mouseY) {
        if (offerMode() || outcomeRewardStack.isEmpty() || outcomeRewardTopOffset < 0
                || !isInsideContent(mouseX, mouseY)) return false;
        int resultTop = contentTop - contentScrollOffset + outcomeY;
        int slotLeft = rewardSlotLeft(frame().content().left() + RESULT_PADDING);
        int slotTop = rewardSlotTop(resultTop + outcomeRewardTopOffset);
        return mouseX >= slotLeft && mouseX < slotLeft + REWARD_SLOT_SIZE
                && mouseY >= slotTop && mouseY < slotTop + REWARD_SLOT_SIZE;
    }

    /**
     * Render and hover code share these two helpers; changing one offset here moves both the
     * drawing and the hit box.
     */
    private static int rewardSlotLeft(int rowLeft) { return rowLeft + 7; }

    private static int rewardSlotTop(int rowTop) { return rowTop + 4; }

    /**
     * Fills the footer strip, then shows either the pending notice or the shortcut hint, and
     * finally the close label, which brightens while the pointer is inside its hit box. Offer mode
     * stops after the fill.
     */
    private void renderFooter(GuiGraphics graphics, int mouseX, int mouseY) {
        int footerTop = NpcDialogueLayoutPolicy.viewport(frame(), dialogueMode()).footerTop();
        graphics.fill(panelX + 4, footerTop, panelX + panelWidth, panelY + panelHeight, 0xF013151A);
        if (offerMode()) return;
        if (pending) {
            graphics.drawString(font, Component.translatable("screen.megacore.dialogue.pending"),
                    frame().content().left(), footerTop + 9, 0xFFB7BBC4, false);
        } else if (multipleInteractiveOptions) {
            int controlsLeft = frame().content().left();
            int controlsWidth = Math.max(0, footerCloseLeft - controlsLeft - 8);
            Component controls = Component.translatable(
                    "screen.megacore.dialogue.controls_many", shortcutRangeText);
            // Falls back to the compact hint text when the full one would run into the close
            // control.
            if (font.width(controls) > controlsWidth) {
                controls = Component.translatable(
                        "screen.megacore.dialogue.controls_many_compact", shortcutRangeText);
            }
            graphics.drawString(font, controls, controlsLeft, footerTop + 9, 0xFF8F959F, false);
        }
        boolean closeHovered = mouseX >= footerCloseLeft && mouseX < footerCloseRight
                && mouseY >= footerTop + 3 && mouseY < panelY + panelHeight - 3;
        graphics.drawString(font, NpcDialogueActionControl.CLOSE.label(), footerCloseLeft + 6, footerTop + 9,
                closeHovered ? 0xFFFFFFFF : 0xFF9FA4AD, false);
    }

    private void renderScrollbar(GuiGraphics graphics) {
        OwnedScreenFrame.renderScrollbar(graphics,
            OwnedScreenFrame.Rect.fromEdges(frame().content().left(), contentTop,
                frame().content().right(), contentBottom),
            contentHeight, contentScrollOffset, frameAccent());
    }

    /**
     * Converts each card's contentY to a screen Y using the current scroll offset and applies the
     * current content width. A card is visible only while it overlaps the viewport, and active
     * only then and when no choice is pending. It must be called after any change to the scroll
     * offset, the viewport or pending.
     */
    private void layoutOptionButtons() {
        int buttonX = frame().content().left();
        int buttonWidth = Math.max(20, frame().content().width());
        for (QuestOptionButton button : optionButtons) {
            int buttonY = contentTop + button.contentY - contentScrollOffset;
            button.setX(buttonX);
            button.setY(buttonY);
            button.setWidth(buttonWidth);
            boolean intersects = buttonY + button.getHeight() > contentTop && buttonY < contentBottom;
            button.visible = intersects;
            button.active = intersects && !pending;
        }
    }

    /**
     * Options that need confirmation replace this screen with an offer-mode copy for that option;
     * all others are sent at once.
     */
    private void choose(QuestOptionButton button) {
        if (pending || !button.active) return;
        if (button.option.requiresQuestConfirmation()) {
            minecraft.setScreen(new NpcDialogueScreen(payload, button.option));
            return;
        }
        submitChoice(button.option);
    }

    /**
     * The pending guard stops double submission from repeated keys or clicks before the server
     * replies.
     */
    private void submitChoice(OpenNpcDialoguePayload.Option option) {
        if (pending) return;
        pending = true;
        pendingTicks = 0;
        updateInteractiveState();
        PacketDistributor.sendToServer(new NpcDialogueChoicePayload(
                payload.entityId(), payload.roleId(), option.id()));
    }

    private void returnToDialogue() {
        // Blocked while pending, so a choice in flight cannot be abandoned by returning.
        if (!pending && minecraft != null) minecraft.setScreen(new NpcDialogueScreen(payload));
    }

    private void performControlAction(NpcDialogueActionControl control) {
        switch (control.behavior()) {
            case SUBMIT_SELECTED -> submitChoice(selectedOffer);
            case RETURN_TO_DIALOGUE -> returnToDialogue();
            case CLOSE_DIALOGUE -> onClose();
        }
    }

    /**
     * Re-evaluates option card activity and the offer buttons against pending; the offer buttons
     * are null outside offer mode.
     */
    private void updateInteractiveState() {
        layoutOptionButtons();
        if (acceptOfferButton != null) acceptOfferButton.active = !pending;
        if (notNowButton != null) notNowButton.active = !pending;
    }

    @Override
    public void tick() {
        super.tick();
        // The timeout counts only while pending. It resets the counter, tells the player, and
        // re-enables input.
        if (pending && ++pendingTicks >= PENDING_TIMEOUT_TICKS) {
            pending = false;
            pendingTicks = 0;
            ClientQuestState.showNotice(Component.translatable(
                    "screen.megacore.dialogue.failure_timeout").getString());
            updateInteractiveState();
        }
        // Proximity checks need a live player and level; 64.0 is the squared distance, so the
        // limit is 8 blocks.
        if (minecraft == null || minecraft.player == null || minecraft.level == null) return;
        Entity npc = minecraft.level.getEntity(payload.entityId());
        if (npc == null || npc.isRemoved()) {
            closeWithReason("screen.megacore.dialogue.closed_missing", false);
        } else if (!npc.isAlive()) {
            closeWithReason("screen.megacore.dialogue.closed_dead", false);
        } else if (minecraft.player.distanceToSqr(npc) > 64.0) {
            closeWithReason("screen.megacore.dialogue.closed_distance", false);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (offerMode()) returnToDialogue();
            else onClose();
            return true;
        }
        if (offerMode()) return super.keyPressed(keyCode, scanCode, modifiers);
        if (!pending) {
            // Enter chooses the focused card, or the first card when none has focus, after
            // scrolling it into view.
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                QuestOptionButton button = focusedOptionButton();
                if (button == null && !optionButtons.isEmpty()) button = optionButtons.getFirst();
                if (button != null) {
                    scrollIntoView(button);
                    choose(button);
                    return true;
                }
            }
            if (multipleInteractiveOptions) {
                int shortcut = shortcutIndex(keyCode);
                // The key index is checked against the list size, so pressing 5 with three cards
                // falls through to the later handlers.
                if (shortcut >= 0 && shortcut < optionButtons.size()) {
                    QuestOptionButton button = optionButtons.get(shortcut);
                    scrollIntoView(button);
                    choose(button);
                    return true;
                }
            }
            if (keyCode == GLFW.GLFW_KEY_W || keyCode == GLFW.GLFW_KEY_UP) {
                moveFocus(-1);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_S || keyCode == GLFW.GLFW_KEY_DOWN) {
                moveFocus(1);
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private QuestOptionButton focusedOptionButton() {
        for (QuestOptionButton button : optionButtons) if (button.isFocused()) return button;
        return null;
    }

    private boolean anyOptionHovered() {
        for (QuestOptionButton button : optionButtons) if (button.isHovered()) return true;
        return false;
    }

    /**
     * Moves focus by one card with wrap-around; with no focus it starts from the first card when
     * moving down and the last when moving up. Example: three cards, focus on index 0, moving up
     * gives floorMod(-1, 3) = 2.
     */
    private void moveFocus(int direction) {
        if (optionButtons.isEmpty()) return;
        int current = -1;
        for (int index = 0; index < optionButtons.size(); index++) {
            if (optionButtons.get(index).isFocused()) {
                current = index;
                break;
            }
        }
        int next = current < 0 ? direction > 0 ? 0 : optionButtons.size() - 1
                : Math.floorMod(current + direction, optionButtons.size());
        QuestOptionButton button = optionButtons.get(next);
        setFocused(button);
        scrollIntoView(button);
    }

    /**
     * Scrolls the least amount that shows the whole card. Example: a 100-pixel viewport at offset
     * 0 and a card at 150 with height 42 gives offset 192 - 100 = 92. The clamp and relayout
     * follow either way.
     */
    private void scrollIntoView(QuestOptionButton button) {
        int top = button.contentY;
        int bottom = top + button.getHeight();
        int viewportHeight = contentBottom - contentTop;
        if (top < contentScrollOffset) contentScrollOffset = top;
        else if (bottom > contentScrollOffset + viewportHeight) contentScrollOffset = bottom - viewportHeight;
        contentScrollOffset = Math.clamp(contentScrollOffset, 0, maxScrollOffset());
        layoutOptionButtons();
    }

    /**
     * Maps keys 1 to 9 onto indices 0 to 8 and key 0 onto index 9, matching shortcutLabel's use of
     * "0" for the tenth card. Any other key returns -1.
     */
    private static int shortcutIndex(int keyCode) {
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) return keyCode - GLFW.GLFW_KEY_1;
        return keyCode == GLFW.GLFW_KEY_0 ? 9 : -1;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount,
                                 double verticalAmount) {
        // Falls back to the default handling when the pointer is outside the viewport or nothing
        // can scroll.
        if (verticalAmount == 0 || !isInsideContent(mouseX, mouseY) || maxScrollOffset() <= 0) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        // Each event moves one fixed step by sign, whatever its magnitude; positive amounts scroll
        // toward the top.
        int delta = (int) Math.signum(verticalAmount) * SCROLL_STEP;
        contentScrollOffset = Math.clamp(contentScrollOffset - delta, 0, maxScrollOffset());
        layoutOptionButtons();
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (offerMode()) {
            if (super.mouseClicked(mouseX, mouseY, button)) return true;
            return mouseX >= panelX && mouseX < panelX + panelWidth
                    && mouseY >= panelY && mouseY < panelY + panelHeight;
        }
        int footerTop = NpcDialogueLayoutPolicy.viewport(frame(), dialogueMode()).footerTop();
        if (button == 0 && mouseX >= footerCloseLeft && mouseX < footerCloseRight
                && mouseY >= footerTop + 3 && mouseY < panelY + panelHeight - 3) {
            performControlAction(NpcDialogueActionControl.CLOSE);
            return true;
        }
        if (mouseX >= panelX && mouseX < panelX + panelWidth
                && mouseY >= panelY && mouseY < panelY + panelHeight
                && !isInsideContent(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private int maxScrollOffset() {
        // Zero when the content fits; a negative viewport height is treated as zero.
        return Math.max(0, contentHeight - Math.max(0, contentBottom - contentTop));
    }

    private boolean isInsideContent(double mouseX, double mouseY) {
        // The 4-pixel side insets match the clip rectangle used for drawing.
        return mouseX >= panelX + 4 && mouseX < panelX + panelWidth - 4
                && mouseY >= contentTop && mouseY < contentBottom;
    }

    /**
     * Compares the given entity id with the NPC id this dialogue was opened for.
     */
    public boolean isTalkingTo(int entityId) {
        return payload.entityId() == entityId;
    }

    public void closeFromServer(String reasonKey) {
        closeWithReason(reasonKey, true);
    }

    private void closeWithReason(String reasonKey, boolean serverClosed) {
        // Does nothing unless this instance is the screen currently shown, so a replaced dialogue
        // cannot close its successor. A blank or null reason closes without a notice.
        if (minecraft == null || minecraft.screen != this) return;
        if (reasonKey != null && !reasonKey.isBlank()) {
            ClientQuestState.showNotice(SafeTranslation.string(reasonKey));
        }
        if (serverClosed) closeSent = true;
        onClose();
    }

    @Override
    public void onClose() {
        if (!closeSent && minecraft != null && minecraft.getConnection() != null) {
            closeSent = true;
            PacketDistributor.sendToServer(new CloseNpcDialoguePayload(
                    payload.entityId(), payload.roleId()));
        }
        super.onClose();
    }

    /**
     * A plain "leave" option that closes the dialogue and carries no quest gets no card or
     * shortcut number.
     */
    private static boolean isCloseOption(OpenNpcDialoguePayload.Option option) {
        return option.closeAfterChoice() && !option.hasQuestContext()
                && "leave".equals(option.id());
    }

    /**
     * An outcome with no effect falls back to the unknown-failure text.
     */
    private static String outcomeHeadingKey(NpcActionResult.Effect effect) {
        return switch (effect) {
            case ACCEPTED -> "screen.megacore.dialogue.outcome_accepted";
            case COMPLETED -> "screen.megacore.dialogue.outcome_completed";
            case UPDATED -> "screen.megacore.dialogue.outcome_updated";
            case NONE -> "screen.megacore.dialogue.failure_unknown";
        };
    }

    /**
     * Any category other than main, side or class is shown as the generic category.
     */
    private static String categoryKey(String category) {
        return switch (category) {
            case "main" -> "screen.megacore.dialogue.category_main";
            case "side" -> "screen.megacore.dialogue.category_side";
            case "class" -> "screen.megacore.dialogue.category_class";
            default -> "screen.megacore.dialogue.category_other";
        };
    }

    /**
     * Returns a plain string, so any styling in the component is lost. When the text is too wide,
     * it is trimmed so the text plus the ellipsis fits within maxWidth.
     */
    private String fitSingleLine(Component text, int maxWidth) {
        String value = text.getString();
        if (font.width(value) <= maxWidth) return value;
        String ellipsis = "…";
        int available = Math.max(0, maxWidth - font.width(ellipsis));
        return font.plainSubstrByWidth(value, available) + ellipsis;
    }

    /**
     * Unparsable or unregistered ids give an empty stack, which hides the reward row. The
     * outcome's count is raised to at least 1, unlike an option's count below.
     */
    private static ItemStack rewardStack(OpenNpcDialoguePayload.Outcome outcome) {
        ResourceLocation id = ResourceLocation.tryParse(outcome.rewardItemId());
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.get(id);
        return new ItemStack(item, Math.max(1, outcome.rewardCount()));
    }

    /**
     * An option reward with a count of zero or less is treated as no reward.
     */
    private static ItemStack rewardStack(OpenNpcDialoguePayload.Option option) {
        ResourceLocation id = ResourceLocation.tryParse(option.questRewardItemId());
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id) || option.questRewardCount() <= 0)
            return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.get(id);
        return new ItemStack(item, option.questRewardCount());
    }

    /**
     * gapBefore is extra space above this line, set only on the first line of each wrapped block.
     */
    private record OfferLine(FormattedCharSequence text, int color, boolean shadow, int gapBefore) {
    }

    /**
     * A choice card whose height is fixed in the constructor from its wrapped text; only its
     * position and width change later. Quest options show a category header, the title, details
     * and an optional action hint, while plain options show the spoken line and a chevron.
     */
    private final class QuestOptionButton extends AbstractButton {
        private final OpenNpcDialoguePayload.Option option;
        private final int shortcut;
        private final List<FormattedCharSequence> titleLines;
        private final List<FormattedCharSequence> spokenLines;
        private final List<FormattedCharSequence> detailLines;
        private final Component actionHint;
        private final int actionHintWidth;
        private final boolean showActionHint;
        private final boolean stackedActionHint;
        private final Component narration;
        /**
         * Top of the card in content coordinates, set by prepareContent and turned into a screen Y
         * by layoutOptionButtons.
         */
        private int contentY;

        /**
         * Builds the action hint first, because its width decides how much room the wrapped text
         * gets. A hint sits beside the text unless it is a non-numeric hint wider than half the
         * card; then it is stacked below the text. With no hint, 26 pixels are kept for the
         * chevron.
         */
        private QuestOptionButton(OpenNpcDialoguePayload.Option option, int shortcut, int width,
                                   boolean showNumericShortcut, int layoutGap) {
            super(0, 0, width, 24,
                    SafeTranslation.componentOrLiteral(option.narrativeKey()));
            this.option = option;
            this.shortcut = shortcut;
            String shortcutText = showNumericShortcut ? shortcutLabel() : "Enter";
            // Quest options show a hint when they have a visible number or can be chosen without
            // confirmation.
            showActionHint = option.hasQuestContext()
                    && (showNumericShortcut || !option.requiresQuestConfirmation());
            Component requestedActionHint = showActionHint
                    ? showNumericShortcut
                    ? Component.literal("[" + shortcutText + "]")
                    : Component.translatable("screen.megacore.dialogue.choice_hint",
                            shortcutText, SafeTranslation.componentOrLiteral(
                                    option.narrativeKey()))
                    : Component.empty();
            actionHint = Component.literal(fitSingleLine(requestedActionHint,
                    Math.max(50, width - 18)));
            actionHintWidth = font.width(actionHint);
            stackedActionHint = showActionHint && !showNumericShortcut
                    && actionHintWidth > width / 2;
            int innerWidth = showActionHint
                    ? stackedActionHint
                    ? Math.max(50, width - 18)
                    : Math.max(50, width - 18 - actionHintWidth - layoutGap - 8)
                    : Math.max(50, width - 26);
            Component displayTitle = QuestMarkerText.resolve(option.questTitle());
            titleLines = option.hasQuestContext()
                    ? font.split(displayTitle, innerWidth)
                    : List.of();
            spokenLines = option.hasQuestContext()
                    ? List.of()
                    : font.split(SafeTranslation.componentOrLiteral(option.narrativeKey()), innerWidth);
            List<FormattedCharSequence> details = new ArrayList<>();
            String consequenceKey = option.consequenceKey();
            if (!consequenceKey.isBlank()) {
                details.addAll(font.split(SafeTranslation.component(consequenceKey), innerWidth));
            }
            detailLines = List.copyOf(details);
            // The extra line for quest options is the category header drawn above the title.
            int textLines = (option.hasQuestContext() ? 1 : 0)
                    + titleLines.size() + spokenLines.size() + detailLines.size();
            int textHeight = OPTION_TEXT_INSET
                    + textLines * (font.lineHeight + 1);
            if (stackedActionHint) textHeight += font.lineHeight + REWARD_ROW_GAP;
            // Example: a quest option with a one-line title and no details needs 9 + 2 * 10 = 29
            // pixels, so the 42-pixel minimum applies.
            height = option.hasQuestContext()
                    ? Math.max(QUEST_OPTION_MIN_HEIGHT, textHeight)
                    : Math.max(24, textHeight);
            narration = option.hasQuestContext()
                    ? Component.translatable("screen.megacore.dialogue.option_narration",
                    SafeTranslation.component(categoryKey(option.questCategory())),
                    SafeTranslation.component(NpcDialogueActionControl
                            .fromQuestAction(option.questAction()).cardLabelKey()),
                    displayTitle, SafeTranslation.componentOrLiteral(option.narrativeKey()),
                    consequenceKey.isBlank() ? Component.empty()
                            : SafeTranslation.component(consequenceKey))
                    : SafeTranslation.componentOrLiteral(option.narrativeKey());
        }

        @Override
        public void onPress() {
            choose(this);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // A hovered card wins over the keyboard-focused one, so only one card looks
            // highlighted while the mouse is over the list.
            boolean highlighted = isHovered() || isFocused() && !anyOptionHovered();
            int right = getX() + getWidth();
            int bottom = getY() + getHeight();
            int accent = 0xFF000000 | option.questAccentColor();
            graphics.fill(getX(), getY(), right, bottom, highlighted ? 0xF02A2D34 : 0xEA181B20);
            graphics.fill(getX(), getY(), getX() + (highlighted ? 5 : 3), bottom, accent);
            if (highlighted) {
                graphics.fill(getX(), getY(), right, getY() + 1, FOCUS_COLOR);
                graphics.fill(getX(), bottom - 1, right, bottom, FOCUS_COLOR);
                graphics.fill(right - 1, getY(), right, bottom, FOCUS_COLOR);
            }
            int x = getX() + OPTION_TEXT_INSET;
            int y = getY() + 5;
            int advance = font.lineHeight + 1;
            if (option.hasQuestContext()) {
                Component header = SafeTranslation.component(categoryKey(option.questCategory()));
                graphics.drawString(font, header, x, y, accent, false);
                y += advance;
                for (FormattedCharSequence line : titleLines) {
                    graphics.drawString(font, line, x, y, 0xFFF2E7C8, true);
                    y += advance;
                }
            }
            for (FormattedCharSequence line : spokenLines) {
                graphics.drawString(font, line, x, y, highlighted ? 0xFFFFFFFF : 0xFFE3E5E9, false);
                y += advance;
            }
            for (FormattedCharSequence line : detailLines) {
                graphics.drawString(font, line, x, y, 0xFF9FA6B0, false);
                y += advance;
            }
            if (showActionHint) {
                // A stacked hint sits near the bottom with a horizontal rule above it; a side hint
                // is vertically centered with a vertical divider to its left.
                int actionX = right - OPTION_TEXT_INSET - actionHintWidth;
                int actionY = stackedActionHint
                        ? bottom - OPTION_TEXT_INSET - REWARD_ROW_GAP
                        : getY() + (getHeight() - font.lineHeight) / 2;
                if (stackedActionHint) {
                    graphics.fill(getX() + OPTION_TEXT_INSET, actionY - 4,
                            right - OPTION_TEXT_INSET, actionY - 3,
                            highlighted ? 0x908C7548 : 0x604B4E55);
                } else {
                    graphics.fill(actionX - 8, getY() + 7, actionX - 7, bottom - 7,
                            highlighted ? 0x908C7548 : 0x604B4E55);
                }
                graphics.drawString(font, actionHint, actionX, actionY,
                        highlighted ? 0xFFFFFFFF : 0xFFB7BBC4, false);
            } else {
                // Options without an action hint show a chevron at the right edge instead.
                graphics.drawString(font, "›", right - 11, getY() + getHeight() / 2 - 4,
                        highlighted ? FOCUS_COLOR : 0xFF777C85, false);
            }
        }

        private String shortcutLabel() {
            // The tenth card is labeled 0, matching shortcutIndex.
            return shortcut == 10 ? "0" : Integer.toString(shortcut);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            output.add(NarratedElementType.TITLE, narration);
        }
    }
}
