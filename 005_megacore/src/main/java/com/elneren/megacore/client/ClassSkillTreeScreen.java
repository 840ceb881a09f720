/*
 * Draws and drives a client screen for spending class points: two pages of active skill cards
 * split by whether a node id starts with "archers:", a page of passive talent branches, a
 * character stats page, an enchantment catalogue, and a tab that only asks the server to open
 * combat training. Every frame reads what it shows from ClientClassSkillState, and every change is
 * sent to the server as a payload instead of being applied locally. Each render pass rebuilds the
 * list of clickable icon rectangles and the hover tooltip, so mouseClicked tests against what the
 * last frame drew. While a request is pending, awaitingServer disables the action buttons until
 * the synced state revision moves away from the value recorded when the request was sent.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.ClassSkillSyncPayload;
import com.elneren.megacore.network.CombatTrainingRequest;
import com.elneren.megacore.network.RequestClassSkillSyncPayload;
import com.elneren.megacore.network.ResetSkillDistributionPayload;
import com.elneren.megacore.network.UnlockClassSkillPayload;
import com.elneren.megacore.network.UnlockClassTalentPayload;
import com.elneren.megacore.network.UpgradeClassSkillPayload;
import com.elneren.megacore.text.SafeTranslation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ClassSkillTreeScreen extends Screen {
    // Outer screen rhythm.
    private static final int SCREEN_MARGIN = 10;
    /**
     * Upper bounds for the panel; panelWidth and panelHeight clamp the window size minus
     * SCREEN_MARGIN on each side between a floor and these values.
     */
    private static final int MAX_PANEL_WIDTH = 840;
    private static final int MAX_PANEL_HEIGHT = 440;
    /**
     * Height reserved at the top of the panel for the title, the tab row, the point counter and
     * the reset button; contentTop starts right below it.
     */
    private static final int HEADER_HEIGHT = 64;
    /**
     * Height of the details card along the bottom; detailTop places it this many pixels plus a 10
     * px margin above the panel bottom.
     */
    private static final int DETAIL_HEIGHT = 102;

    // Passive branch layout.
    private static final int BRANCH_GAP = 8;
    /**
     * Side length of a talent icon frame; also the vertical start of a connector line, measured
     * from the top of its prerequisite.
     */
    private static final int NODE_SIZE = 34;

    // Active skill card layout.
    private static final int ACTIVE_NODE_SIZE = 44;
    private static final int NODE_GAP = 8;
    private static final int BASE_ACTIVE_HEIGHT = ACTIVE_NODE_SIZE + 14;
    private static final int PASSIVE_GRID_TOP_WITH_ACTIVE = 42;
    private static final int PASSIVE_GRID_TOP_WITHOUT_ACTIVE = 70;
    /**
     * Vertical distance between talent rows: a 34 px node plus an 8 px gap, so row 2 starts 84 px
     * below row 0.
     */
    private static final int PASSIVE_ROW_STEP = NODE_SIZE + NODE_GAP;
    /**
     * Offsets from the branch top for the column caption box; 25 px fits two 10 px lines, and the
     * scissor clips anything taller.
     */
    private static final int PASSIVE_LABEL_TOP = 40;
    private static final int PASSIVE_LABEL_HEIGHT = 25;
    private static final int PASSIVE_LABEL_LINE_HEIGHT = 10;

    /**
     * Maximum number of wrapped description lines in the details card; further lines are dropped
     * without an ellipsis.
     */
    private static final int DETAIL_DESCRIPTION_LINES = 3;

    /**
     * Used as both region and texture size for gui/ icons, so the whole 64 px image is scaled into
     * the icon square.
     */
    private static final int CUSTOM_ICON_TEXTURE_SIZE = 64;

    /**
     * Colors are ARGB ints with full alpha.
     */
    private static final int PANEL_BACKGROUND = 0xFF151619;
    private static final int PANEL_INNER = 0xFF211D19;
    private static final int CARD_BACKGROUND = 0xFF1B1D21;
    private static final int CARD_BORDER = 0xFF5E5241;
    private static final int TEXT_PRIMARY = 0xFFF3E6C6;
    private static final int TEXT_SECONDARY = 0xFFB8AA90;
    private static final int GOLD = 0xFFD0A552;
    private static final int GOLD_DARK = 0xFF7A5B2C;
    private static final int LOCKED = 0xFF5A5550;

    private static final int UNLOCKED = 0xFF65BA78;
    /**
     * Cleared and refilled by every render call and read by the next mouseClicked; holds one entry
     * per drawn skill or talent icon.
     */
    private final List<IconHitbox> iconHitboxes = new ArrayList<>();
    private final CharacterStatsPanel characterStats = new CharacterStatsPanel();
    /**
     * Ticks since the last stats refresh request; it only advances while the stats page is shown.
     */
    private int statsRefreshTicks;
    private Page page = Page.ACTIVE;
    private SelectionKind selectedKind = SelectionKind.NONE;
    /**
     * Id of the selected node or talent; null when nothing is selected, which makes
     * canUnlockSelected and canUpgradeSelected return false.
     */
    private String selectedId;
    /**
     * Set when an unlock, upgrade or reset request is sent. Render clears it once the state
     * revision differs from awaitingRevision, and clicking an icon or calling selectFirstForPage
     * also clears it.
     */
    private boolean awaitingServer;
    private long awaitingRevision;
    /**
     * Tooltip text for the element under the cursor in the current frame; reset at the start of
     * render and drawn last by the page renderers so it sits on top.
     */
    private Component hoveredTitle;

    public ClassSkillTreeScreen() {
        super(Component.translatable("screen.megacore.skill_tree.title"));
    }

    @Override
    protected void init() {
        // Asks for fresh state every time the screen is initialised, which also happens when the
        // window is resized.
        PacketDistributor.sendToServer(new RequestClassSkillSyncPayload());
        // A default is picked only when nothing is selected yet, so a resize keeps the current
        // choice: the first node of the current active page first, then the first talent,
        // otherwise the selection stays empty.
        if (selectedId == null) {
            if (!this.activeNodes().isEmpty()) {
                selectedKind = SelectionKind.SKILL;
                selectedId = this.activeNodes().getFirst().id();
            } else if (!ClientClassSkillState.talents().isEmpty()) {
                selectedKind = SelectionKind.TALENT;
                selectedId = ClientClassSkillState.talents().getFirst().id();
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Any change of the synced revision after a request counts as the reply; the new value
        // itself is not checked.
        if (awaitingServer && ClientClassSkillState.revision() != awaitingRevision) {
            awaitingServer = false;
        }
        // Cleared here because the page renderers below add a hitbox, and possibly a tooltip,
        // again for everything they draw in this frame.
        iconHitboxes.clear();
        hoveredTitle = null;

        // Opaque backdrop over the whole window; it takes the place of the default background,
        // which renderBackground suppresses.
        graphics.fill(0, 0, width, height, 0xFF08090C);
        renderPanel(graphics);
        renderHeader(graphics);

        // Both active pages share one renderer; activeNodes chooses their nodes by id prefix
        // according to page.
        switch (page) {
            case ACTIVE, ARCHER -> renderActivePage(graphics, mouseX, mouseY);
            case PASSIVE -> renderPassivePage(graphics, mouseX, mouseY);
            case STATS -> renderStatsPage(graphics, mouseX, mouseY);
            case ENCHANTMENTS -> EnchantmentClient.renderCatalogue(graphics, font,
                    panelLeft() + 10, panelTop() + HEADER_HEIGHT + 5,
                    panelRight() - panelLeft() - 20,
                    panelBottom() - panelTop() - HEADER_HEIGHT - 15, mouseX, mouseY);
        }

        // Runs the base Screen render after the custom drawing; renderBackground is overridden as
        // empty, so this step cannot paint a background over the panel.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Left empty because render already fills the window with its own backdrop.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Returning false keeps the game running in single-player while the screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The key mapping that opens the screen also closes it, and the press is consumed so it is
        // not handled a second time.
        if (ClientEvents.OPEN_SKILL_TREE.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button drives the screen; other buttons go straight to the base class.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // The sixth tab slot (index 5) is combat training. A click there sends an OPEN request
        // with empty arguments and the current combat training revision, and leaves page
        // unchanged.
        if (inside(mouseX, mouseY, activeTabLeft() + schoolTabWidth() * 5, tabsTop(), schoolTabWidth(), 20)) {
            PacketDistributor.sendToServer(new CombatTrainingRequest(
                    CombatTrainingRequest.Action.OPEN, "", "",
                    ClientCombatTraining.revision()));
            return true;
        }
        // Tab slots run left to right: 0 warrior skills, 1 archer skills, 2 passive, 3 stats, 4
        // enchantments, 5 combat training. All have the same width, so the slots never overlap.
        if (inside(mouseX, mouseY, activeTabLeft(), tabsTop(), schoolTabWidth(), 20)) {
            page = Page.ACTIVE;
            // Switching page resets the selection to the first item of that page and drops any
            // pending lock.
            selectFirstForPage();
            return true;
        }
        if (inside(mouseX, mouseY, archerTabLeft(), tabsTop(), schoolTabWidth(), 20)) {
            page = Page.ARCHER;
            selectFirstForPage();
            return true;
        }
        if (inside(mouseX, mouseY, enchantmentTabLeft(), tabsTop(), schoolTabWidth(), 20)) {
            page = Page.ENCHANTMENTS;
            return true;
        }
        // Hit test for the reset button; its rectangle matches the one renderHeader draws (136x16,
        // starting 148 px inside the right edge and 46 px below the panel top). It is ignored
        // while a request is pending and on the pages that draw no reset button.
        if (page != Page.ENCHANTMENTS && page != Page.STATS
                && inside(mouseX, mouseY, panelRight() - 148, panelTop() + 46, 136, 16) && !awaitingServer) {
            awaitingServer = true;
            awaitingRevision = ClientClassSkillState.revision();
            // The school string follows the page: the passive page sends "passive", the archer
            // page sends "archer", and the other active page sends "warrior".
            PacketDistributor.sendToServer(new ResetSkillDistributionPayload(page == Page.PASSIVE ? "passive" : (page == Page.ARCHER ? "archer" : "warrior")));
            return true;
        }
        if (inside(mouseX, mouseY, passiveTabLeft(), tabsTop(), schoolTabWidth(), 20)) {
            page = Page.PASSIVE;
            selectFirstForPage();
            return true;
        }
        if (inside(mouseX, mouseY, statsTabLeft(), tabsTop(), schoolTabWidth(), 20)) {
            // Opening stats resets the scroll and the refresh counter and asks for a sync at once,
            // so the first values do not have to wait for tick's refresh cycle.
            page = Page.STATS;
            characterStats.resetScroll();
            statsRefreshTicks = 0;
            PacketDistributor.sendToServer(new RequestClassSkillSyncPayload());
            return true;
        }
        // These pages draw no icons or action buttons, so any remaining left click is consumed
        // here.
        if (page == Page.STATS || page == Page.ENCHANTMENTS) return true;

        // The hitboxes come from the previous frame, so a click selects whichever icon was drawn
        // under the cursor then. Selecting an icon also drops the pending-request lock.
        for (IconHitbox hitbox : iconHitboxes) {
            if (inside(mouseX, mouseY, hitbox.x(), hitbox.y(), hitbox.size(), hitbox.size())) {
                selectedKind = hitbox.kind();
                selectedId = hitbox.id();
                awaitingServer = false;
                return true;
            }
        }
        // The upgrade rectangle (126 px from 148 px inside the right edge) lies inside the unlock
        // rectangle (136 px from 158 px in). It is tested first, and only when an upgrade is
        // allowed; otherwise the click falls through to the unlock check.
        if (isActivePage() && inside(mouseX, mouseY, skillUpgradeLeft(), actionTop(), skillUpgradeWidth(), 24) && canUpgradeSelected()) {
            upgradeSelected();
            return true;
        }
        if (isActivePage() && inside(mouseX, mouseY, unlockLeft(), actionTop(), unlockWidth(), 24) && canUnlockSelected()) {
            unlockSelected();
            return true;
        }
        // The passive page uses the same unlock rectangle; unlockSelected picks the payload type
        // from selectedKind.
        if (page == Page.PASSIVE && inside(mouseX, mouseY, unlockLeft(), actionTop(), unlockWidth(), 24) && canUnlockSelected()) {
            unlockSelected();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void renderPanel(GuiGraphics graphics) {
        // Stacked fills from the outside in: a translucent shadow 6 px out, a 3 px brown border,
        // the panel body, an inner field inset by 3 px, and a 3 px gold strip along the top of
        // that field.
        graphics.fill(panelLeft() - 6, panelTop() - 6, panelRight() + 6, panelBottom() + 6, 0xB0000000);
        graphics.fill(panelLeft() - 3, panelTop() - 3, panelRight() + 3, panelBottom() + 3, 0xFF4B3822);
        graphics.fill(panelLeft(), panelTop(), panelRight(), panelBottom(), PANEL_BACKGROUND);
        graphics.fill(panelLeft() + 3, panelTop() + 3, panelRight() - 3, panelBottom() - 3, PANEL_INNER);
        graphics.fill(panelLeft() + 3, panelTop() + 3, panelRight() - 3, panelTop() + 6, GOLD);
    }

    private void renderHeader(GuiGraphics graphics) {
        // The stats page gets its own title in place of the screen title.
        Component headerTitle = page == Page.STATS
                ? Component.translatable("screen.megacore.character_stats.title")
                : title;
        graphics.drawCenteredString(font, headerTitle, width / 2, panelTop() + 10, TEXT_PRIMARY);
        renderTab(graphics, activeTabLeft(), schoolTabWidth(), page == Page.ACTIVE, "class.megacore.warrior");
        renderTab(graphics, passiveTabLeft(), schoolTabWidth(), page == Page.PASSIVE, "screen.megacore.skill_tree.tab.passive");
        renderTab(graphics, archerTabLeft(), schoolTabWidth(), page == Page.ARCHER, "class.megacore.archer");
        renderTab(graphics, statsTabLeft(), schoolTabWidth(), page == Page.STATS,
                "screen.megacore.skill_tree.tab.stats");
        renderTab(graphics, enchantmentTabLeft(), schoolTabWidth(), page == Page.ENCHANTMENTS,
                "enchanting.megacore.tab");
        // This tab is never drawn as selected, because clicking it opens combat training instead
        // of switching page.
        renderTab(graphics, activeTabLeft() + schoolTabWidth() * 5, schoolTabWidth(), false,
                "screen.megacore.combat_training.tab");
        // The enchantment and stats pages end the header early with a caption, so they show
        // neither the point counter nor the reset button, and mouseClicked ignores the reset
        // button there too.
        if (page == Page.ENCHANTMENTS) {
            graphics.drawString(font,
                    Component.translatable("enchanting.megacore.catalogue_header"),
                    panelLeft() + 12, panelTop() + 50, TEXT_SECONDARY, false);
            return;
        }
        if (page == Page.STATS) {
            // Names the main-hand item, uses a placeholder key for an empty hand, or shows nothing
            // when there is no player.
            Component weapon = minecraft.player == null ? Component.empty()
                    : minecraft.player.getMainHandItem().isEmpty()
                    ? Component.translatable("screen.megacore.character_stats.empty_hand")
                    : minecraft.player.getMainHandItem().getHoverName();
            Component context = Component.translatable(
                    "screen.megacore.character_stats.context", weapon);
            graphics.drawString(font, boundedLabel(context, panelWidth() - 28),
                    panelLeft() + 12, panelTop() + 50, TEXT_SECONDARY, false);
            graphics.fill(panelLeft() + 10, panelTop() + HEADER_HEIGHT - 2,
                    panelRight() - 10, panelTop() + HEADER_HEIGHT, GOLD_DARK);
            return;
        }

        // The active pages count technique points; the passive page counts talent points.
        Component points = isActivePage()
                ? Component.translatable("screen.megacore.skill_tree.technique_points",
                        ClientClassSkillState.availableTechniquePoints())
                : Component.translatable("screen.megacore.skill_tree.points",
                        ClientClassSkillState.availableTalentPoints());
        // The width of the points box is the text width plus 7 px of padding on each side.
        int pointsWidth = font.width(points) + 14;
        int pointsLeft = panelLeft() + 12;
        graphics.fill(pointsLeft, panelTop() + 47, pointsLeft + pointsWidth, panelTop() + 61, 0xFF30271D);
        graphics.renderOutline(pointsLeft, panelTop() + 47, pointsWidth, 14, GOLD_DARK);
        graphics.drawString(font, points, pointsLeft + 7, panelTop() + 50, GOLD, false);
        Component reset = Component.translatable("screen.megacore.skill_tree.reset_distribution");
        // The reset button runs from 148 to 12 px inside the right edge, with its text centered 80
        // px in.
        graphics.fill(panelRight() - 148, panelTop() + 46, panelRight() - 12, panelTop() + 62, 0xFF30271D);
        graphics.renderOutline(panelRight() - 148, panelTop() + 46, 136, 16, GOLD_DARK);
        graphics.drawCenteredString(font, reset, panelRight() - 80, panelTop() + 50, GOLD);

        // Gold divider across the bottom 2 px of the header, with a 10 px margin on each side.
        graphics.fill(panelLeft() + 10, panelTop() + HEADER_HEIGHT - 2, panelRight() - 10, panelTop() + HEADER_HEIGHT, GOLD_DARK);
    }

    private void renderTab(GuiGraphics graphics, int left, int tabWidth, boolean selected, String key) {
        int top = tabsTop();
        graphics.fill(left, top, left + tabWidth, top + 20, selected ? 0xFF6A4C27 : 0xFF2D2925);
        graphics.renderOutline(left, top, tabWidth, 20, selected ? GOLD : CARD_BORDER);
        Component caption = SafeTranslation.component(key);
        // Captions wider than the tab minus 8 px are cut to the tab width minus 14 px and get an
        // ellipsis, which leaves room for that character. Math.max keeps the cut width at least 1
        // on very narrow tabs.
        if (font.width(caption) > tabWidth - 8) {
            caption = Component.literal(font.plainSubstrByWidth(caption.getString(), Math.max(1, tabWidth - 14)) + "…");
        }
        graphics.drawCenteredString(font, caption, left + tabWidth / 2, top + 6,
                selected ? 0xFFFFE3A3 : TEXT_SECONDARY);
    }

    private void renderActivePage(GuiGraphics graphics, int mouseX, int mouseY) {
        // When the page has no nodes, a message is centered between the header and the details
        // card, and no details card or hitboxes are drawn.
        if (activeNodes().isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable("screen.megacore.skill_tree.no_active_skills"), width / 2, (contentTop() + detailTop()) / 2, TEXT_SECONDARY);
            return;
        }
        renderActiveSkills(graphics, mouseX, mouseY);
        renderDetails(graphics);
        if (hoveredTitle != null) graphics.renderTooltip(font, hoveredTitle, mouseX, mouseY);
    }

    private boolean isActivePage() {
        return page == Page.ACTIVE || page == Page.ARCHER;
    }

    private List<ClassSkillSyncPayload.Node> activeNodes() {
        // A node belongs to the archer page exactly when its id starts with "archers:"; every
        // other node goes to the warrior page. The list is rebuilt from the synced state on every
        // call.
        return ClientClassSkillState.nodes().stream()
                .filter(node -> node.id().startsWith("archers:") == (page == Page.ARCHER))
                .toList();
    }

    private int schoolTabWidth() {
        // Six equal tabs fill the panel width minus a 12 px margin on each side. At the full 840
        // px panel each tab is (840 - 24) / 6 = 136 px, and the last one ends 12 px before the
        // right edge.
        return (panelRight() - panelLeft() - 24) / 6;
    }
    private int enchantmentTabLeft() {
        return activeTabLeft() + schoolTabWidth() * 4;
    }

    private int archerTabLeft() {
        return activeTabLeft() + schoolTabWidth();
    }

    private boolean isArchersPage() {
        return page == Page.ARCHER;
    }

    /**
     * True on both active pages, archer included, because it defers to isActivePage.
     */
    private boolean isWarriorPage() {
        return isActivePage();
    }

    private Component activeSlotLabel(int slotIndex) {
        // On either active page the label is the one-based slot number, so slot 0 shows "1". On
        // other pages it is the physical key bound to that slot's mapping.
        if (isWarriorPage()) {
            return Component.literal(Integer.toString(slotIndex + 1));
        }
        return ClassTechniqueHudOverlay.physicalKeyLabel(ClientEvents.classSkillMapping(slotIndex));
    }

    private void renderPassivePage(GuiGraphics graphics, int mouseX, int mouseY) {
        List<ClassSkillSyncPayload.Branch> branches = ClientClassSkillState.branches();
        if (branches.isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable("screen.megacore.skill_tree.no_skills"), width / 2, (contentTop() + detailTop()) / 2, TEXT_SECONDARY);
            return;
        }
        // Branches are drawn left to right in synced order; branchLeft and branchWidth give each
        // one an equal column.
        for (int index = 0; index < branches.size(); index++) {
            renderBranch(graphics, branches.get(index), index, mouseX, mouseY);
        }
        renderDetails(graphics);
        if (hoveredTitle != null) graphics.renderTooltip(font, hoveredTitle, mouseX, mouseY);
    }

    private void renderActiveSkills(GuiGraphics graphics, int mouseX, int mouseY) {
        List<ClassSkillSyncPayload.Node> skills = activeNodes();
        if (skills.isEmpty()) return;
        int left = panelLeft() + 10;
        int right = panelRight() - 10;
        // The card area runs from 8 px below the header to 8 px above the details card; the cards
        // start 30 px down, below the heading.
        int top = contentTop() + 8;
        int bottom = detailTop() - 8;
        graphics.fill(left, top, right, bottom, CARD_BACKGROUND);
        graphics.renderOutline(left, top, right - left, bottom - top, GOLD_DARK);
        graphics.fill(left, top, right, top + 3, GOLD);
        graphics.drawCenteredString(font, Component.translatable("screen.megacore.skill_tree.base_skills"),
                (left + right) / 2, top + 12, TEXT_PRIMARY);
        // activeCards is expected to return at least one rectangle per skill, because
        // cards.get(index) below relies on that.
        List<ClassSkillTreeLayout.Rect> cards = ClassSkillTreeLayout.activeCards(
                left + 12, top + 30, right - left - 24, bottom - top - 40, skills.size());
        for (int index = 0; index < skills.size(); index++) {
            ClassSkillSyncPayload.Node node = skills.get(index);
            ClassSkillTreeLayout.Rect card = cards.get(index);
            graphics.fill(card.left(), card.top(), card.right(), card.bottom(), 0xFF242327);
            graphics.renderOutline(card.left(), card.top(), card.width(), card.height(), CARD_BORDER);
            // The icon is centered vertically in the card, or pinned to the top when the card is
            // shorter than the icon; a 60 px card gives an offset of (60 - 44) / 2 = 8.
            int iconTop = card.top() + Math.max(0, (card.height() - ACTIVE_NODE_SIZE) / 2);
            renderSkillIcon(graphics, node, card.left() + 6, iconTop, mouseX, mouseY);
            // The text starts after the 6 px inset, the 44 px icon and a 6 px gap, and keeps 6 px
            // clear of the card's right edge.
            int textLeft = card.left() + ACTIVE_NODE_SIZE + 12;
            int textWidth = Math.max(1, card.right() - textLeft - 6);
            graphics.drawString(font, boundedLabel(SafeTranslation.component(node.titleKey()), textWidth),
                    textLeft, iconTop + 4, TEXT_PRIMARY, false);
            // State line: an unlocked, slotted skill shows its slot label and rank; an unlocked
            // skill without a slot shows only its rank; a locked skill shows whether
            // ClientClassSkillState reports it as unlockable.
            Component state = node.unlocked()
                    ? node.slotIndex() >= 0
                    ? Component.translatable("screen.megacore.skill_tree.active_skill_slotted",
                    activeSlotLabel(node.slotIndex()), node.currentRank(), node.maxRank())
                    : Component.translatable("screen.megacore.skill_tree.active_skill_rank",
                    node.currentRank(), node.maxRank())
                    : SafeTranslation.component(ClientClassSkillState.canUnlock(node)
                    ? "screen.megacore.skill_tree.active_skill_available"
                    : "screen.megacore.skill_tree.active_skill_unlearned");
            graphics.drawString(font, boundedLabel(state, textWidth), textLeft, iconTop + 24,
                    node.unlocked() ? UNLOCKED : TEXT_SECONDARY, false);
        }
    }

    private void renderBranch(GuiGraphics graphics, ClassSkillSyncPayload.Branch branch, int branchIndex,
                              int mouseX, int mouseY) {
        int left = branchLeft(branchIndex);
        int right = left + branchWidth();
        int top = branchesTop();
        int bottom = detailTop() - 8;
        // The branch holding the selected talent gets a stronger tint and an outline in its accent
        // color.
        boolean selectedBranch = selectedKind == SelectionKind.TALENT && branch.id().equals(selectedBranchId());
        List<ClassSkillSyncPayload.Talent> talents = ClientClassSkillState.talents().stream()
                .filter(talent -> talent.branchId().equals(branch.id()))
                .toList();

        // The background is the card color blended 24 % toward the accent when the branch is
        // selected and 12 % otherwise; the header band blends a further 16 % toward the accent on
        // top of that.
        int background = mixColor(CARD_BACKGROUND, branch.accentColor(), selectedBranch ? 0.24F : 0.12F);
        graphics.fill(left, top, right, bottom, background);
        graphics.renderOutline(left, top, branchWidth(), bottom - top, selectedBranch ? branch.accentColor() : CARD_BORDER);
        graphics.fill(left, top, right, top + 4, branch.accentColor());
        graphics.fill(left + 1, top + 4, right - 1, top + 35, mixColor(background, branch.accentColor(), 0.16F));
        Component branchTitle = SafeTranslation.component(branch.titleKey());
        graphics.drawCenteredString(font, branchTitle, (left + right) / 2, top + 10, TEXT_PRIMARY);
        // Shows the points invested against the summed cost of every talent in the branch.
        Component investment = Component.translatable("screen.megacore.skill_tree.branch_points",
                branch.investedPoints(),
                talents.stream().mapToInt(ClassSkillSyncPayload.Talent::cost).sum());
        graphics.drawCenteredString(font, investment, (left + right) / 2, top + 23, branch.accentColor());

        int passiveGridTop = passiveGridTop();
        // The column count is the highest column index plus one, and at least 1, so an empty
        // branch still gets a valid single-column layout.
        int columns = Math.max(1, talents.stream()
                .mapToInt(ClassSkillSyncPayload.Talent::column)
                .max()
                .orElse(0) + 1);
        renderTalentColumnLabels(graphics, talents, left, top, columns, mouseX, mouseY);
        // All connectors are drawn before any icon, so the icons cover the ends of the lines.
        for (ClassSkillSyncPayload.Talent talent : talents) {
            renderTalentConnection(graphics, branch, talent, left, top, columns, passiveGridTop);
        }
        for (ClassSkillSyncPayload.Talent talent : talents) {
            int iconLeft = talentLeft(left, columns, talent.column());
            // Rows stack down from a fixed grid top; row 2 lands at top + 70 + 2 * 42 = top + 154.
            int iconTop = top + passiveGridTop + talent.row() * PASSIVE_ROW_STEP;
            renderTalentIcon(graphics, branch, talent, iconLeft, iconTop, mouseX, mouseY);
        }
    }

    private void renderTalentColumnLabels(GuiGraphics graphics, List<ClassSkillSyncPayload.Talent> talents,
                                          int branchLeft, int branchTop, int columns,
                                          int mouseX, int mouseY) {
        for (int column = 0; column < columns; column++) {
            int currentColumn = column;
            // A column's caption comes from its topmost talent (lowest row). A column with no
            // talent, or whose top talent has no effects, gets no caption.
            ClassSkillSyncPayload.Talent root = talents.stream()
                    .filter(talent -> talent.column() == currentColumn)
                    .min(Comparator.comparingInt(ClassSkillSyncPayload.Talent::row))
                    .orElse(null);
            if (root == null || root.effects().isEmpty()) continue;
            // The caption text is the stat name of that talent's first effect.
            Component label = SafeTranslation.component("stat.megacore."
                    + root.effects().getFirst().statId());
            ClassSkillTreeLayout.PassiveLane lane = ClassSkillTreeLayout.passiveLane(
                    branchLeft, branchWidth(), columns, column);
            ClassSkillTreeLayout.PassiveLabel labelLayout = ClassSkillTreeLayout.passiveLabel(
                    label.getString(), lane.labelWidth(), font::width);
            int labelTop = branchTop + PASSIVE_LABEL_TOP;
            // The lines are centered in the 25 px caption box: two 10 px lines start (25 - 20) / 2
            // = 2 px down, and a taller block is pinned to the top.
            int textTop = labelTop + Math.max(0, (PASSIVE_LABEL_HEIGHT
                    - labelLayout.lines().size() * PASSIVE_LABEL_LINE_HEIGHT) / 2);
            // The scissor clips the caption to its lane so long text cannot spill into a
            // neighbouring column; it is disabled again before any other drawing.
            graphics.enableScissor(lane.labelLeft(), labelTop,
                    lane.labelLeft() + lane.labelWidth(), labelTop + PASSIVE_LABEL_HEIGHT);
            for (int line = 0; line < labelLayout.lines().size(); line++) {
                graphics.drawCenteredString(font, labelLayout.lines().get(line), lane.centerX(),
                        textTop + line * PASSIVE_LABEL_LINE_HEIGHT, TEXT_SECONDARY);
            }
            graphics.disableScissor();
            // Only a shortened caption shows its full text as a tooltip when hovered.
            if (labelLayout.truncated() && inside(mouseX, mouseY, lane.labelLeft(),
                    labelTop, lane.labelWidth(), PASSIVE_LABEL_HEIGHT)) {
                hoveredTitle = label;
            }
        }
    }

    private void renderTalentConnection(GuiGraphics graphics, ClassSkillSyncPayload.Branch branch,
                                        ClassSkillSyncPayload.Talent talent, int branchLeft,
                                        int branchTop, int columns, int passiveGridTop) {
        for (String prerequisiteId : talent.prerequisites()) {
            ClassSkillSyncPayload.Talent prerequisite = ClientClassSkillState.findTalent(prerequisiteId).orElse(null);
            // Prerequisites that are unknown or belong to another branch get no line, because only
            // this branch's grid positions are known here.
            if (prerequisite == null || !prerequisite.branchId().equals(branch.id())) continue;
            // Elbow connector: down from the bottom center of the prerequisite to the midpoint,
            // across, then down to the top center of this talent. For rows 0 and 1, y1 = top +
            // 104, y2 = top + 112 and middle = top + 108.
            int x1 = talentLeft(branchLeft, columns, prerequisite.column()) + NODE_SIZE / 2;
            int y1 = branchTop + passiveGridTop + prerequisite.row() * PASSIVE_ROW_STEP + NODE_SIZE;
            int x2 = talentLeft(branchLeft, columns, talent.column()) + NODE_SIZE / 2;
            int y2 = branchTop + passiveGridTop + talent.row() * PASSIVE_ROW_STEP;
            // Lines from an unlocked prerequisite are blended 72 % toward the branch accent; all
            // others are a flat gray.
            int color = prerequisite.unlocked() ? mixColor(0xFF6C5E49, branch.accentColor(), 0.72F) : 0xFF48443F;
            int middleY = (y1 + y2) / 2;
            // Each segment is 4 px thick, and the vertical pieces overlap the horizontal one so
            // the corners have no gaps.
            graphics.fill(x1 - 2, y1, x1 + 2, middleY + 2, color);
            graphics.fill(Math.min(x1, x2) - 2, middleY - 1, Math.max(x1, x2) + 2, middleY + 2, color);
            graphics.fill(x2 - 2, middleY, x2 + 2, y2, color);
        }
    }

    private void renderSkillIcon(GuiGraphics graphics, ClassSkillSyncPayload.Node node, int left, int top, int mouseX, int mouseY) {
        boolean selected = selectedKind == SelectionKind.SKILL && node.id().equals(selectedId);
        int border = SkillLearningStyle.border(node.unlocked());
        int background = SkillLearningStyle.background(node.unlocked());
        // The frame and the hitbox use the same 44 px square, so a click lands exactly on what is
        // drawn.
        renderNodeFrame(graphics, left, top, ACTIVE_NODE_SIZE, background, border, selected);
        renderIcon(graphics, node.iconId(), left + 4, top + 4, ACTIVE_NODE_SIZE - 8, node.unlocked());
        iconHitboxes.add(new IconHitbox(node.id(), SelectionKind.SKILL, left, top, ACTIVE_NODE_SIZE));
        if (inside(mouseX, mouseY, left, top, ACTIVE_NODE_SIZE, ACTIVE_NODE_SIZE)) {
            hoveredTitle = SafeTranslation.component(node.titleKey());
        }
    }

    private void renderTalentIcon(GuiGraphics graphics, ClassSkillSyncPayload.Branch branch, ClassSkillSyncPayload.Talent talent, int left, int top, int mouseX, int mouseY) {
        boolean selected = selectedKind == SelectionKind.TALENT && talent.id().equals(selectedId);
        int background = SkillLearningStyle.background(talent.unlocked());
        int border = SkillLearningStyle.border(talent.unlocked());
        renderNodeFrame(graphics, left, top, NODE_SIZE, background, border, selected);
        renderIcon(graphics, talent.iconId(), left + 3, top + 3, NODE_SIZE - 6, talent.unlocked());
        // A cost badge appears only for talents costing more than one point, right-aligned in the
        // bottom corner of the icon.
        if (talent.cost() > 1) {
            Component cost = Component.literal(Integer.toString(talent.cost()));
            int badgeLeft = left + NODE_SIZE - font.width(cost) - 7;
            graphics.fill(badgeLeft - 2, top + NODE_SIZE - 12, left + NODE_SIZE - 2, top + NODE_SIZE - 2, 0xD07A2F24);
            graphics.drawString(font, cost, badgeLeft, top + NODE_SIZE - 11, 0xFFFFE1B2, false);
        }
        iconHitboxes.add(new IconHitbox(talent.id(), SelectionKind.TALENT, left, top, NODE_SIZE));
        if (inside(mouseX, mouseY, left, top, NODE_SIZE, NODE_SIZE)) {
            hoveredTitle = SafeTranslation.component(talent.titleKey());
        }
    }

    /**
     * Two overlapping fills make a plus shape, leaving notched 3 px corners; the four border
     * strips are 2 px thick and stop short of those corners. A selected frame gets a light gold
     * outline 2 px outside it.
     */
    private void renderNodeFrame(GuiGraphics graphics, int left, int top, int size, int background, int border, boolean selected) {
        graphics.fill(left + 3, top, left + size - 3, top + size, background);
        graphics.fill(left, top + 3, left + size, top + size - 3, background);
        graphics.fill(left + 3, top, left + size - 3, top + 2, border);
        graphics.fill(left + 3, top + size - 2, left + size - 3, top + size, border);
        graphics.fill(left, top + 3, left + 2, top + size - 3, border);
        graphics.fill(left + size - 2, top + 3, left + size, top + size - 3, border);
        if (selected) graphics.renderOutline(left - 2, top - 2, size + 4, size + 4, 0xFFFFD66B);
    }

    private void renderIcon(GuiGraphics graphics, String rawId, int left, int top, int size, boolean learned) {
        // Icons are resolved in order. OwnedSkillIcons may draw the icon itself. Otherwise a gui/
        // path is read from textures/<path>.png as a 64 px image, a spell/ path as a 16 px image,
        // and anything else is treated as an item id. An id namespace:gui/x maps to
        // namespace:textures/gui/x.png.
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        if (OwnedSkillIcons.render(graphics, id, left, top, size, learned)) return;
        if (id != null && id.getPath().startsWith("gui/")) {
            ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(
                    id.getNamespace(), "textures/" + id.getPath() + ".png");
            graphics.blit(SkillIconTextures.INSTANCE.texture(texture, learned), left, top, size, size,
                    0F, 0F, CUSTOM_ICON_TEXTURE_SIZE, CUSTOM_ICON_TEXTURE_SIZE,
                    CUSTOM_ICON_TEXTURE_SIZE, CUSTOM_ICON_TEXTURE_SIZE);
            return;
        }
        if (id != null && id.getPath().startsWith("spell/")) {
            ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(
                    id.getNamespace(), "textures/" + id.getPath() + ".png");
            graphics.blit(SkillIconTextures.INSTANCE.texture(texture, learned), left, top, size, size,
                    0F, 0F, 16, 16, 16, 16);
            return;
        }
        // Items always draw at 16 px, centered in the square; a 36 px square gives an offset of
        // (36 - 16) / 2 = 10.
        ItemStack stack = itemStack(rawId);
        graphics.renderItem(stack, left + Math.max(0, (size - 16) / 2),
                top + Math.max(0, (size - 16) / 2));
    }

    private void renderDetails(GuiGraphics graphics) {
        int top = detailTop();
        int left = panelLeft() + 10;
        int right = panelRight() - 10;
        graphics.fill(left, top, right, panelBottom() - 10, CARD_BACKGROUND);
        // The outline and the 4 px left stripe use the selection's accent color: gold for skills
        // and the branch color for talents.
        graphics.renderOutline(left, top, right - left, panelBottom() - 10 - top, selectedAccentColor());
        graphics.fill(left, top, left + 4, panelBottom() - 10, selectedAccentColor());

        Component selectedTitle = selectedTitle();
        Component description = selectedDescription();
        // Without both a title and a description, for example when nothing is selected or the
        // selected id is no longer in the synced state, only a prompt is drawn and no action
        // button appears.
        if (selectedTitle == null || description == null) {
            graphics.drawString(font, Component.translatable("screen.megacore.skill_tree.select_skill"),
                    left + 14, top + 13, TEXT_SECONDARY, false);
            return;
        }

        String iconId = selectedIconId();
        int iconLeft = left + 12;
        int iconTop = top + 8;
        // The details icon always uses the selected frame style, in a larger 48 px frame.
        renderNodeFrame(graphics, iconLeft, iconTop, 48,
                SkillLearningStyle.background(selectedLearned()),
                SkillLearningStyle.border(selectedLearned()), true);
        renderIcon(graphics, iconId, iconLeft + 4, iconTop + 4, 40, selectedLearned());

        // The text column starts 60 px right of the icon frame's left edge, clear of the 48 px
        // frame.
        int textLeft = iconLeft + 60;
        graphics.drawString(font, selectedTitle, textLeft, top + 8, TEXT_PRIMARY, true);
        Component status = selectedStatus();
        graphics.drawString(font, status, textLeft, top + 21, selectedStatusColor(), false);
        int y = top + 35;
        // The wrap width stops 14 px before the unlock button but never drops below 100 px.
        int textWidth = Math.max(100, unlockLeft() - textLeft - 14);
        int renderedLines = 0;
        // Only the first three wrapped lines are drawn; y tracks where the next block of text
        // goes.
        for (FormattedCharSequence line : font.split(description, textWidth)) {
            if (renderedLines >= DETAIL_DESCRIPTION_LINES) break;
            graphics.drawString(font, line, textLeft, y, TEXT_SECONDARY, false);
            y += 10;
            renderedLines++;
        }
        // For an unlocked skill, the current rank's text follows the description. If the skill's
        // slot mapping reports a key conflict, the first line of a red warning appears below it.
        if (selectedKind == SelectionKind.SKILL) {
            ClassSkillSyncPayload.Node node = ClientClassSkillState.find(selectedId).orElse(null);
            if (node != null && node.unlocked() && node.currentRank() > 0) {
                Component rankDescription = currentRankDescription(node);
                graphics.drawString(font, rankDescription, textLeft, y + 2, GOLD, false);
                if (node.slotIndex() >= 0
                        && ClassTechniqueHudOverlay.hasConflict(minecraft, ClientEvents.classSkillMapping(node.slotIndex()))) {
                    Component key = ClassTechniqueHudOverlay.physicalKeyLabel(ClientEvents.classSkillMapping(node.slotIndex()));
                    Component warning = Component.translatable(
                            "screen.megacore.skill_tree.key_conflict", key);
                    List<FormattedCharSequence> warningLines = font.split(warning, textWidth);
                    if (!warningLines.isEmpty()) {
                        graphics.drawString(font, warningLines.getFirst(), textLeft, y + 14, 0xFFE05252, false);
                    }
                }
            }
        } else if (selectedKind == SelectionKind.TALENT) {
            ClassSkillSyncPayload.Talent talent = ClientClassSkillState.findTalent(selectedId).orElse(null);
            if (talent != null) {
                // The singular and plural keys keep the cost wording correct for a one-point
                // talent.
                Component costLabel = talent.cost() == 1
                        ? Component.translatable("screen.megacore.skill_tree.talent_cost_one")
                        : Component.translatable("screen.megacore.skill_tree.talent_cost_many", talent.cost());
                graphics.drawString(font, costLabel, textLeft, y + 2, GOLD, false);
            }
        }
        // An unlocked skill shows the upgrade button in the narrower upgrade rectangle, and
        // everything else shows the unlock button. mouseClicked tests these same two rectangles.
        if (selectedKind == SelectionKind.SKILL) {
            ClassSkillSyncPayload.Node node = ClientClassSkillState.find(selectedId).orElse(null);
            if (node != null && node.unlocked()) {
                drawActionButton(graphics, skillUpgradeLeft(), actionTop(), skillUpgradeWidth(), activeUpgradeText(node), canUpgradeSelected());
                return;
            }
        }
        drawActionButton(graphics, unlockLeft(), actionTop(), unlockWidth(), selectedButtonText(), canUnlockSelected());
    }

    private void drawActionButton(GuiGraphics graphics, int left, int top, int width, Component label, boolean enabled) {
        // Buttons are 24 px tall; an enabled button gets a warmer fill, a gold outline and
        // brighter text.
        int buttonColor = enabled ? 0xFF805C2B : 0xFF35312D;
        graphics.fill(left, top, left + width, top + 24, buttonColor);
        graphics.renderOutline(left, top, width, 24, enabled ? GOLD : CARD_BORDER);
        graphics.drawCenteredString(font, label, left + width / 2, top + 8, enabled ? 0xFFFFE4A4 : TEXT_SECONDARY);
    }

    private void renderStatsPage(GuiGraphics graphics, int mouseX, int mouseY) {
        // The stats panel takes the page area inset by 18 px on each side.
        characterStats.render(graphics, font, panelLeft() + 18, contentTop() + 8,
                panelWidth() - 36, panelBottom() - contentTop() - 24, mouseX, mouseY);
    }

    @Override
    public void tick() {
        super.tick();
        // Counts only while the stats page is shown. Every 20th tick (about one second at the
        // normal tick rate) it resets the counter and asks for a fresh sync, so the stats stay
        // current.
        if (page != Page.STATS || ++statsRefreshTicks < 20) return;
        statsRefreshTicks = 0;
        PacketDistributor.sendToServer(new RequestClassSkillSyncPayload());
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // On the stats page the scroll wheel moves the stats list and is consumed.
        if (page == Page.STATS) {
            characterStats.scroll(vertical);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    private boolean selectedLearned() {
        // renderDetails calls this only after selectedTitle found an entry, so selectedKind is
        // SKILL or TALENT there.
        return selectedKind == SelectionKind.SKILL
                ? ClientClassSkillState.find(selectedId).map(ClassSkillSyncPayload.Node::unlocked).orElse(false)
                : ClientClassSkillState.findTalent(selectedId).map(ClassSkillSyncPayload.Talent::unlocked).orElse(false);
    }

    private Component selectedTitle() {
        if (selectedKind == SelectionKind.SKILL) {
            // Returns null when the id is missing from the synced state; renderDetails then shows
            // the prompt instead.
            return ClientClassSkillState.find(selectedId).map(node -> SafeTranslation.component(node.titleKey())).orElse(null);
        }
        if (selectedKind == SelectionKind.TALENT) {
            return ClientClassSkillState.findTalent(selectedId).map(talent -> SafeTranslation.component(talent.titleKey())).orElse(null);
        }
        return null;
    }

    private Component selectedDescription() {
        if (selectedKind == SelectionKind.SKILL) {
            // A skill description is the cast price line for the local player, a newline, then the
            // description text. copy() turns the returned Component into a MutableComponent so it
            // can be appended to. node.id() has to be a valid resource location, because parse,
            // unlike tryParse, throws on malformed input.
            return ClientClassSkillState.find(selectedId)
                    .map(node -> ClientSkillCastGate.price(minecraft.player,
                            ResourceLocation.parse(node.id())).copy()
                            .append("\n")
                            .append(SafeTranslation.component(node.descriptionKey())))
                    .orElse(null);
        }
        if (selectedKind == SelectionKind.TALENT) {
            return ClientClassSkillState.findTalent(selectedId).map(this::talentEffectDescription).orElse(null);
        }
        return null;
    }

    private Component talentEffectDescription(ClassSkillSyncPayload.Talent talent) {
        MutableComponent description = Component.empty();
        // Effects are joined with " • ". stamina_capacity uses its own translation key, separate
        // from the other stats, and each key receives the stat name and the amount.
        for (int index = 0; index < talent.effects().size(); index++) {
            if (index > 0) description.append(Component.literal(" • "));
            ClassSkillSyncPayload.TalentEffect effect = talent.effects().get(index);
            description.append(SafeTranslation.component(
                    effect.statId().equals("stamina_capacity")
                            ? "screen.megacore.skill_tree.talent_effect_flat"
                            : "screen.megacore.skill_tree.talent_effect",
                    Component.translatable("stat.megacore." + effect.statId()),
                    effect.amount()));
        }
        return description;
    }

    private String selectedIconId() {
        if (selectedKind == SelectionKind.SKILL) {
            // A missing entry falls back to the barrier id, which renderIcon draws as a barrier
            // item.
            return ClientClassSkillState.find(selectedId).map(ClassSkillSyncPayload.Node::iconId).orElse("minecraft:barrier");
        }
        if (selectedKind == SelectionKind.TALENT) {
            return ClientClassSkillState.findTalent(selectedId).map(ClassSkillSyncPayload.Talent::iconId).orElse("minecraft:barrier");
        }
        return "minecraft:barrier";
    }

    private String selectedBranchId() {
        // Only talents have a branch; any other selection yields an empty id.
        if (selectedKind == SelectionKind.TALENT) {
            return ClientClassSkillState.findTalent(selectedId).map(ClassSkillSyncPayload.Talent::branchId).orElse("");
        }
        return "";
    }

    private int selectedAccentColor() {
        // Skills use gold and talents use their branch accent. When no branch matches, the color
        // falls back to the same value as GOLD_DARK.
        if (selectedKind == SelectionKind.SKILL) return GOLD;
        String branchId = selectedBranchId();
        return ClientClassSkillState.branches().stream()
                .filter(branch -> branch.id().equals(branchId))
                .mapToInt(ClassSkillSyncPayload.Branch::accentColor)
                .findFirst()
                .orElse(0xFF7A5B2C);
    }

    private Component selectedStatus() {
        // Skill status: a rank line once unlocked (with the slot label when slotted), otherwise
        // whether the quest requirement is met.
        if (selectedKind == SelectionKind.SKILL) {
            ClassSkillSyncPayload.Node node = ClientClassSkillState.find(selectedId).orElse(null);
            if (node == null) return Component.empty();
            if (node.unlocked()) {
                if (node.slotIndex() < 0) {
                    return Component.translatable("screen.megacore.skill_tree.active_rank_status",
                            node.currentRank(), node.maxRank());
                }
                // isWarriorPage is true on both active pages, so a slotted skill viewed there uses
                // the spell-slot key; the slotted-rank key below only serves other pages.
                if (isWarriorPage()) {
                    return Component.translatable(
                            "screen.megacore.skill_tree.active_spell_slot_rank",
                            activeSlotLabel(node.slotIndex()), node.currentRank(),
                            node.maxRank());
                }
                return Component.translatable("screen.megacore.skill_tree.active_slotted_rank",
                        activeSlotLabel(node.slotIndex()),
                        node.currentRank(), node.maxRank());
            }
            return SafeTranslation.component(node.questRequirementMet()
                    ? "screen.megacore.skill_tree.requirements_met"
                    : "screen.megacore.skill_tree.quest_required");
        }
        if (selectedKind == SelectionKind.TALENT) {
            ClassSkillSyncPayload.Talent talent = ClientClassSkillState.findTalent(selectedId).orElse(null);
            if (talent == null) return Component.empty();
            if (talent.unlocked()) return Component.translatable("screen.megacore.skill_tree.unlocked");
            // Talent checks run in a fixed order and the first failure is reported: prerequisites
            // first (an id that cannot be found counts as missing), then points invested in the
            // branch, then available talent points.
            boolean missingPrerequisite = talent.prerequisites().stream()
                    .anyMatch(prerequisite -> ClientClassSkillState.findTalent(prerequisite).map(candidate -> !candidate.unlocked()).orElse(true));
            if (missingPrerequisite) return Component.translatable("screen.megacore.skill_tree.previous_required");
            // Invested points count as 0 when the talent's branch is not in the synced list.
            int invested = ClientClassSkillState.branches().stream()
                    .filter(branch -> branch.id().equals(talent.branchId()))
                    .mapToInt(ClassSkillSyncPayload.Branch::investedPoints)
                    .findFirst()
                    .orElse(0);
            if (invested < talent.requiredInvestment()) {
                return Component.translatable("screen.megacore.skill_tree.branch_required", talent.requiredInvestment());
            }
            if (ClientClassSkillState.availableTalentPoints() < talent.cost()) {
                return Component.translatable("screen.megacore.skill_tree.no_points");
            }
            return Component.translatable("screen.megacore.skill_tree.available");
        }
        return Component.empty();
    }

    private int selectedStatusColor() {
        // Gold when an unlock is possible, green when the selection is already learned, otherwise
        // a muted red.
        if (canUnlockSelected()) return GOLD;
        boolean unlockedSkill = selectedKind == SelectionKind.SKILL
                && ClientClassSkillState.find(selectedId).map(ClassSkillSyncPayload.Node::unlocked).orElse(false);
        boolean unlockedTalent = selectedKind == SelectionKind.TALENT
                && ClientClassSkillState.findTalent(selectedId).map(ClassSkillSyncPayload.Talent::unlocked).orElse(false);
        return unlockedSkill || unlockedTalent ? UNLOCKED : 0xFFC7856F;
    }

    private boolean canUnlockSelected() {
        // Always blocked while a request is pending; otherwise the unlock rule comes from
        // ClientClassSkillState.
        if (awaitingServer || selectedId == null) return false;
        if (selectedKind == SelectionKind.SKILL) {
            return ClientClassSkillState.find(selectedId).map(ClientClassSkillState::canUnlock).orElse(false);
        }
        if (selectedKind == SelectionKind.TALENT) {
            return ClientClassSkillState.findTalent(selectedId).map(ClientClassSkillState::canUnlockTalent).orElse(false);
        }
        return false;
    }

    private boolean canUpgradeSelected() {
        // Upgrades exist only for skills, and they are also blocked while a request is pending.
        if (awaitingServer || selectedKind != SelectionKind.SKILL || selectedId == null) return false;
        return ClientClassSkillState.find(selectedId).map(ClientClassSkillState::canUpgrade).orElse(false);
    }

    private Component currentRankDescription(ClassSkillSyncPayload.Node node) {
        // Rank descriptions are stored one per rank, rank 1 at index 0, so rank 3 reads index 2. A
        // rank of 0, or one beyond the list, yields empty text.
        if (node.currentRank() <= 0 || node.currentRank() > node.rankDescriptionKeys().size()) {
            return Component.empty();
        }
        return SafeTranslation.component(node.rankDescriptionKeys().get(node.currentRank() - 1));
    }

    private Component activeUpgradeText(ClassSkillSyncPayload.Node node) {
        // Label order: saving while a request is pending, then max rank, then no technique points,
        // otherwise the next rank number (rank 2 shows 3).
        if (awaitingServer) return Component.translatable("screen.megacore.skill_tree.saving");
        if (node.currentRank() >= node.maxRank()) {
            return Component.translatable("screen.megacore.skill_tree.active_max_rank");
        }
        if (ClientClassSkillState.availableTechniquePoints() <= 0) {
            return Component.translatable("screen.megacore.skill_tree.no_technique_points");
        }
        return Component.translatable("screen.megacore.skill_tree.active_upgrade", node.currentRank() + 1);
    }

    private Component selectedButtonText() {
        // Short-key counterpart of selectedStatus for the unlock button. Unknown ids, and skills
        // that pass every check, fall through to the plain unlock label, and talents costing more
        // than one point show their cost.
        if (awaitingServer) return Component.translatable("screen.megacore.skill_tree.saving");
        if (selectedKind == SelectionKind.SKILL) {
            ClassSkillSyncPayload.Node node = ClientClassSkillState.find(selectedId).orElse(null);
            if (node != null && node.unlocked()) return Component.translatable("screen.megacore.skill_tree.unlocked");
            if (node != null && !node.questRequirementMet()) {
                return Component.translatable("screen.megacore.skill_tree.quest_required_short");
            }
            if (node != null && ClientClassSkillState.availableTechniquePoints() <= 0) {
                return Component.translatable("screen.megacore.skill_tree.no_technique_points");
            }
        }
        if (selectedKind == SelectionKind.TALENT) {
            ClassSkillSyncPayload.Talent talent = ClientClassSkillState.findTalent(selectedId).orElse(null);
            if (talent != null && talent.unlocked()) return Component.translatable("screen.megacore.skill_tree.unlocked");
            if (talent != null) {
                boolean missingPrerequisite = talent.prerequisites().stream()
                        .anyMatch(prerequisite -> ClientClassSkillState.findTalent(prerequisite)
                                .map(candidate -> !candidate.unlocked()).orElse(true));
                if (missingPrerequisite) return Component.translatable("screen.megacore.skill_tree.previous_required_short");
                int invested = ClientClassSkillState.branches().stream()
                        .filter(branch -> branch.id().equals(talent.branchId()))
                        .mapToInt(ClassSkillSyncPayload.Branch::investedPoints)
                        .findFirst()
                        .orElse(0);
                if (invested < talent.requiredInvestment()) {
                    return Component.translatable("screen.megacore.skill_tree.branch_required_short",
                            talent.requiredInvestment());
                }
            }
            if (talent != null && ClientClassSkillState.availableTalentPoints() < talent.cost()) {
                return Component.translatable("screen.megacore.skill_tree.no_points");
            }
            if (talent != null && talent.cost() > 1) {
                return Component.translatable("screen.megacore.skill_tree.unlock_cost", talent.cost());
            }
        }
        return Component.translatable("screen.megacore.skill_tree.unlock");
    }

    private void unlockSelected() {
        // Records the revision before sending, so render can tell when a newer state has arrived.
        awaitingServer = true;
        awaitingRevision = ClientClassSkillState.revision();
        if (selectedKind == SelectionKind.SKILL) {
            PacketDistributor.sendToServer(new UnlockClassSkillPayload(selectedId));
        } else if (selectedKind == SelectionKind.TALENT) {
            PacketDistributor.sendToServer(new UnlockClassTalentPayload(selectedId));
        }
    }

    private void upgradeSelected() {
        // Same locking as unlockSelected; mouseClicked calls this only after canUpgradeSelected
        // has passed.
        awaitingServer = true;
        awaitingRevision = ClientClassSkillState.revision();
        PacketDistributor.sendToServer(new UpgradeClassSkillPayload(selectedId));
    }

    private void selectFirstForPage() {
        // Clears the pending lock and selects the first item of the new page, or leaves the id
        // null when the page is empty. The stats and enchantment pages leave the selection
        // untouched.
        awaitingServer = false;
        if (isActivePage()) {
            selectedKind = SelectionKind.SKILL;
            selectedId = activeNodes().isEmpty() ? null : activeNodes().getFirst().id();
        } else if (page == Page.PASSIVE) {
            selectedKind = SelectionKind.TALENT;
            selectedId = ClientClassSkillState.talents().isEmpty() ? null : ClientClassSkillState.talents().getFirst().id();
        }
    }

    private ItemStack itemStack(String rawId) {
        // Ids that cannot be parsed or are not registered become a barrier item instead of
        // failing.
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
            return new ItemStack((ItemLike) BuiltInRegistries.ITEM.get(id));
        }
        return new ItemStack(Items.BARRIER);
    }

    private int talentLeft(int branchLeft, int columns, int column) {
        return ClassSkillTreeLayout.passiveNodeLeft(branchLeft, branchWidth(), columns, column, NODE_SIZE);
    }

    /**
     * Cuts the plain text so that the text plus the ellipsis fits maxWidth. The result is a
     * literal, so the original styling is lost. A non-positive width returns the label unchanged.
     */
    private Component boundedLabel(Component label, int maxWidth) {
        if (maxWidth <= 0 || font.width(label) <= maxWidth) return label;
        String suffix = "…";
        int available = Math.max(0, maxWidth - font.width(suffix));
        return Component.literal(font.plainSubstrByWidth(label.getString(), available) + suffix);
    }

    private int branchLeft(int index) {
        // Branches are equal columns separated by BRANCH_GAP, starting 10 px inside the panel.
        // With three branches on an 840 px panel the width is (840 - 20 - 16) / 3 = 268, and
        // branch 1 starts at panelLeft + 286.
        return panelLeft() + 10 + index * (branchWidth() + BRANCH_GAP);
    }

    private int branchWidth() {
        // An empty branch list counts as one branch, which avoids division by zero, and the width
        // never drops below 1.
        int count = Math.max(1, ClientClassSkillState.branches().size());
        return Math.max(1, (panelWidth() - 20 - BRANCH_GAP * (count - 1)) / count);
    }

    private int contentTop() {
        return panelTop() + HEADER_HEIGHT;
    }

    private int branchesTop() {
        return contentTop() + 8;
    }

    private int passiveGridTop() {
        return PASSIVE_GRID_TOP_WITHOUT_ACTIVE;
    }

    private int detailTop() {
        // The details card runs from here down to 10 px above the panel bottom, which gives it
        // DETAIL_HEIGHT of space.
        return panelBottom() - DETAIL_HEIGHT - 10;
    }

    /**
     * Action buttons sit 62 px into the details card: the unlock button spans from 158 to 22 px
     * inside the right edge, and the upgrade button from 148 to 22 px.
     */
    private int unlockLeft() { return panelRight() - 158; }
    private int actionTop() { return detailTop() + 62; }
    private int unlockWidth() { return 136; }
    private int activeActionWidth() { return 126; }
    private int activeUpgradeLeft() { return panelRight() - 148; }
    private int skillUpgradeLeft() { return activeUpgradeLeft(); }
    private int skillUpgradeWidth() { return activeActionWidth(); }

    private int activeTabLeft() {
        return panelLeft() + 12;
    }

    private int passiveTabLeft() {
        return activeTabLeft() + schoolTabWidth() * 2;
    }

    private int statsTabLeft() {
        return activeTabLeft() + schoolTabWidth() * 3;
    }

    private int tabsTop() {
        return panelTop() + 25;
    }

    private int panelLeft() {
        // The panel is centered. When its minimum size exceeds the window, panelLeft goes negative
        // and the panel overflows both sides equally.
        return (width - panelWidth()) / 2;
    }

    private int panelRight() {
        return panelLeft() + panelWidth();
    }

    private int panelTop() {
        return (height - panelHeight()) / 2;
    }

    private int panelBottom() {
        return panelTop() + panelHeight();
    }

    /**
     * Pages other than stats clamp the window width minus margins to between 560 and 840 px: a 700
     * px window gives 680, and a 500 px window still gives 560. The stats page gets its size from
     * ClassSkillTreeLayout, so every derived position shifts when switching to it.
     */
    private int panelWidth() { return page == Page.STATS
            ? ClassSkillTreeLayout.statPanelSize(width, MAX_PANEL_WIDTH)
            : Math.max(560, Math.min(MAX_PANEL_WIDTH, width - SCREEN_MARGIN * 2)); }
    /**
     * Height follows the same rule as width, with bounds of 380 and 440 px outside the stats page.
     */
    private int panelHeight() { return page == Page.STATS
            ? ClassSkillTreeLayout.statPanelSize(height, MAX_PANEL_HEIGHT)
            : Math.max(380, Math.min(MAX_PANEL_HEIGHT, height - SCREEN_MARGIN * 2)); }

    private static int mixColor(int first, int second, float secondWeight) {
        // Blends each color channel linearly, with the weight clamped to 0..1 and alpha forced to
        // full. Mixing black and white at 0.5 gives round(127.5) = 128 per channel, which is
        // 0xFF808080.
        float weight = Math.clamp(secondWeight, 0F, 1F);
        int red = Math.round(((first >> 16) & 0xFF) * (1F - weight) + ((second >> 16) & 0xFF) * weight);
        int green = Math.round(((first >> 8) & 0xFF) * (1F - weight) + ((second >> 8) & 0xFF) * weight);
        int blue = Math.round((first & 0xFF) * (1F - weight) + (second & 0xFF) * weight);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    private static boolean inside(double mouseX, double mouseY, int left, int top, int width, int height) {
        // Half-open test: the left and top edges count as inside, the right and bottom edges do
        // not.
        return mouseX >= left && mouseX < left + width && mouseY >= top && mouseY < top + height;
    }

    /**
     * ACTIVE and ARCHER share the active skill renderer and differ only in which nodes activeNodes
     * returns.
     */
    private enum Page {
        ACTIVE,
        ARCHER,
        PASSIVE,
        STATS,
        ENCHANTMENTS
    }

    /**
     * NONE holds only until a default is chosen; selectFirstForPage on an empty page keeps SKILL
     * or TALENT and sets the id to null.
     */
    private enum SelectionKind {
        NONE,
        SKILL,
        TALENT
    }

    /**
     * Square click area recorded during render: the top-left corner and side length, plus the id
     * and kind to select on a click.
     */
    private record IconHitbox(String id, SelectionKind kind, int x, int y, int size) {
    }
}
