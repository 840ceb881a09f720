/*
 * Shows a two-card class picker inside a centered frame: the player clicks a card to preview a
 * class, then presses one confirm button that sends a ChooseClassPayload to the server. All
 * geometry is recomputed from frame() on each call rather than cached, including card positions,
 * button bounds and click hit tests. Clicks go to widgets through super first, then to the card
 * hit tests. select records the choice and relabels the button. submitSelection sets the
 * submitting flag, after which this screen ignores card clicks and sends nothing more. Escape does
 * not close the screen.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.network.ChooseClassPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Class picker with one card per selectable class. The client only previews the chosen card and
 * submits a choice packet after the player confirms it.
 */
public final class ClassSelectionScreen extends SharpInWorldScreen {
    private static final int MAX_PANEL_WIDTH = 640;
    private static final int MAX_PANEL_HEIGHT = 206;
    private static final int CARD_GAP = 10;
    /**
     * Emblem PNGs are sampled whole at this size and scaled down to EMBLEM_SIZE by the blit in
     * renderClassCard.
     */
    private static final int EMBLEM_TEXTURE_SIZE = 128;
    private static final int EMBLEM_SIZE = 56;
    private static final OwnedScreenFrame.Spec FRAME = OwnedScreenFrame.Spec.centered(
        MAX_PANEL_WIDTH, MAX_PANEL_HEIGHT, 240, 100, 40);
    private static final ResourceLocation WARRIOR_EMBLEM =
        ResourceLocation.fromNamespaceAndPath("megacore", "textures/gui/class_selection/warrior.png");
    private static final ResourceLocation ARCHER_EMBLEM =
        ResourceLocation.fromNamespaceAndPath("megacore", "textures/gui/class_selection/archer.png");

    /**
     * Starts at NONE, which matches neither card, so nothing is highlighted and the confirm button
     * stays inactive until a card is clicked.
     */
    private PlayerClass selectedClass = PlayerClass.NONE;
    private Button confirmButton;
    /**
     * Set once the choice packet is sent and never cleared by this screen; it blocks both card
     * clicks and repeat submissions.
     */
    private boolean submitting;

    public ClassSelectionScreen() {
        super(Component.translatable("screen.megacore.class_select.title"));
    }

    @Override
    protected OwnedScreenFrame.Spec frameSpec() {
        return FRAME;
    }

    @Override
    protected void initFrameContents() {
        // Capped at 180 but shrinks to keep 16 px on each side of a narrow panel; it is centered
        // on the screen width and sits 11 px below cardBottom, which is 45 px above the panel
        // bottom.
        int buttonWidth = Math.min(180, panelWidth() - 32);
        confirmButton = addRenderableWidget(Button.builder(
                Component.translatable("screen.megacore.class_select.confirm"),
                button -> submitSelection())
            .bounds((this.width - buttonWidth) / 2, panelBottom() - 34, buttonWidth, 22)
            .build());
        // Stays disabled until select picks a selectable class.
        confirmButton.active = false;
    }

    @Override
    protected void renderFrameHeader(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int centerX = frame().panel().left() + frame().panel().width() / 2;
        int top = frame().header().top();
        graphics.drawCenteredString(font, this.title, centerX, top + 9, 0xFFF0D9A0);
        graphics.drawCenteredString(font,
            Component.translatable("screen.megacore.class_select.subtitle"),
            centerX,
            top + 24,
            0xFF9EA1A8);
    }

    @Override
    protected void renderFrameContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderClassCard(graphics, PlayerClass.WARRIOR, warriorCardLeft(), mouseX, mouseY);
        renderClassCard(graphics, PlayerClass.ARCHER, archerCardLeft(), mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets, including the confirm button, get the click before the card hit tests; button 0
        // is the primary mouse button.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        // After submitting, card clicks are ignored, so the selection cannot change while the
        // packet is in flight.
        if (button != 0 || submitting) return false;
        if (isInsideCard(mouseX, mouseY, warriorCardLeft())) {
            select(PlayerClass.WARRIOR);
            return true;
        }
        if (isInsideCard(mouseX, mouseY, archerCardLeft())) {
            select(PlayerClass.ARCHER);
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    private void select(PlayerClass playerClass) {
        selectedClass = playerClass;
        // The label is rebuilt with the translated class name as an argument, e.g. the
        // confirm_class key formatted with the warrior name.
        confirmButton.active = playerClass.isSelectable();
        Component className = Component.translatable("class.megacore." + playerClass.id());
        confirmButton.setMessage(Component.translatable(
            "screen.megacore.class_select.confirm_class", className));
    }

    private void submitSelection() {
        // Guards against a second press sending a duplicate packet, even though the button is also
        // disabled below.
        if (!selectedClass.isSelectable() || submitting) return;
        submitting = true;
        confirmButton.active = false;
        confirmButton.setMessage(Component.translatable("screen.megacore.class_select.waiting"));
        // Only the class id goes to the server; the client changes nothing locally beyond this
        // screen's own state.
        PacketDistributor.sendToServer(new ChooseClassPayload(selectedClass.id()));
    }

    private void renderClassCard(GuiGraphics graphics, PlayerClass playerClass, int left, int mouseX, int mouseY) {
        int right = left + cardWidth();
        int top = cardTop();
        int bottom = cardBottom();
        boolean selected = selectedClass == playerClass;
        boolean hovered = isInsideCard(mouseX, mouseY, left);
        int accent = accent(playerClass);
        // A selected card blends 18% of its accent into the dark base, which for the warrior
        // accent gives 0xFF3C2C2B (see mixColor); hovering only lightens it to a fixed grey.
        int background = selected ? mixColor(0xFF1B1E24, accent, 0.18F)
            : hovered ? 0xFF252A31 : 0xFF1B1E24;
        graphics.fill(left, top, right, bottom, background);
        graphics.renderOutline(left, top, cardWidth(), bottom - top,
            selected ? accent : hovered ? 0xFF777B83 : 0xFF494D54);
        // The top stripe is 4 px when selected and 2 px otherwise; the left bar starts below it at
        // top + 4.
        graphics.fill(left, top, right, top + (selected ? 4 : 2),
            selected || hovered ? accent : 0xFF565A61);
        graphics.fill(left + 1, top + 4, left + 5, bottom - 1,
            selected ? accent : 0xFF565A61);

        int emblemLeft = left + 13;
        int emblemTop = top + 16;
        // A 3 px dark border box surrounds the 56 px emblem.
        graphics.fill(emblemLeft - 3, emblemTop - 3, emblemLeft + EMBLEM_SIZE + 3,
            emblemTop + EMBLEM_SIZE + 3, 0xFF111318);
        graphics.renderOutline(emblemLeft - 3, emblemTop - 3, EMBLEM_SIZE + 6, EMBLEM_SIZE + 6,
            selected ? accent : 0xFF464A51);
        graphics.blit(classEmblem(playerClass), emblemLeft, emblemTop,
            EMBLEM_SIZE, EMBLEM_SIZE,
            0, 0, EMBLEM_TEXTURE_SIZE, EMBLEM_TEXTURE_SIZE,
            EMBLEM_TEXTURE_SIZE, EMBLEM_TEXTURE_SIZE);

        int headingLeft = emblemLeft + EMBLEM_SIZE + 12;
        Component className = Component.translatable("class.megacore."
            + playerClass.id());
        Component weapon = Component.translatable(
            "screen.megacore.class_select." + playerClass.id() + ".weapon");
        graphics.drawString(font, className, headingLeft, top + 16, selected ? accent : 0xFFF1F1F1, true);
        graphics.drawString(font, weapon, headingLeft, top + 32, 0xFFD7C7A5, false);
        // The summary fills the card to the right of the emblem less 12 px of padding, never
        // narrower than 48 px, and shows at most three lines.
        drawWrapped(graphics, Component.translatable(
            "screen.megacore.class_select." + playerClass.id() + ".summary"),
            headingLeft, top + 50, Math.max(48, right - headingLeft - 12), 3, 0xFF9EA1A8);
    }

    private void drawWrapped(GuiGraphics graphics, Component text, int left, int top,
                             int maxWidth, int maxLines, int color) {
        int lineIndex = 0;
        // Lines are spaced 10 px apart; lines past maxLines are dropped silently, with no
        // ellipsis.
        for (FormattedCharSequence line : font.split(text, maxWidth)) {
            if (lineIndex >= maxLines) break;
            graphics.drawString(font, line, left, top + lineIndex * 10, color, false);
            lineIndex++;
        }
    }

    private ResourceLocation classEmblem(PlayerClass playerClass) {
        // Only WARRIOR and ARCHER have cards, and renderClassCard is called only with those two,
        // so any other class is an error.
        return switch (playerClass) {
            case WARRIOR -> WARRIOR_EMBLEM;
            case ARCHER -> ARCHER_EMBLEM;
            default -> throw new IllegalArgumentException("Unavailable class card: " + playerClass);
        };
    }

    private int accent(PlayerClass playerClass) {
        return switch (playerClass) {
            case WARRIOR -> 0xFFD26A4A;
            case ARCHER -> 0xFF68A86B;
            default -> throw new IllegalArgumentException("Unavailable class card: " + playerClass);
        };
    }

    /**
     * Bounds are half-open, so the 10 px gap between the cards belongs to neither card and clicks
     * there fall through.
     */
    private boolean isInsideCard(double mouseX, double mouseY, int left) {
        return mouseX >= left && mouseX < left + cardWidth()
            && mouseY >= cardTop() && mouseY < cardBottom();
    }

    private int warriorCardLeft() {
        return panelLeft() + 12;
    }

    private int archerCardLeft() {
        return warriorCardLeft() + cardWidth() + CARD_GAP;
    }

    private int cardWidth() {
        // Two cards share the panel width after 12 px margins on each side and the gap, e.g. a 640
        // px panel gives (640 - 24 - 10) / 2 = 303 px; the result is never below 1.
        return Math.max(1, (panelWidth() - 24 - CARD_GAP) / 2);
    }

    private int cardTop() {
        return frame().content().top();
    }

    private int cardBottom() {
        return panelBottom() - 45;
    }

    private int panelLeft() {
        return frame().panel().left();
    }

    private int panelBottom() {
        return frame().panel().bottom();
    }

    private int panelWidth() {
        return frame().panel().width();
    }

    /**
     * Blends each RGB channel linearly and rounds, ignores both input alphas, and forces full
     * opacity. Example: 0xFF1B1E24 with 0xFFD26A4A at 0.18 gives red 27*0.82 + 210*0.18 = 59.94,
     * which rounds to 60 (0x3C), so the result is 0xFF3C2C2B.
     */
    private static int mixColor(int first, int second, float secondWeight) {
        float weight = Math.clamp(secondWeight, 0.0F, 1.0F);
        int red = Math.round(((first >> 16) & 0xFF) * (1.0F - weight)
            + ((second >> 16) & 0xFF) * weight);
        int green = Math.round(((first >> 8) & 0xFF) * (1.0F - weight)
            + ((second >> 8) & 0xFF) * weight);
        int blue = Math.round((first & 0xFF) * (1.0F - weight)
            + (second & 0xFF) * weight);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }
}
