/*
 * Draws a client-side quest journal inside an owned frame. It switches between a card grid of
 * quest pages, which can nest through journal parents, and a split view with a quest list beside a
 * scrollable detail pane. Quest and page data are read from ClientQuestState on every call; the
 * only lookups this class caches are portrait texture checks. The detail pane's drawing code and
 * detailLayout work out the same vertical offsets on their own, and tooltip, JEI and click hit
 * tests rely on the two agreeing. Tracking is only requested from the server, and the button label
 * changes once ClientQuestState reports the new tracked flag.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.client.jei.JeiBridge;
import com.elneren.megacore.client.jei.JournalRecipeView;
import com.elneren.megacore.network.QuestSyncPayload;
import com.elneren.megacore.network.TrackQuestPayload;
import com.elneren.megacore.quest.QuestMarkerText;
import com.elneren.megacore.quest.api.QuestJournalIllustrations;
import com.elneren.megacore.text.SafeTranslation;
import com.elneren.megacore.util.ResourceIds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Quest journal: a grid of quest pages, then a list and detail view for the opened page. */
public final class QuestJournalScreen extends SharpInWorldScreen {
    private static final Component CLOSE_HINT = Component.translatable("screen.megacore.journal.close_hint");
    /**
     * Also bounds the back-link hit area. The quest-list click handler uses it to find where the
     * first row starts.
     */
    private static final int HEADER_HEIGHT = 30;
    private static final int SECTION_HEIGHT = 20;
    /**
     * A quest row's filled background is ROW_HEIGHT - 2 tall, which leaves a 2-pixel gap before
     * the next row. The list also scrolls by this amount per wheel notch.
     */
    private static final int ROW_HEIGHT = 38;
    /**
     * Half of this value (29) is the scroll step of the page grid.
     */
    private static final int PAGE_CARD_HEIGHT = 58;
    private static final int QUEST_PORTRAIT_SIZE = 96;
    /**
     * The portrait blit samples the whole 512×512 texture and draws it at QUEST_PORTRAIT_SIZE, so
     * the full image is shrunk to 96×96.
     */
    private static final int PORTRAIT_TEXTURE_SIZE = 512;

    /**
     * PAGES shows the card grid, either at the top level or under journalParentId. QUESTS shows
     * the list and detail view for selectedPageId.
     */
    private ViewMode viewMode = ViewMode.PAGES;
    /**
     * Stays null while the page grid is shown. selectedQuest and orderedQuests return nothing
     * until a page is opened.
     */
    private String selectedPageId;
    /**
     * An empty string means the top-level grid. A page id means the grid shows that page's
     * children and the header shows a back link.
     */
    private String journalParentId = "";
    private String selectedQuestId;
    /**
     * scrollOffset is for the quest list, pageScrollOffset for the card grid and
     * detailScrollOffset for the detail pane. Each is clamped to [0, content height - viewport
     * height] when scrolled.
     */
    private int scrollOffset;
    private int pageScrollOffset;
    private int detailScrollOffset;
    /**
     * Quest ids whose preparation panel is expanded. Clicking the panel header toggles membership,
     * and the state stays for the life of the screen when switching quests.
     */
    private final Set<String> expandedPreparation = new HashSet<>();
    private Button trackingButton;
    private final List<Button> extensionButtons = new ArrayList<>();
    /**
     * Maps a raw texture id to whether the resource exists. Optional.empty records a missing
     * texture so the resource manager is asked only once per id.
     */
    private final Map<String, Optional<ResourceLocation>> portraitTextures = new HashMap<>();

    public QuestJournalScreen() {
        super(SafeTranslation.component("screen.megacore.journal.title"));
        // Starts with the tracked quest, or else the first active quest in ClientQuestState order,
        // or null. selectedQuest still returns null until a page is opened, and openPage picks a
        // new quest for that page.
        selectedQuestId = ClientQuestState.trackedQuest()
                .map(QuestSyncPayload.Entry::id)
                .orElseGet(() -> ClientQuestState.quests().stream()
                        .filter(ClientQuestState::isActive)
                        .map(QuestSyncPayload.Entry::id)
                        .findFirst()
                        .orElse(null));
    }

    @Override
    protected OwnedScreenFrame.Spec frameSpec() {
        return OwnedScreenFrame.Spec.centered(640, 340, 240, 150, HEADER_HEIGHT);
    }

    @Override
    protected void initFrameContents() {
        // The list is cleared before the buttons are rebuilt because this can run again on the
        // same screen instance. headerControlsLeft reads the list to size the page title.
        extensionButtons.clear();
        // Extension buttons are laid out right to left. The first one ends one gap to the left of
        // the close hint.
        int extensionRight = panelRight() - frame().padding() - font.width(CLOSE_HINT) - frame().gap();
        for (QuestJournalExtensionRegistry.Entry extension : QuestJournalExtensionRegistry.entries()) {
            if (!extension.visible()) continue;
            // Each button takes its label width plus 16, kept within 48 to 118 and never wider
            // than the header space still free. For example, a 60-pixel label gives 76; a
            // 200-pixel label is capped at 118.
            int availableHeader = Math.max(20, extensionRight - panelLeft() - frame().padding());
            int buttonWidth = Math.min(availableHeader,
                    Math.max(48, Math.min(118, font.width(extension.label()) + 16)));
            // Clicking replaces this screen with the one the extension opens, which receives this
            // screen as an argument.
            Button extensionButton = Button.builder(extension.label(), button -> minecraft.setScreen(extension.open(this)))
                    .bounds(extensionRight - buttonWidth, panelTop() + 5, buttonWidth, 20).build();
            extensionButtons.add(addRenderableWidget(extensionButton));
            // Moves the right edge left past this button and one gap, so the next visible
            // extension sits to its left.
            extensionRight -= buttonWidth + frame().gap();
        }
        // The tracking button spans the detail column from its left padding to the panel's right
        // padding. It sits 29 pixels above the panel's bottom edge, below the detail viewport.
        int detailX = dividerX() + frame().padding();
        int availableWidth = Math.max(20, panelRight() - detailX - frame().padding());
        trackingButton = Button.builder(SafeTranslation.component("screen.megacore.journal.track"), button -> toggleTracking())
                .bounds(detailX, panelBottom() - 29, availableWidth, 20)
                .build();
        addRenderableWidget(trackingButton);
        // Sets the button's visibility, enabled state and label for the current mode before the
        // first frame.
        refreshSelectionAndButton();
    }

    @Override
    protected void renderFrameContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Runs every frame so the selection fallback and the button label follow quest state that
        // changes while the screen is open.
        refreshSelectionAndButton();
        if (viewMode == ViewMode.QUESTS) {
            // A 1-pixel vertical rule at dividerX separates the quest list from the details.
            graphics.fill(dividerX(), frame().content().top(), dividerX() + 1, frame().content().bottom(), 0xFF3B3D42);
            renderQuestList(graphics, mouseX, mouseY);
            renderQuestDetails(graphics);
        } else {
            renderPages(graphics, mouseX, mouseY);
        }
    }

    @Override
    protected void renderFrameHeader(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only the top-level page grid shows the screen title. Nested grids and the quest view
        // show a back link with the page name instead.
        if (viewMode != ViewMode.QUESTS && journalParentId.isEmpty()) {
            renderPageHeader(graphics);
        } else {
            renderQuestHeader(graphics, mouseX, mouseY);
        }
        // The close hint is right-aligned 10 pixels from the panel edge in every mode.
        graphics.drawString(font, CLOSE_HINT, panelRight() - 10 - font.width(CLOSE_HINT),
                panelTop() + 10, 0xFF8F9299, false);
    }

    @Override
    protected void afterFrameWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Called after widgets are drawn so the item tooltip appears above the buttons.
        renderJeiTooltip(graphics, mouseX, mouseY);
    }

    private void renderPageHeader(GuiGraphics graphics) {
        graphics.drawString(font, title, panelLeft() + 10, panelTop() + 10, 0xFFF0D9A0, true);
    }

    private void renderQuestHeader(GuiGraphics graphics, int mouseX, int mouseY) {
        String back = SafeTranslation.string("screen.megacore.journal.back");
        // The back link brightens while hovered, using the same bounds the click handler uses.
        int backColor = isInsideBackLink(mouseX, mouseY) ? 0xFFFFFFFF : 0xFFF0D9A0;
        graphics.drawString(font, back, panelLeft() + 10, panelTop() + 10, backColor, true);
        // In quest view the header names the opened page. In a nested grid it names the parent
        // page. A translated fallback is used when the page id is not found.
        String pageTitle = (viewMode == ViewMode.QUESTS
                ? selectedPage()
                : ClientQuestState.findPage(journalParentId))
                .map(page -> QuestMarkerText.localizedString(page.title()))
                .orElse(SafeTranslation.string("screen.megacore.journal.page"));
        int titleX = panelLeft() + 18 + font.width(back);
        // The page title is cut to fit between the back link and the leftmost header control,
        // which is an extension button or the close hint.
        int available = Math.max(20, headerControlsLeft() - titleX - frame().gap());
        graphics.drawString(font, font.plainSubstrByWidth(pageTitle, available), titleX,
                panelTop() + 10, 0xFFB8BBC2, false);
    }

    private void renderPages(GuiGraphics graphics, int mouseX, int mouseY) {
        int contentLeft = pageContentLeft();
        int contentRight = pageContentRight();
        int contentTop = pageContentTop();
        int contentBottom = pageContentBottom();
        List<QuestSyncPayload.Page> pages = orderedPages();
        // The scissor clips cards that are partly scrolled out of the content area.
        graphics.enableScissor(contentLeft, contentTop, contentRight, contentBottom);
        if (pages.isEmpty()) {
            graphics.drawCenteredString(font, SafeTranslation.string("screen.megacore.journal.no_branches"),
                    (contentLeft + contentRight) / 2, contentTop + 20, 0xFF8F9299);
        } else {
            int columns = pageColumns();
            int cardWidth = pageCardWidth(columns);
            for (int index = 0; index < pages.size(); index++) {
                QuestSyncPayload.Page page = pages.get(index);
                // Cards fill row by row. With two columns, index 3 lands in column 1 of row 1, one
                // card height plus one gap below the top, minus the scroll offset.
                int column = index % columns;
                int row = index / columns;
                int x = contentLeft + column * (cardWidth + frame().gap());
                int y = contentTop + row * (PAGE_CARD_HEIGHT + frame().gap()) - pageScrollOffset;
                // Cards wholly above or below the viewport are skipped, so only visible cards are
                // drawn.
                if (y + PAGE_CARD_HEIGHT <= contentTop || y >= contentBottom) {
                    continue;
                }
                // Hover also requires the mouse inside the viewport, so the clipped-off part of a
                // partly visible card does not highlight.
                boolean hovered = mouseX >= x && mouseX < x + cardWidth
                        && mouseY >= y && mouseY < y + PAGE_CARD_HEIGHT
                        && mouseY >= contentTop && mouseY < contentBottom;
                int background = hovered ? 0xFF292C32 : 0xFF1A1C21;
                graphics.fill(x, y, x + cardWidth, y + PAGE_CARD_HEIGHT, background);
                // A 4-pixel accent stripe on the left edge, then a dark 26-pixel square behind the
                // page icon.
                graphics.fill(x, y, x + 4, y + PAGE_CARD_HEIGHT, page.accentColor());
                graphics.fill(x + 10, y + 10, x + 36, y + 36, 0xFF111318);
                ItemStack icon = itemStack(page.icon(), 1);
                if (!icon.isEmpty()) {
                    graphics.renderItem(icon, x + 15, y + 15);
                }
                int textLeft = x + 44;
                // Text starts 44 pixels into the card and leaves 10 pixels on the right. The width
                // never drops below 20, even on very narrow cards.
                int textWidth = Math.max(20, cardWidth - 54);
                String pageTitle = font.plainSubstrByWidth(
                        QuestMarkerText.localizedString(page.title()), textWidth);
                graphics.drawString(font, pageTitle, textLeft, y + 8, 0xFFF1F1F1, true);
                String description = font.plainSubstrByWidth(
                        QuestMarkerText.localizedString(page.description()), textWidth);
                graphics.drawString(font, description, textLeft, y + 23, 0xFF9EA1A8, false);
                // The count includes quests on descendant pages through containsQuestPage. A page
                // with nothing active shows its summary in grey instead of its accent colour.
                int active = activeCount(page.id());
                String progress = QuestJournalPagePolicy.activeSummary(active);
                int progressColor = active == 0 ? 0xFF777A82 : page.accentColor();
                graphics.drawString(font, progress, textLeft, y + 40, progressColor, false);
                // Marks the card with ">" when the tracked quest's page is this page or lies under
                // it.
                boolean trackedHere = ClientQuestState.trackedQuest()
                        .map(entry -> QuestJournalPagePolicy.containsQuestPage(
                                page.id(), entry.pageId(), ClientQuestState.pages()))
                        .orElse(false);
                if (trackedHere) {
                    graphics.drawString(font, ">", x + cardWidth - 12, y + 8,
                            page.accentColor(), true);
                }
            }
        }
        graphics.disableScissor();
    }

    private void renderQuestList(GuiGraphics graphics, int mouseX, int mouseY) {
        int listLeft = frame().content().left();
        // The list ends one gap before the divider and is never narrower than zero.
        int listRight = Math.max(listLeft, dividerX() - frame().gap());
        int listTop = frame().content().top();
        int listBottom = frame().content().bottom();
        List<QuestListRow> rows = questListRows();
        graphics.enableScissor(listLeft, listTop, listRight, listBottom);
        if (rows.isEmpty()) {
            graphics.drawString(font, SafeTranslation.string("screen.megacore.journal.no_quests"),
                    listLeft + 5, listTop + 7, 0xFF8F9299, false);
            graphics.disableScissor();
            return;
        }

        // Rows are laid out from the top of the list minus the scroll offset. Section rows are
        // SECTION_HEIGHT tall and quest rows ROW_HEIGHT tall.
        int rowY = listTop - scrollOffset;
        for (QuestListRow row : rows) {
            int rowHeight = row.height();
            // Rows fully above the viewport only advance rowY. The first row starting at or below
            // the bottom stops the loop, since later rows are lower still.
            if (rowY + rowHeight <= listTop) {
                rowY += rowHeight;
                continue;
            }
            if (rowY >= listBottom) {
                break;
            }
            if (row.isSection()) {
                graphics.drawString(font, row.sectionTitle(), listLeft + 5, rowY + 6, row.accentColor(), false);
                // The section rule starts 6 pixels after the title text and is drawn only when at
                // least 5 pixels of list width remain.
                int lineLeft = listLeft + 11 + font.width(row.sectionTitle());
                if (lineLeft < listRight - 5) {
                    graphics.fill(lineLeft, rowY + 10, listRight - 5, rowY + 11, 0xFF3B3D42);
                }
                rowY += rowHeight;
                continue;
            }

            QuestSyncPayload.Entry entry = row.quest();
            boolean selected = entry.id().equals(selectedQuestId);
            boolean hovered = mouseX >= listLeft && mouseX < listRight
                    && mouseY >= rowY && mouseY < Math.min(rowY + ROW_HEIGHT - 2, listBottom);
            // Selection wins over hover for the row background.
            int background = selected ? 0xFF34302A : hovered ? 0xFF25282E : 0xFF1A1C21;
            // Completed quests use a fixed green accent; active ones use the opened page's accent.
            int accent = ClientQuestState.isCompleted(entry) ? 0xFF55B96A : selectedPageAccent();
            graphics.fill(listLeft, rowY, listRight, rowY + ROW_HEIGHT - 2, background);
            graphics.fill(listLeft, rowY, listLeft + 3, rowY + ROW_HEIGHT - 2, accent);
            int textWidth = Math.max(20, listRight - listLeft - 16);
            String titleText = font.plainSubstrByWidth(QuestMarkerText.localizedString(entry.title()), textWidth);
            graphics.drawString(font, titleText, listLeft + 8, rowY + 6, 0xFFF1F1F1, false);
            // Active quests show "current/target"; completed ones show a translated label.
            String statusText = ClientQuestState.isCompleted(entry)
                    ? SafeTranslation.string("screen.megacore.journal.completed")
                    : entry.current() + "/" + entry.target();
            graphics.drawString(font, statusText, listLeft + 8, rowY + 21, accent, false);
            if (entry.tracked()) {
                graphics.drawString(font, ">", listRight - 9, rowY + 6, 0xFFF0D9A0, true);
            }
            rowY += rowHeight;
        }
        graphics.disableScissor();
    }

    private void renderQuestDetails(GuiGraphics graphics) {
        QuestSyncPayload.Entry selected = selectedQuest();
        int left = detailLeft();
        int right = detailRight();
        // This first y uses the scroll offset as it stood before this frame's clamp.
        int y = detailTop() - detailScrollOffset;
        int textWidth = Math.max(40, right - left);
        if (selected == null) {
            graphics.drawString(font, SafeTranslation.string("screen.megacore.journal.no_available"),
                    left, detailTop(), 0xFF8F9299, false);
            return;
        }

        DetailLayout layout = detailLayout(selected);
        // Content can shrink, for example when a preparation panel collapses or quest data
        // changes. The offset is clamped every frame, and y is worked out again from the clamped
        // value.
        int maxOffset = Math.max(0, layout.contentHeight() - detailViewportHeight());
        detailScrollOffset = Math.min(detailScrollOffset, maxOffset);
        y = detailTop() - detailScrollOffset;
        graphics.enableScissor(left, detailTop(), detailRight(), detailBottom());
        // Title lines are 11 pixels apart. detailLayout counts the same split lines at 11 each.
        for (FormattedCharSequence line : font.split(QuestMarkerText.resolve(selected.title()), textWidth)) {
            graphics.drawString(font, line, left, y, 0xFFF0D9A0, true);
            y += 11;
        }
        String status = ClientQuestState.isCompleted(selected)
                ? SafeTranslation.string("screen.megacore.journal.complete")
                : SafeTranslation.string("screen.megacore.journal.active");
        int statusColor = ClientQuestState.isCompleted(selected) ? 0xFF64C979 : selectedPageAccent();
        graphics.drawString(font, status, left, y + 3, statusColor, false);
        // The status line plus spacing takes 22 pixels, the same amount detailLayout adds after
        // the title.
        y += 22;

        ResourceLocation portraitTexture = portraitTexture(selected.objectivePortrait());
        if (portraitTexture != null) {
            graphics.drawString(font, SafeTranslation.string("screen.megacore.journal.enemy"),
                    left, y, 0xFFE0E0E0, true);
            y += 13;
            // Centres the portrait in the text column. A 200-pixel column gives a left inset of
            // (200 - 96) / 2 = 52. Columns narrower than 96 start at the left edge.
            int portraitLeft = left + Math.max(0,
                    (textWidth - QUEST_PORTRAIT_SIZE) / 2);
            // The fill extends 2 pixels past the portrait on each side, forming a border in the
            // page accent.
            graphics.fill(portraitLeft - 2, y - 2,
                    portraitLeft + QUEST_PORTRAIT_SIZE + 2,
                    y + QUEST_PORTRAIT_SIZE + 2,
                    selectedPageAccent());
            graphics.blit(portraitTexture, portraitLeft, y,
                    QUEST_PORTRAIT_SIZE, QUEST_PORTRAIT_SIZE,
                    0.0F, 0.0F, PORTRAIT_TEXTURE_SIZE, PORTRAIT_TEXTURE_SIZE,
                    PORTRAIT_TEXTURE_SIZE, PORTRAIT_TEXTURE_SIZE);
            // Label 13 + portrait 96 + 10 spacing = 119, which is the QUEST_PORTRAIT_SIZE + 23
            // that detailLayout adds.
            y += QUEST_PORTRAIT_SIZE + 10;
        }
        if (!selected.description().isBlank()) {
            for (FormattedCharSequence line : font.split(
                    QuestMarkerText.resolve(selected.description()), textWidth)) {
                graphics.drawString(font, line, left, y, 0xFFB8BBC2, false);
                y += 10;
            }
            y += 8;
        }
        if (!selected.instructions().isBlank()) {
            graphics.drawString(font, SafeTranslation.string("screen.megacore.journal.instructions"),
                    left, y, 0xFFE0E0E0, true);
            y += 13;
            for (FormattedCharSequence line : font.split(
                    QuestMarkerText.resolve(selected.instructions()), textWidth)) {
                graphics.drawString(font, line, left, y, 0xFFB8BBC2, false);
                y += 10;
            }
            y += 8;
        }
        // renderIllustration returns the y below the illustration block, computed from the height
        // functions rather than from what it drew.
        y = renderIllustration(graphics, selected, y, textWidth);
        // The free-text HUD objective is shown only for quests that have at least one item-backed
        // objective row.
        if (hasItemObjectives(selected) && !selected.hudObjective().isBlank()) {
            int hudTextWidth = right - left;
            graphics.drawString(font, SafeTranslation.string("screen.megacore.journal.objective"), left, y, 0xFFE0E0E0, true);
            y += 13;
            for (FormattedCharSequence line : font.split(QuestMarkerText.resolve(selected.hudObjective()), hudTextWidth)) {
                graphics.drawString(font, line, left, y, 0xFFC8CAD0, false);
                y += 10;
            }
            y += 8;
        }

        // Quests without item rows get a single objective block: a 22-pixel icon square with the
        // wrapped objective text to its right.
        if (!hasItemObjectives(selected)) {
            graphics.drawString(font, SafeTranslation.string("screen.megacore.journal.objective"),
                    left, y, 0xFFE0E0E0, true);
            y += 13;
            int objectiveTop = y;
            graphics.fill(left, objectiveTop, left + 22, objectiveTop + 22, 0xFF1A1C21);
            ItemStack objectiveStack = itemStack(selected.objectiveIcon(), 1);
            if (!objectiveStack.isEmpty()) {
                graphics.renderItem(objectiveStack, left + 3, objectiveTop + 3);
            }
            int objectiveTextLeft = left + 28;
            int objectiveTextWidth = Math.max(20, right - objectiveTextLeft);
            for (FormattedCharSequence line : font.split(QuestMarkerText.resolve(selected.objective()), objectiveTextWidth)) {
                graphics.drawString(font, line, objectiveTextLeft, y + 7, 0xFFC8CAD0, false);
                y += 10;
            }
            // The block is at least 28 pixels tall. One text line moves y to top + 10, and top +
            // 17 loses to top + 28. Four lines reach top + 47.
            y = Math.max(y + 7, objectiveTop + 28);
        }

        // Without objective rows a single progress bar is shown. With rows, each row gets its own
        // "current/target" line instead.
        if (selected.objectiveRows().isEmpty()) {
            graphics.drawString(font, SafeTranslation.string("screen.megacore.journal.progress"), left, y + 3, 0xFFE0E0E0, true);
        String progressText = selected.current() + "/" + selected.target();
        graphics.drawString(font, progressText, right - font.width(progressText), y + 3, statusColor, false);
        y += 15;
        int progressWidth = Math.max(1, right - left);
        // The bar is 7 pixels tall. The filled part has a 1-pixel translucent white highlight
        // along its top.
        int progressFill = progressFillWidth(selected, progressWidth);
        graphics.fill(left, y, right, y + 7, 0xFF292C32);
        if (progressFill > 0) {
            graphics.fill(left, y, left + progressFill, y + 7, statusColor);
            graphics.fill(left, y, left + progressFill, y + 1, 0x66FFFFFF);
        }
        y += 22;
        } else {
            graphics.drawString(font, SafeTranslation.string("screen.megacore.journal.targets"), left, y + 3, 0xFFE0E0E0, true);
            y += 15;
            for (QuestSyncPayload.ObjectiveRow row : selected.objectiveRows()) {
                String value = row.current() + "/" + row.target();
                int valueWidth = font.width(value);
                // Labels wrap in the width left after the right-aligned value, and after the icon
                // column when the row has an item.
                List<FormattedCharSequence> lines = objectiveRowLines(row, right - left);
                // A row counts as complete once current reaches target. Complete rows turn the
                // value and label green.
                boolean complete = row.current() >= row.target();
                graphics.drawString(font, value, right - valueWidth, y, complete ? 0xFF70C785 : 0xFFFFFFFF, false);
                int top = y;
                ItemStack rowStack = itemStack(row.itemId(), 1);
                if (!rowStack.isEmpty()) {
                    graphics.fill(left, top, left + 22, top + 22, 0xFF292C32);
                    graphics.renderItem(rowStack, left + 3, top + 3);
                }
                int textLeft = rowStack.isEmpty() ? left : left + 28;
                for (FormattedCharSequence line : lines) {
                    graphics.drawString(font, line, textLeft, y, complete ? 0xFF70C785 : 0xFFC8CAD0, false);
                    y += 11;
                }
                // Moves to the next row by objectiveRowHeight rather than by the lines drawn, so
                // rows with icons keep the 22-pixel icon height that detailLayout's rowTops
                // expect.
                y = top + objectiveRowHeight(row, right - left);
            }
            y += 7;
        }

        // The reward block needs a positive count and a parseable item id. detailLayout checks the
        // same condition for contentHeight.
        if (hasReward(selected)) {
            graphics.drawString(font, SafeTranslation.string("screen.megacore.journal.reward"),
                    left, y, 0xFFE0E0E0, true);
            y += 13;
            graphics.fill(left, y, left + 22, y + 22, 0xFF1A1C21);
            ItemStack rewardStack = itemStack(selected.rewardItem(), selected.rewardCount());
            if (!rewardStack.isEmpty()) {
                graphics.renderItem(rewardStack, left + 3, y + 3);
            }
            graphics.drawString(font, rewardText(selected), left + 28, y + 7,
                    0xFFC8CAD0, false);
        }
        graphics.disableScissor();
        // The scrollbar is drawn only when the content is taller than the viewport.
        if (maxOffset > 0) {
            renderDetailScrollbar(graphics, maxOffset);
        }
    }

    private List<FormattedCharSequence> objectiveRowLines(QuestSyncPayload.ObjectiveRow row, int width) {
        // Returns the wrapped lines of a row's translated label. The label is passed through
        // HudSafeLayout.boundedSingleLine with a limit of 512, then wrapped to the width left
        // after the value text, 8 pixels of spacing and, for rows with an item, the 28-pixel icon
        // column.
        String value = row.current() + "/" + row.target();
        return font.split(Component.literal(HudSafeLayout.boundedSingleLine(
                SafeTranslation.string(row.labelTranslationKey()), 512)),
                Math.max(1, width - font.width(value) - 8
                        - (row.itemId().isBlank() ? 0 : 28)));
    }

    /**
     * True when any objective row names an item. This single flag decides between the
     * HUD-objective text and the single objective icon block, both in drawing and in detailLayout.
     */
    private boolean hasItemObjectives(QuestSyncPayload.Entry entry) {
        return entry.objectiveRows().stream().anyMatch(row -> !row.itemId().isBlank());
    }

    /**
     * Row height is the larger of the icon height (22 when the row has an item) and 11 per label
     * line, plus 4. An item row with one label line is max(22, 11) + 4 = 26.
     */
    private int objectiveRowHeight(QuestSyncPayload.ObjectiveRow row, int width) {
        return Math.max(row.itemId().isBlank() ? 0 : 22,
                objectiveRowLines(row, width).size() * 11) + 4;
    }

    /**
     * Zero when the quest has no recipe illustration or JEI returns no view for it. Otherwise: 17
     * for the title, the scaled view height rounded up, 11 per caption line and 8 of spacing.
     */
    private int recipeHeight(QuestSyncPayload.Entry entry, int width) {
        QuestJournalIllustrations.Recipe recipe =
                QuestJournalIllustrations.recipe(entry.id()).orElse(null);
        if (recipe == null) {
            return 0;
        }
        JournalRecipeView view = JeiBridge.recipeView(recipe.categoryId(), recipe.recipeId());
        return view == null ? 0 : 17 + (int) Math.ceil(view.height() * recipeScale(view, width))
                + font.split(SafeTranslation.component(recipe.captionKey()), width).size() * 11 + 8;
    }

    /**
     * 17 for the title, 28 per grid row, 11 per caption line and 8 of spacing, or 0 without a
     * diagram.
     */
    private int diagramHeight(QuestSyncPayload.Entry entry, int width) {
        return QuestJournalIllustrations.find(entry.id())
                .map(d -> 17 + d.rows() * 28
                        + font.split(SafeTranslation.component(d.captionKey()), width).size() * 11 + 8)
                .orElse(0);
    }

    /**
     * Help counts only when QuestJournalHelp reports its target available. Its title wraps 12
     * pixels narrower than the column for the 6-pixel inner padding, and gets 16 pixels of
     * padding: 5 above the text and a 5-pixel gap below the box.
     */
    private int helpHeight(QuestSyncPayload.Entry entry, int width) {
        return QuestJournalIllustrations.help(entry.id())
                .filter(h -> QuestJournalHelp.available(h.target()))
                .map(h -> font.split(SafeTranslation.component(h.titleKey()), width - 12).size() * 11 + 16)
                .orElse(0);
    }

    /**
     * Builds the stacks shown in an expanded preparation panel. Ids without "#" become item
     * stacks. Ids starting with "#" name an item tag, and the member whose registry key sorts
     * first as a string is shown. Unparseable tags, absent tags and empty stacks are dropped, so
     * the list can be shorter than the configured ids.
     */
    private List<ItemStack> preparationItems(QuestSyncPayload.Entry entry) {
        return QuestJournalIllustrations.preparation(entry.id()).stream()
                .map(id -> {
                    int count = QuestJournalIllustrations.preparationCount(entry.id(), id);
                    if (!id.startsWith("#")) {
                        return itemStack(id, count);
                    }
                    ResourceLocation tagId = ResourceIds.parseNonBlank(id.substring(1));
                    if (tagId == null) {
                        return ItemStack.EMPTY;
                    }
                    TagKey<Item> tag = TagKey.create(Registries.ITEM, tagId);
                    return BuiltInRegistries.ITEM.getTag(tag).map(set -> set.stream()
                            .sorted(Comparator.comparing(holder -> BuiltInRegistries.ITEM.getKey(holder.value()).toString()))
                            .map(holder -> new ItemStack(holder.value(), count))
                            .findFirst()
                            .orElse(ItemStack.EMPTY)).orElse(ItemStack.EMPTY);
                })
                .filter(stack -> !stack.isEmpty())
                .toList();
    }

    /**
     * Screen y of the preparation panel header: scrolled detail top, illustration start, then the
     * diagram, recipe and help blocks in drawing order. detailIconAt uses it to place the item
     * grid.
     */
    private int preparationHeader(QuestSyncPayload.Entry entry, int width) {
        return detailTop() - detailScrollOffset + detailLayout(entry).illustrationTop() + diagramHeight(entry, width)
                + recipeHeight(entry, width) + helpHeight(entry, width);
    }

    /**
     * Without preparation ids the panel takes no space. A collapsed panel takes 28 pixels: a
     * 20-pixel header and 8 of spacing.
     */
    private int preparationHeight(QuestSyncPayload.Entry entry, int width) {
        if (QuestJournalIllustrations.preparation(entry.id()).isEmpty()) {
            return 0;
        }
        if (!expandedPreparation.contains(entry.id())) {
            return 28;
        }
        // Items sit on a 26-pixel grid. At width 200 that is 7 columns, so 10 items need 2 rows.
        // With two help lines (22) the height is 39 + 22 + 52 = 113. The 39 is 25 above the help
        // text, 6 above the grid and 8 below it.
        int columns = Math.max(1, width / 26);
        int rows = (preparationItems(entry).size() + columns - 1) / columns;
        int text = font.split(SafeTranslation.component("screen.megacore.journal.preparation_help"), width).size() * 11;
        return 39 + text + rows * 26;
    }

    /**
     * The sum matches the order renderIllustration draws in: diagram, recipe, help, preparation.
     */
    private int illustrationHeight(QuestSyncPayload.Entry entry, int width) {
        return recipeHeight(entry, width) + diagramHeight(entry, width) + helpHeight(entry, width)
                + preparationHeight(entry, width);
    }

    /**
     * Draws the diagram, JEI recipe, help box and preparation panel in that order. Each block
     * advances y by its height function, so drawing stays in step with detailLayout and with the
     * click and hover tests.
     */
    private int renderIllustration(GuiGraphics graphics, QuestSyncPayload.Entry entry, int y, int width) {
        int start = y;
        QuestJournalIllustrations.Diagram diagram = QuestJournalIllustrations.find(entry.id()).orElse(null);
        if (diagram != null) {
            graphics.drawString(font, SafeTranslation.component(diagram.titleKey()),
                    detailLeft(), y, 0xFFE0E0E0, true);
            int top = y + 17;
            for (QuestJournalIllustrations.Cell cell : diagram.cells()) {
                int x = detailLeft() + cell.column() * 28;
                int cy = top + cell.row() * 28;
                ItemStack stack = itemStack(cell.itemId(), cell.count());
                // Only block items get a dark square behind their 26-pixel cell. Other items are
                // drawn on the pane background.
                if (stack.getItem() instanceof BlockItem) {
                    graphics.fill(x, cy, x + 26, cy + 26, 0xFF292C32);
                }
                graphics.renderItem(stack, x + 5, cy + 5);
                graphics.renderItemDecorations(font, stack, x + 5, cy + 5);
            }
            // The caption starts below the full number of diagram rows, whichever cells are
            // filled.
            int captionY = top + diagram.rows() * 28;
            for (FormattedCharSequence line : font.split(SafeTranslation.component(diagram.captionKey()), width)) {
                graphics.drawString(font, line, detailLeft(), captionY, 0xFFB8BBC2, false);
                captionY += 11;
            }
            y += diagramHeight(entry, width);
        }
        QuestJournalIllustrations.Recipe recipe =
                QuestJournalIllustrations.recipe(entry.id()).orElse(null);
        if (recipe != null) {
            JournalRecipeView view = JeiBridge.recipeView(recipe.categoryId(), recipe.recipeId());
            if (view != null) {
                float scale = recipeScale(view, width);
                graphics.drawString(font, SafeTranslation.component(recipe.titleKey()),
                        detailLeft(), y, 0xFFE0E0E0, true);
                // The recipe view draws in its own coordinates under a translate to the column
                // start and a scale that fits its width. The pose is popped so the caption after
                // it is not scaled.
                graphics.pose().pushPose();
                graphics.pose().translate(detailLeft(), y + 17, 0);
                graphics.pose().scale(scale, scale, 1);
                view.draw(graphics, -1000, -1000);
                graphics.pose().popPose();
                // The scaled height is rounded up, the same rounding recipeHeight and detailIconAt
                // use.
                int captionY = y + 17 + (int) Math.ceil(view.height() * scale);
                for (FormattedCharSequence line : font.split(SafeTranslation.component(recipe.captionKey()), width)) {
                    graphics.drawString(font, line, detailLeft(), captionY, 0xFFB8BBC2, false);
                    captionY += 11;
                }
                y += recipeHeight(entry, width);
            }
        }
        QuestJournalIllustrations.Help help = QuestJournalIllustrations.help(entry.id()).orElse(null);
        int helpHeight = helpHeight(entry, width);
        // The help box is filled 5 pixels shorter than its counted height, leaving a gap before
        // the next block. Its lines start 5 pixels down.
        if (help != null && helpHeight > 0) {
            graphics.fill(detailLeft(), y, detailLeft() + width, y + helpHeight - 5, 0xFF292C32);
            int lineY = y + 5;
            for (FormattedCharSequence line : font.split(SafeTranslation.component(help.titleKey()), width - 12)) {
                graphics.drawString(font, line, detailLeft() + 6, lineY, 0xFFFFD36A, true);
                lineY += 11;
            }
        }
        // Advances by helpHeight even when no help is drawn; it is 0 then.
        y += helpHeight;
        if (!QuestJournalIllustrations.preparation(entry.id()).isEmpty()) {
            graphics.fill(detailLeft(), y, detailLeft() + width, y + 20, 0xFF292C32);
            // The arrow shows whether the panel is expanded. The 20-pixel header strip is the
            // click target mouseClicked toggles.
            graphics.drawString(font, (expandedPreparation.contains(entry.id()) ? "▾ " : "▸ ")
                            + SafeTranslation.string("screen.megacore.journal.preparation"),
                    detailLeft() + 6, y + 6, 0xFFFFD36A, true);
            if (expandedPreparation.contains(entry.id())) {
                int py = y + 25;
                for (FormattedCharSequence line : font.split(
                        SafeTranslation.component("screen.megacore.journal.preparation_help"), width)) {
                    graphics.drawString(font, line, detailLeft(), py, 0xFFB8BBC2, false);
                    py += 11;
                }
                List<ItemStack> items = preparationItems(entry);
                int columns = Math.max(1, width / 26);
                for (int i = 0; i < items.size(); i++) {
                    int ix = detailLeft() + (i % columns) * 26 + 4;
                    int iy = py + 6 + (i / columns) * 26;
                    graphics.renderItem(items.get(i), ix, iy);
                    graphics.renderItemDecorations(font, items.get(i), ix, iy);
                }
            }
        }
        // Returns the start plus the computed block height rather than the y reached while
        // drawing.
        return start + illustrationHeight(entry, width);
    }

    private static float recipeScale(JournalRecipeView view, int width) {
        // Scales the recipe down to fit the column but never up. A 200-pixel-wide view in a
        // 150-pixel column gets 0.75; a 100-pixel view keeps 1.0. Both sides are floored at 1 to
        // avoid dividing by zero.
        return Math.min(1.0F, (float) Math.max(1, width) / Math.max(1, view.width()));
    }

    /**
     * Computes detail-pane offsets relative to the unscrolled top using the same spacing as
     * renderQuestDetails. It returns the objective icon top, the top of each objective row, the
     * illustration top, the reward icon top (-1 when absent) and the total content height used for
     * scroll limits.
     */
    private DetailLayout detailLayout(QuestSyncPayload.Entry entry) {
        int textWidth = Math.max(40, detailRight() - detailLeft());
        int y = font.split(QuestMarkerText.resolve(entry.title()), textWidth).size() * 11;
        y += 22;
        if (portraitTexture(entry.objectivePortrait()) != null) {
            y += QUEST_PORTRAIT_SIZE + 23;
        }
        if (!entry.description().isBlank()) {
            y += font.split(QuestMarkerText.resolve(entry.description()), textWidth).size() * 10 + 8;
        }
        if (!entry.instructions().isBlank()) {
            y += 13;
            y += font.split(QuestMarkerText.resolve(entry.instructions()), textWidth).size() * 10 + 8;
        }
        int illustrationTop = y;
        y += illustrationHeight(entry, textWidth);
        int objectiveIconTop = -1;
        if (hasItemObjectives(entry) && !entry.hudObjective().isBlank()) {
            y += 13 + font.split(QuestMarkerText.resolve(entry.hudObjective()), textWidth).size() * 10 + 8;
        }
        // The 13-pixel "objective" heading only exists for quests without item rows, matching the
        // single-icon block drawn in that case.
        if (!hasItemObjectives(entry)) y += 13;
        if (!hasItemObjectives(entry)) {
        objectiveIconTop = y;
        int objectiveTextWidth = Math.max(20, detailRight() - (detailLeft() + 28));
        int objectiveTextHeight = font.split(QuestMarkerText.resolve(entry.objective()), objectiveTextWidth).size() * 10;
        y = Math.max(y + objectiveTextHeight + 7, objectiveIconTop + 28);
        }
        ArrayList<Integer> rowTops = new ArrayList<>();
        if (entry.objectiveRows().isEmpty()) {
            // Without objective rows: 15 for the progress heading and 22 for the bar and its
            // spacing.
            y += 15 + 22;
        } else {
            y += 15;
            for (QuestSyncPayload.ObjectiveRow row : entry.objectiveRows()) {
                rowTops.add(y);
                y += objectiveRowHeight(row, textWidth);
            }
            y += 7;
        }
        int rewardIconTop = -1;
        // Without a reward, content ends after the objective section. With one, it ends 25 pixels
        // below the reward icon's top, past its 22-pixel square.
        int contentHeight = y;
        if (hasReward(entry)) {
            y += 13;
            rewardIconTop = y;
            contentHeight = rewardIconTop + 25;
        }
        return new DetailLayout(objectiveIconTop, List.copyOf(rowTops), illustrationTop, rewardIconTop, contentHeight);
    }

    private void renderDetailScrollbar(GuiGraphics graphics, int maxOffset) {
        int trackX = panelRight() - 8;
        int viewportHeight = detailViewportHeight();
        // The thumb is proportional to the visible share, at least 18 pixels. With a 200-pixel
        // viewport and maxOffset 300, it is 200·200/500 = 80 tall with 120 pixels of travel. An
        // offset of 150 puts it 60 pixels down.
        int thumbHeight = Math.max(18, viewportHeight * viewportHeight / (viewportHeight + maxOffset));
        int thumbTravel = Math.max(1, viewportHeight - thumbHeight);
        int thumbY = detailTop() + (int) Math.round((double) detailScrollOffset / maxOffset * thumbTravel);
        graphics.fill(trackX, detailTop(), trackX + 2, detailBottom(), 0xFF292C32);
        graphics.fill(trackX - 1, thumbY, trackX + 3, thumbY + thumbHeight, selectedPageAccent());
    }

    private void renderJeiTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        DetailIcon icon = detailIconAt(mouseX, mouseY);
        if (icon == null) {
            return;
        }
        // The item name is followed by a hint that depends on whether JEI is present.
        Component tooltip = JeiBridge.isAvailable()
                ? SafeTranslation.component("screen.megacore.journal.jei_hint")
                : SafeTranslation.component("screen.megacore.journal.jei_unavailable");
        graphics.renderComponentTooltip(font, List.of(icon.stack().getHoverName(), tooltip), mouseX, mouseY);
    }

    /**
     * Finds the item under the mouse in the detail pane, checking in order: objective icon,
     * objective row icons, recipe slots, diagram cells, expanded preparation items, reward icon.
     * The first hit wins, and null means nothing hoverable.
     */
    private DetailIcon detailIconAt(double mouseX, double mouseY) {
        if (viewMode != ViewMode.QUESTS || !isInsideQuestDetails(mouseX, mouseY)) return null;
        QuestSyncPayload.Entry selected = selectedQuest();
        if (selected == null) return null;
        DetailLayout layout = detailLayout(selected);
        // Layout offsets are relative, so the scroll offset is subtracted to get screen
        // coordinates. A negative icon top means the block is not shown.
        int objectiveY = detailTop() - detailScrollOffset + layout.objectiveIconTop();
        if (layout.objectiveIconTop() >= 0 && isInsideIcon(mouseX, mouseY, objectiveY)) {
            ItemStack stack = itemStack(selected.objectiveIcon(), 1);
            return stack.isEmpty() ? null : new DetailIcon(stack);
        }
        for (int i = 0; i < layout.rowTops().size(); i++) {
            int top = detailTop() - detailScrollOffset + layout.rowTops().get(i);
            if (isInsideIcon(mouseX, mouseY, top)) {
                ItemStack stack = itemStack(selected.objectiveRows().get(i).itemId(), 1);
                if (!stack.isEmpty()) return new DetailIcon(stack);
            }
        }
        QuestJournalIllustrations.Recipe recipe =
                QuestJournalIllustrations.recipe(selected.id()).orElse(null);
        if (recipe != null) {
            JournalRecipeView view = JeiBridge.recipeView(recipe.categoryId(), recipe.recipeId());
            if (view != null) {
                // The width matches the textWidth renderQuestDetails passes for drawing, so the
                // scale and recipe top agree with what is on screen.
                float scale = recipeScale(view, Math.max(40, detailRight() - detailLeft()));
                int top = detailTop() - detailScrollOffset + layout.illustrationTop()
                        + diagramHeight(selected, Math.max(40, detailRight() - detailLeft())) + 17;
                // Mouse coordinates are turned into the recipe's unscaled coordinates by
                // subtracting its origin and dividing by the scale. At scale 0.5, a point 30
                // pixels into the view asks the view about x = 60.
                ItemStack stack = view.itemAt((int) Math.floor((mouseX - detailLeft()) / scale),
                        (int) Math.floor((mouseY - top) / scale));
                if (!stack.isEmpty()) return new DetailIcon(stack);
            }
        }
        QuestJournalIllustrations.Diagram diagram =
                QuestJournalIllustrations.find(selected.id()).orElse(null);
        if (diagram != null) {
            for (QuestJournalIllustrations.Cell cell : diagram.cells()) {
                int x = detailLeft() + cell.column() * 28;
                int top = detailTop() - detailScrollOffset + layout.illustrationTop()
                        + 17 + cell.row() * 28;
                if (mouseX >= x && mouseX < x + 26 && mouseY >= top && mouseY < top + 26) {
                    return new DetailIcon(itemStack(cell.itemId(), cell.count()));
                }
            }
        }
        if (expandedPreparation.contains(selected.id())) {
            int width = Math.max(40, detailRight() - detailLeft());
            int lines = font.split(SafeTranslation.component("screen.megacore.journal.preparation_help"), width).size();
            // Items start 31 pixels below the panel header plus 11 per help line, the same as
            // renderIllustration's y + 25 + lines·11 + 6.
            int y = preparationHeader(selected, width) + 31 + lines * 11;
            int col = (int) (mouseX - detailLeft()) / 26;
            int row = (int) Math.floor((mouseY - y) / 26.0);
            int columns = Math.max(1, width / 26);
            List<ItemStack> items = preparationItems(selected);
            // Cells are row-major. The extra x bound rejects the space to the right of the last
            // column, where col would be out of range.
            int index = row * columns + col;
            if (row >= 0 && col >= 0 && col < columns && index < items.size()
                    && mouseX < detailLeft() + columns * 26) return new DetailIcon(items.get(index));
        }
        int rewardY = detailTop() - detailScrollOffset + layout.rewardIconTop();
        if (layout.rewardIconTop() >= 0 && isInsideIcon(mouseX, mouseY, rewardY)) {
            ItemStack stack = itemStack(selected.rewardItem(), selected.rewardCount());
            return stack.isEmpty() ? null : new DetailIcon(stack);
        }
        return null;
    }

    private boolean isInsideIcon(double mouseX, double mouseY, int iconTop) {
        // Icon squares are 22 pixels at the pane's left edge. Hits are also limited to the detail
        // viewport so icons scrolled out of view cannot be hovered.
        return mouseX >= detailLeft() && mouseX < detailLeft() + 22
                && mouseY >= iconTop && mouseY < iconTop + 22
                && mouseY >= detailTop() && mouseY < detailBottom();
    }

    private int progressFillWidth(QuestSyncPayload.Entry entry, int width) {
        // A quest with no positive target fills the whole bar only when completed. Otherwise the
        // ratio is clamped to [0, 1]: 3/4 of a 200-pixel bar fills 150.
        if (entry.target() <= 0) {
            return ClientQuestState.isCompleted(entry) ? width : 0;
        }
        double ratio = Math.min(1.0, Math.max(0.0,
                (double) entry.current() / entry.target()));
        return (int) Math.round(width * ratio);
    }

    private ItemStack itemStack(String rawItemId, int count) {
        // An id that fails to parse gives an empty stack. The count is raised to at least 1 so
        // zero or negative counts still show the item.
        ResourceLocation itemId = ResourceIds.parseNonBlank(rawItemId);
        if (itemId == null) return ItemStack.EMPTY;
        return new ItemStack(BuiltInRegistries.ITEM.get(itemId), Math.max(1, count));
    }

    private ResourceLocation portraitTexture(String rawTextureId) {
        // Returns null before the minecraft field is set or for unparseable ids. Otherwise it
        // returns the texture only when the resource manager finds it, with the result cached per
        // raw id.
        if (ResourceIds.parseNonBlank(rawTextureId) == null || this.minecraft == null) {
            return null;
        }
        return portraitTextures.computeIfAbsent(rawTextureId, rawId -> {
            ResourceLocation texture = ResourceIds.parseNonBlank(rawId);
            return texture != null && this.minecraft.getResourceManager().getResource(texture).isPresent()
                    ? Optional.of(texture)
                    : Optional.empty();
        }).orElse(null);
    }

    private String rewardText(QuestSyncPayload.Entry entry) {
        ResourceLocation itemId = ResourceIds.parseNonBlank(entry.rewardItem());
        // Falls back to the raw id text when it does not parse, then adds "× count".
        String name = itemId == null ? entry.rewardItem()
                : BuiltInRegistries.ITEM.get(itemId).getDescription().getString();
        return name + " × " + entry.rewardCount();
    }

    private boolean hasReward(QuestSyncPayload.Entry entry) {
        return entry.rewardCount() > 0
                && ResourceIds.parseNonBlank(entry.rewardItem()) != null;
    }

    private void toggleTracking() {
        QuestSyncPayload.Entry selected = selectedQuest();
        // Only active quests can be tracked or untracked.
        if (selected == null || !ClientQuestState.isActive(selected)) {
            return;
        }
        // An empty quest id asks the server to clear tracking; otherwise this quest is tracked.
        // Local state is not changed here.
        PacketDistributor.sendToServer(new TrackQuestPayload(
                selected.tracked() ? "" : selected.id()));
    }
    /**
     * Does nothing for a missing or non-locatable quest. The second argument is true only when the
     * quest is active and ClientQuestState has no marker for it.
     */
    private void openSelectedQuestOnMap() {
    QuestSyncPayload.Entry selected = selectedQuest();
    if (selected == null || !selected.locatable()) {
        return;
    }
    boolean markerMissing = ClientQuestState.markerForQuest(selected.id()).isEmpty();
    JourneyMapFrontend.openQuest(
            selected.id(),
            markerMissing && ClientQuestState.isActive(selected)
    );
}
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
    // Clicks are handled in priority order: the preparation header and help box, then icons (left
    // shows JEI recipes, right shows uses), page cards, the back link, and quest rows. The first
    // match consumes the click.
    if (viewMode == ViewMode.QUESTS && button == 0 && mouseX >= detailLeft()
            && mouseX < detailRight() && mouseY >= detailTop() && mouseY < detailBottom()) {
        QuestSyncPayload.Entry selected = selectedQuest();
        if (selected != null) {
            int width = Math.max(40, detailRight() - detailLeft());
            // Recomputes the screen y where the help box starts, adding the diagram and recipe
            // heights in drawing order. The preparation header follows after helpHeight.
            int top = detailTop() - detailScrollOffset + detailLayout(selected).illustrationTop()
                    + diagramHeight(selected, width)
                    + recipeHeight(selected, width);
            int preparationTop = top + helpHeight(selected, width);
            if (!QuestJournalIllustrations.preparation(selected.id()).isEmpty()
                    && mouseY >= preparationTop && mouseY < preparationTop + 20) {
                // Set.add returns false when the id is already present, so the second click
                // removes it and collapses the panel.
                if (!expandedPreparation.add(selected.id())) expandedPreparation.remove(selected.id());
                return true;
            }
            QuestJournalIllustrations.Help help =
                    QuestJournalIllustrations.help(selected.id()).orElse(null);
            // The help box's hit area excludes its 5-pixel bottom gap. The click is consumed only
            // if QuestJournalHelp.open reports that it opened something.
            if (help != null && mouseY >= top
                    && mouseY < top + helpHeight(selected, width) - 5
                    && QuestJournalHelp.open(help.target(), this)) return true;
        }
    }
    if (viewMode == ViewMode.QUESTS && (button == 0 || button == 1)) {
        DetailIcon icon = detailIconAt(mouseX, mouseY);
        if (icon != null) {
            if (button == 0) {
                JeiBridge.showRecipes(icon.stack());
            } else {
                JeiBridge.showUses(icon.stack());
            }
            return true;
        }
    }

    if (button == 0 && viewMode == ViewMode.PAGES) {
        QuestSyncPayload.Page page = pageAt(mouseX, mouseY);
        if (page != null) {
            openPage(page.id());
            return true;
        }
    }

    if (button == 0 && isInsideBackLink(mouseX, mouseY)) {
        // From quest view, going back shows the grid that holds the opened page, so the page's
        // journal parent becomes the current grid. From a nested grid it returns to the top level.
        journalParentId = viewMode == ViewMode.QUESTS
                ? selectedPage().map(QuestSyncPayload.Page::journalParent).orElse("")
                : "";
        viewMode = ViewMode.PAGES;
        selectedPageId = null;
        pageScrollOffset = 0;
        // All three scroll offsets reset, since they belong to the content being left.
        scrollOffset = 0;
        detailScrollOffset = 0;
        refreshSelectionAndButton();
        return true;
    }

    if (button == 0 && viewMode == ViewMode.QUESTS && isInsideQuestList(mouseX, mouseY)) {
        // Rows are walked with the same heights the renderer uses. Section rows are never
        // selectable.
        int listTop = panelTop() + HEADER_HEIGHT + 5;
        int rowY = listTop - scrollOffset;
        for (QuestListRow row : questListRows()) {
            int rowHeight = row.height();
            if (!row.isSection() && mouseY >= rowY && mouseY < rowY + rowHeight) {
                selectedQuestId = row.quest().id();
                detailScrollOffset = 0;
                refreshSelectionAndButton();
                return true;
            }
            rowY += rowHeight;
        }
        // A click anywhere in the list is consumed, even one below the last row.
        return true;
    }
    return super.mouseClicked(mouseX, mouseY, button);
}

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount,
            double verticalAmount) {
        if (viewMode == ViewMode.PAGES && isInsidePageContent(mouseX, mouseY)) {
            int maxOffset = Math.max(0, pageContentHeight() - pageViewportHeight());
            // Only the wheel direction counts. Each notch moves the grid by half a card (29
            // pixels), clamped so the last row can reach the bottom and no further.
            int delta = (int) Math.signum(verticalAmount) * (PAGE_CARD_HEIGHT / 2);
            pageScrollOffset = Math.max(0, Math.min(maxOffset, pageScrollOffset - delta));
            return true;
        }
        if (viewMode == ViewMode.QUESTS && isInsideQuestDetails(mouseX, mouseY)) {
            QuestSyncPayload.Entry selected = selectedQuest();
            if (selected != null) {
                // The detail limit comes from detailLayout, so expanded panels and wrapped text
                // lengthen the scroll range. Each notch moves 24 pixels.
                int maxOffset = Math.max(0, detailLayout(selected).contentHeight() - detailViewportHeight());
                int delta = (int) Math.signum(verticalAmount) * 24;
                detailScrollOffset = Math.max(0, Math.min(maxOffset, detailScrollOffset - delta));
            }
            return true;
        }
        if (viewMode == ViewMode.QUESTS && isInsideQuestList(mouseX, mouseY)) {
            int maxOffset = Math.max(0, questListContentHeight() - questListViewportHeight());
            // The list scrolls one quest row (38 pixels) per notch, even though section rows are
            // shorter.
            int delta = (int) Math.signum(verticalAmount) * ROW_HEIGHT;
            scrollOffset = Math.max(0, Math.min(maxOffset, scrollOffset - delta));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The key that opens the journal also closes it.
        if (ClientEvents.OPEN_QUEST_JOURNAL.matches(keyCode, scanCode)) {
            this.onClose();
            return true;
        }
        // The map key opens the selected quest on the map. The key press is consumed even when no
        // quest is selected.
        if (JourneyMapFrontend.matchesOpenKey(keyCode, scanCode)) {
            openSelectedQuestOnMap();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void openPage(String pageId) {
        // A page with child pages opens a nested grid instead of a quest list. The view stays in
        // PAGES mode with journalParentId set to this page.
        if (QuestJournalPagePolicy.hasChildren(pageId, ClientQuestState.pages())) {
            journalParentId = pageId;
            pageScrollOffset = 0;
            refreshSelectionAndButton();
            return;
        }
        viewMode = ViewMode.QUESTS;
        selectedPageId = pageId;
        scrollOffset = 0;
        detailScrollOffset = 0;
        List<QuestSyncPayload.Entry> quests = orderedQuests();
        // Prefers the tracked quest on this page, then the first in orderedQuests, which puts
        // active quests first. An empty page leaves nothing selected.
        selectedQuestId = quests.stream()
                .filter(QuestSyncPayload.Entry::tracked)
                .map(QuestSyncPayload.Entry::id)
                .findFirst()
                .orElseGet(() -> quests.isEmpty() ? null : quests.getFirst().id());
        refreshSelectionAndButton();
    }

    private void refreshSelectionAndButton() {
        // The button only exists after initFrameContents, and render can call this before then.
        if (trackingButton == null) {
            return;
        }
        trackingButton.visible = viewMode == ViewMode.QUESTS;
        if (viewMode != ViewMode.QUESTS) {
            trackingButton.active = false;
            return;
        }
        List<QuestSyncPayload.Entry> quests = orderedQuests();
        // The selection counts only if it is among this page's quests, which covers quests that
        // were removed or moved to another page.
        boolean selectionAvailable = selectedQuestId != null && quests.stream()
                .anyMatch(entry -> entry.id().equals(selectedQuestId));
        if (!selectionAvailable) {
            // The selected quest is not on this page; fall back to the first one.
            selectedQuestId = quests.isEmpty() ? null : quests.getFirst().id();
            detailScrollOffset = 0;
        }
        // The label follows priority: no selection, then completed (both disabled), then untrack
        // or track for an active selection.
        QuestSyncPayload.Entry selected = selectedQuest();
        if (selected == null) {
            trackingButton.active = false;
            trackingButton.setMessage(SafeTranslation.component("screen.megacore.journal.no_selection"));
        } else if (ClientQuestState.isCompleted(selected)) {
            trackingButton.active = false;
            trackingButton.setMessage(SafeTranslation.component("screen.megacore.journal.completed"));
        } else if (selected.tracked()) {
            trackingButton.active = true;
            trackingButton.setMessage(SafeTranslation.component("screen.megacore.journal.untrack"));
        } else {
            trackingButton.active = true;
            trackingButton.setMessage(SafeTranslation.component("screen.megacore.journal.track"));
        }
    }

    private int headerControlsLeft() {
        // Returns the leftmost x of the header controls: the close hint's left edge, or any
        // extension button further left.
        int left = panelRight() - 10 - font.width(CLOSE_HINT);
        for (Button extensionButton : extensionButtons) {
            left = Math.min(left, extensionButton.getX());
        }
        return left;
    }

    private QuestSyncPayload.Entry selectedQuest() {
        if (selectedQuestId == null || selectedPageId == null) {
            return null;
        }
        // A quest id that belongs to a different page gives null. The detail pane never shows a
        // quest from outside the opened page.
        return ClientQuestState.find(selectedQuestId)
                .filter(entry -> entry.pageId().equals(selectedPageId))
                .orElse(null);
    }

    private Optional<QuestSyncPayload.Page> selectedPage() {
        return selectedPageId == null ? Optional.empty() : ClientQuestState.findPage(selectedPageId);
    }

    private List<QuestSyncPayload.Page> orderedPages() {
        // Ordering and filtering to journalParentId's children happen in QuestJournalPagePolicy,
        // which is given the active and completed counters.
        return QuestJournalPagePolicy.orderedPages(
                ClientQuestState.pages(), journalParentId, this::activeCount, this::completedCount);
    }

    private List<QuestSyncPayload.Entry> orderedQuests() {
        if (selectedPageId == null) {
            return List.of();
        }
        // Stream.sorted is stable here, so active quests come first and each group keeps the order
        // ClientQuestState returned.
        return ClientQuestState.questsForPage(selectedPageId).stream()
                .sorted(Comparator.comparingInt(entry -> ClientQuestState.isActive(entry) ? 0 : 1))
                .toList();
    }

    private List<QuestListRow> questListRows() {
        List<QuestListRow> rows = new ArrayList<>();
        // Builds an active section and a completed section. Each has a header row only when it has
        // quests. Quests that are neither active nor completed are not listed.
        List<QuestSyncPayload.Entry> active = orderedQuests().stream()
                .filter(ClientQuestState::isActive)
                .toList();
        List<QuestSyncPayload.Entry> completed = orderedQuests().stream()
                .filter(ClientQuestState::isCompleted)
                .toList();
        if (!active.isEmpty()) {
            rows.add(QuestListRow.section(SafeTranslation.string("screen.megacore.journal.active_section"),
                    selectedPageAccent()));
            active.forEach(entry -> rows.add(QuestListRow.quest(entry)));
        }
        if (!completed.isEmpty()) {
            rows.add(QuestListRow.section(SafeTranslation.string("screen.megacore.journal.completed_section"),
                    0xFF55B96A));
            completed.forEach(entry -> rows.add(QuestListRow.quest(entry)));
        }
        return rows;
    }

    /**
     * Uses the same grid geometry as renderPages. The viewport check first rejects points on the
     * clipped part of a partly scrolled card.
     */
    private QuestSyncPayload.Page pageAt(double mouseX, double mouseY) {
        if (!isInsidePageContent(mouseX, mouseY)) {
            return null;
        }
        List<QuestSyncPayload.Page> pages = orderedPages();
        int columns = pageColumns();
        int cardWidth = pageCardWidth(columns);
        for (int index = 0; index < pages.size(); index++) {
            int column = index % columns;
            int row = index / columns;
            int x = pageContentLeft() + column * (cardWidth + frame().gap());
            int y = pageContentTop() + row * (PAGE_CARD_HEIGHT + frame().gap()) - pageScrollOffset;
            if (mouseX >= x && mouseX < x + cardWidth && mouseY >= y && mouseY < y + PAGE_CARD_HEIGHT) {
                return pages.get(index);
            }
        }
        return null;
    }

    /**
     * Counts completed quests on this page or any page containsQuestPage places under it.
     */
    private int completedCount(String pageId) {
        return (int) ClientQuestState.quests().stream()
                .filter(entry -> QuestJournalPagePolicy.containsQuestPage(
                        pageId, entry.pageId(), ClientQuestState.pages()))
                .filter(ClientQuestState::isCompleted)
                .count();
    }

    private int activeCount(String pageId) {
        return (int) ClientQuestState.quests().stream()
                .filter(entry -> QuestJournalPagePolicy.containsQuestPage(
                        pageId, entry.pageId(), ClientQuestState.pages()))
                .filter(ClientQuestState::isActive)
                .count();
    }

    private int selectedPageAccent() {
        // Falls back to a fixed gold accent when no page is open or the page id is not found.
        return selectedPage().map(QuestSyncPayload.Page::accentColor).orElse(0xFFD6A84B);
    }

    private boolean isInsideBackLink(double mouseX, double mouseY) {
        String back = SafeTranslation.string("screen.megacore.journal.back");
        // The back link exists in quest view and in nested grids. Its hit area is the back text
        // plus a few pixels of margin, from 4 pixels below the panel top to the header's bottom.
        return (viewMode == ViewMode.QUESTS || !journalParentId.isEmpty())
                && mouseX >= panelLeft() + 8
                && mouseX < panelLeft() + 14 + font.width(back)
                && mouseY >= panelTop() + 4
                && mouseY < panelTop() + HEADER_HEIGHT;
    }

    private boolean isInsideQuestList(double mouseX, double mouseY) {
        int listTop = frame().content().top();
        // The list area stops one gap short of the divider, the same right edge renderQuestList
        // clips to.
        return mouseX >= frame().content().left() && mouseX < dividerX() - frame().gap()
                && mouseY >= listTop && mouseY < frame().content().bottom();
    }

    private boolean isInsideQuestDetails(double mouseX, double mouseY) {
        // Extends right past the content edge to 6 pixels from the panel edge, so wheel events
        // over the scrollbar at panelRight - 8 still scroll the details.
        return mouseX >= detailLeft() && mouseX < panelRight() - 6
                && mouseY >= detailTop() && mouseY < detailBottom();
    }

    private int detailLeft() {
        return dividerX() + frame().padding();
    }

    private int detailRight() {
        return frame().content().right();
    }

    private int detailTop() {
        return frame().content().top();
    }

    private int detailBottom() {
        // Leaves 26 pixels at the bottom of the content area out of the detail viewport, and never
        // goes above the top.
        return Math.max(detailTop(), frame().content().bottom() - 26);
    }

    private int detailViewportHeight() {
        return Math.max(1, detailBottom() - detailTop());
    }

    private boolean isInsidePageContent(double mouseX, double mouseY) {
        return mouseX >= pageContentLeft() && mouseX < pageContentRight()
                && mouseY >= pageContentTop() && mouseY < pageContentBottom();
    }

    private int questListContentHeight() {
        return questListRows().stream().mapToInt(QuestListRow::height).sum();
    }

    private int questListViewportHeight() {
        return Math.max(1, frame().content().height());
    }

    private int pageContentLeft() {
        return frame().content().left();
    }

    private int pageContentRight() {
        return frame().content().right();
    }

    private int pageContentTop() {
        return frame().content().top();
    }

    private int pageContentBottom() {
        return frame().content().bottom();
    }

    private int pageColumns() {
        // Two columns of cards once the content area is at least 420 pixels wide, otherwise one.
        return pageContentRight() - pageContentLeft() >= 420 ? 2 : 1;
    }

    private int pageCardWidth(int columns) {
        // Divides the width minus the gaps between columns. With a 600-pixel area, 2 columns and a
        // gap of 4, each card is 298 wide. The result is at least 20.
        return Math.max(20, (pageContentRight() - pageContentLeft()
                - (columns - 1) * frame().gap()) / columns);
    }

    private int pageContentHeight() {
        // Rows are rounded up, so 3 pages in 2 columns make 2 rows. Gaps are only counted between
        // rows, and no pages means zero height.
        int rows = (orderedPages().size() + pageColumns() - 1) / pageColumns();
        return rows == 0 ? 0 : rows * PAGE_CARD_HEIGHT + (rows - 1) * frame().gap();
    }

    private int pageViewportHeight() {
        return Math.max(1, pageContentBottom() - pageContentTop());
    }

    private int panelLeft() {
        return frame().panel().left();
    }

    private int panelRight() {
        return panelLeft() + panelWidth();
    }

    private int panelTop() {
        return frame().panel().top();
    }

    private int panelBottom() {
        return panelTop() + panelHeight();
    }

    private int panelWidth() {
        return frame().panel().width();
    }

    private int panelHeight() {
        return frame().panel().height();
    }

    private int dividerX() {
        // The list takes 34% of the panel width, at most 210. A 640-pixel panel gives 217, capped
        // to 210; a 500-pixel panel gives 170.
        int panelWidth = panelRight() - panelLeft();
        int listWidth = Math.max(1,
                Math.min(210, panelWidth * 34 / 100));
        return panelLeft() + listWidth;
    }

    private enum ViewMode {
        PAGES,
        QUESTS
    }

    /**
     * A section row has a title, an accent and a null quest. A quest row has an empty title and
     * accent 0, because quest rows take their colours from quest state when drawn.
     */
    private record QuestListRow(String sectionTitle, QuestSyncPayload.Entry quest, int accentColor) {
        private static QuestListRow section(String title, int accentColor) {
            return new QuestListRow(title, null, accentColor);
        }

        private static QuestListRow quest(QuestSyncPayload.Entry quest) {
            return new QuestListRow("", quest, 0);
        }

        private boolean isSection() {
            return quest == null;
        }

        private int height() {
            return isSection() ? SECTION_HEIGHT : ROW_HEIGHT;
        }
    }

    private record DetailIcon(ItemStack stack) {
    }

    /**
     * All offsets are relative to the unscrolled detail top. The objective and reward icon tops
     * are -1 when those blocks are absent. rowTops lines up by index with the entry's objective
     * rows.
     */
    private record DetailLayout(int objectiveIconTop, List<Integer> rowTops, int illustrationTop,
            int rewardIconTop, int contentHeight) {
    }
}
