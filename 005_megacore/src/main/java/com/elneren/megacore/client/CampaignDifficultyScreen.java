/*
 * Shows a modal screen where the player picks one of three campaign difficulties and sends the
 * choice to the server. Three cards share one geometry helper set, which is used both for drawing
 * and for click hit-tests. Clicking a card changes the selection and the confirm button label.
 * Confirming locks the screen into a submitting state and sends the chosen id in a single packet.
 * The screen cannot be dismissed with Escape.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.ChooseCampaignDifficultyPayload;
import com.elneren.megacore.world.CampaignDifficulty;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CampaignDifficultyScreen extends SharpInWorldScreen {
    private static final int MAX_PANEL_WIDTH = 720, MAX_PANEL_HEIGHT = 240, CARD_GAP = 10;
    private static final OwnedScreenFrame.Spec FRAME = OwnedScreenFrame.Spec.centered(
            MAX_PANEL_WIDTH, MAX_PANEL_HEIGHT, 300, 120, 40);

    /**
     * Starts as the difficulty passed in and changes only through card clicks.
     */
    private CampaignDifficulty selected;
    private Button confirmButton;
    /**
     * Set once on confirm and never cleared here, so clicks and resubmits stay blocked for the
     * rest of the screen's life.
     */
    private boolean submitting;

    public CampaignDifficultyScreen(CampaignDifficulty current) {
        super(Component.translatable("screen.megacore.difficulty.title"));
        selected = current;
    }

    @Override
    protected OwnedScreenFrame.Spec frameSpec() { return FRAME; }

    @Override protected void initFrameContents() {
        // The button is at most 190 wide and keeps 16 pixels of margin on each side of narrower
        // panels.
        int buttonWidth = Math.min(190, panelWidth() - 32);
        // The button sits 27 pixels above the panel bottom, below the footer notice drawn at
        // panelBottom - 43.
        confirmButton = addRenderableWidget(Button.builder(confirmMessage(selected), button -> submitSelection())
                .bounds((width - buttonWidth) / 2, panelBottom() - 27, buttonWidth, 20)
                .build());
    }

    @Override protected void renderFrameHeader(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int centerX = frame().panel().left() + frame().panel().width() / 2;
        int headerTop = frame().header().top();
        graphics.drawCenteredString(font, title, centerX, headerTop + 9, 0xFFF0D9A0);
        graphics.drawCenteredString(font, Component.translatable("screen.megacore.difficulty.subtitle"),
                centerX, headerTop + 24, 0xFFB8BBC2);
    }

    @Override protected void renderFrameContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The indexes 0 to 2 must match the order of CampaignDifficulty.values(), because
        // mouseClicked maps a card index back through that array.
        renderCard(graphics, CampaignDifficulty.EASY, 0, mouseX, mouseY);
        renderCard(graphics, CampaignDifficulty.NORMAL, 1, mouseX, mouseY);
        renderCard(graphics, CampaignDifficulty.HARD, 2, mouseX, mouseY);
        renderFooter(graphics);
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets are checked first, so a click on the confirm button is never taken as a card
        // click.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        // Only the primary button selects a card, and selection is frozen while a submission is
        // pending.
        if (button != 0 || submitting) return false;
        for (int index = 0; index < CampaignDifficulty.values().length; index++) {
            if (insideCard(mouseX, mouseY, index)) {
                selected = CampaignDifficulty.values()[index];
                confirmButton.setMessage(confirmMessage(selected));
                return true;
            }
        }
        return false;
    }

    /**
     * Escape is disabled, so the screen can only close once a difficulty has been confirmed.
     */
    @Override public boolean shouldCloseOnEsc() { return false; }

    private void submitSelection() {
        // This guard keeps a double activation from sending two packets.
        if (submitting) return;
        submitting = true;
        confirmButton.active = false;
        confirmButton.setMessage(Component.translatable("screen.megacore.difficulty.saving"));
        PacketDistributor.sendToServer(new ChooseCampaignDifficultyPayload(selected.id()));
    }

    private void renderCard(GuiGraphics graphics, CampaignDifficulty difficulty, int index, int mouseX, int mouseY) {
        int left = cardLeft(index), right = left + cardWidth(), top = cardTop(), bottom = cardBottom();
        boolean active = selected == difficulty, hovered = insideCard(mouseX, mouseY, index);
        int accent = accent(difficulty);
        // The selected state takes priority over hover for the fill, the outline and the top
        // strip.
        graphics.fill(left, top, right, bottom, active ? 0xFF30343B : hovered ? 0xFF252A31 : 0xFF1B1E24);
        graphics.renderOutline(left, top, cardWidth(), bottom - top,
                active ? accent : hovered ? 0xFF777B83 : 0xFF494D54);
        graphics.fill(left, top, right, top + 4, active || hovered ? accent : 0xFF565A61);
        // A dark 24×24 square is centered behind the 16×16 item icon, which is inset 4 pixels.
        graphics.fill((left + right) / 2 - 12, top + 10, (left + right) / 2 + 12, top + 34, 0xFF101217);
        graphics.renderItem(icon(difficulty), (left + right) / 2 - 8, top + 14);
        graphics.drawCenteredString(font, Component.translatable("screen.megacore.difficulty." + difficulty.id()),
                (left + right) / 2, top + 40, active ? accent : 0xFFF1F1F1);
        graphics.drawCenteredString(font,
                Component.translatable("screen.megacore.difficulty." + difficulty.id() + ".outgoing"),
                (left + right) / 2, top + 57, 0xFFD7D9DE);
        graphics.drawCenteredString(font,
                Component.translatable("screen.megacore.difficulty." + difficulty.id() + ".incoming"),
                (left + right) / 2, top + 70, 0xFFD7D9DE);
        // The description wraps to the card width minus padding, but never to less than 44 pixels.
        var description = font.split(
                Component.translatable("screen.megacore.difficulty." + difficulty.id() + ".description"),
                Math.max(44, cardWidth() - 18));
        int lineIndex = 0;
        for (FormattedCharSequence line : description) {
            // Only the first three wrapped lines are drawn, so a long description cannot run into
            // the footer.
            if (lineIndex >= 3) break;
            graphics.drawCenteredString(font, line, (left + right) / 2, top + 87 + lineIndex * 10, 0xFF9EA1A8);
            lineIndex++;
        }
    }

    /**
     * The shared notice wraps to the panel width less 32, and at most two lines are drawn.
     */
    private void renderFooter(GuiGraphics graphics) {
        var messageLines = font.split(Component.translatable("screen.megacore.difficulty.shared_notice"),
                panelWidth() - 32);
        int line = 0;
        for (var text : messageLines) {
            if (line >= 2) break;
            graphics.drawCenteredString(font, text, width / 2, panelBottom() - 43 + line * 10, 0xFF9EA1A8);
            line++;
        }
    }

    private ItemStack icon(CampaignDifficulty difficulty) {
        return switch (difficulty) {
            case EASY -> new ItemStack(Items.GOLDEN_APPLE);
            case NORMAL -> new ItemStack(Items.IRON_SWORD);
            case HARD -> new ItemStack(Items.NETHERITE_SWORD);
        };
    }

    private Component confirmMessage(CampaignDifficulty difficulty) {
        return Component.translatable("screen.megacore.difficulty.confirm_difficulty",
                Component.translatable("screen.megacore.difficulty." + difficulty.id()));
    }

    private int accent(CampaignDifficulty difficulty) {
        return switch (difficulty) {
            case EASY -> 0xFF68A86B;
            case NORMAL -> 0xFFD6A84B;
            case HARD -> 0xFFC85A52;
        };
    }

    /**
     * The bounds are half-open, so adjacent cards never both report a hit on a shared edge pixel.
     */
    private boolean insideCard(double mouseX, double mouseY, int index) {
        return mouseX >= cardLeft(index) && mouseX < cardLeft(index) + cardWidth()
                && mouseY >= cardTop() && mouseY < cardBottom();
    }

    /**
     * For a 720-wide panel, cardWidth is (720-24-20)/3 = 225, so the third card starts at left+482
     * and ends at left+707.
     */
    private int cardLeft(int index) { return panelLeft() + 12 + index * (cardWidth() + CARD_GAP); }
    private int cardWidth() { return (panelWidth() - 24 - CARD_GAP * 2) / 3; }
    private int cardTop() { return frame().content().top(); }
    /**
     * Cards end 54 pixels above the panel bottom, which leaves room for the footer and the confirm
     * button.
     */
    private int cardBottom() { return panelBottom() - 54; }

    private int panelLeft() { return frame().panel().left(); }
    private int panelBottom() { return frame().panel().bottom(); }
    private int panelWidth() { return frame().panel().width(); }
}
