/*
 * Draws the client screen of the soul hearth menu: a combat card and a utility card, each with an
 * action button. Each card shows the companion placed in its socket, whether that companion is
 * active, recovering or ready, and how full its cargo is. All socket data is read from the menu on
 * each draw. The two buttons are created in init and refreshed on every containerTick, so their
 * labels and enabled states follow the menu's current data. Clicks are not acted on locally:
 * clickSocket sends the socket number (0 for combat, 1 for utility) as a container button id
 * through the game mode. Empty upgrade slots get a '+' marker and a hint tooltip.
 */
package com.elneren.megacompanions.client;

import com.elneren.megacompanions.api.CompanionDefinition;
import com.elneren.megacompanions.content.SoulHearthBlockEntity;
import com.elneren.megacompanions.content.SoulHearthMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class CompanionHearthScreen
    extends AbstractContainerScreen<SoulHearthMenu> {

    private static final int PANEL_WIDTH = 250;
    private static final int PANEL_HEIGHT = 232;
    private static final int BUTTON_WIDTH = 60;

    /**
     * Kept so updateButtons can change the label and active flag after creation. These fields are
     * null until init runs, which updateButton checks for.
     */
    private Button combatButton;
    private Button utilityButton;

    public CompanionHearthScreen(
        SoulHearthMenu hearthMenu,
        Inventory inventory,
        Component title
    ) {
        super(hearthMenu, inventory, title);
        imageWidth = PANEL_WIDTH;
        imageHeight = PANEL_HEIGHT;
        titleLabelX = 8;
        titleLabelY = 8;
        inventoryLabelX = 44;
        inventoryLabelY = 139;
    }

    @Override
    protected void init() {
        super.init();
        // Buttons start with empty text because updateButtons, called at the end of init, sets
        // each label. Bounds are absolute, so they are recomputed on every init after super.init
        // has set leftPos and topPos.
        combatButton = addRenderableWidget(
            Button.builder(Component.empty(), ignored -> clickSocket(0))
                .bounds(leftPos + 174, topPos + 40, BUTTON_WIDTH, 20)
                .build()
        );
        utilityButton = addRenderableWidget(
            Button.builder(Component.empty(), ignored -> clickSocket(1))
                .bounds(leftPos + 174, topPos + 96, BUTTON_WIDTH, 20)
                .build()
        );
        updateButtons();
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // Refreshing on every tick lets a button switch between recall, wait and summon without
        // reopening the screen.
        updateButtons();
    }

    @Override
    public void render(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        float partialTicks
    ) {
        super.render(graphics, mouseX, mouseY, partialTicks);
        renderTooltip(graphics, mouseX, mouseY);
        // renderTooltip only appears over filled slots and this hint only over empty ones, so at
        // most one tooltip is shown.
        renderEmptyUpgradeTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public void renderBackground(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        float partialTicks
    ) {
        graphics.fill(0, 0, width, height, 0xA8000000);
        renderBg(graphics, partialTicks, mouseX, mouseY);
    }

    @Override
    protected void renderBg(
        GuiGraphics graphics,
        float partialTicks,
        int mouseX,
        int mouseY
    ) {
        graphics.fill(leftPos - 3, topPos - 3,
            leftPos + imageWidth + 3, topPos + imageHeight + 3, 0xFF493852);
        graphics.fill(leftPos, topPos,
            leftPos + imageWidth, topPos + imageHeight, 0xFF17131C);
        graphics.fill(leftPos, topPos,
            leftPos + imageWidth, topPos + 3, 0xFF9B68C0);

        // Each card is 52 pixels tall, placed at y 24 and y 80. The accent colors match those
        // passed to drawSocketLabels: red for combat, blue for utility.
        drawCard(graphics, 8, 24, 234, 52, 0xFFC96565);
        drawCard(graphics, 8, 80, 234, 52, 0xFF6B9FC5);

        for (int index = 0; index < menu.slots.size(); index++) {
            Slot slot = menu.getSlot(index);
            drawSlot(graphics, slot.x, slot.y);
        }
    }

    @Override
    protected void renderLabels(
        GuiGraphics graphics,
        int mouseX,
        int mouseY
    ) {
        graphics.drawCenteredString(
            font,
            title,
            imageWidth / 2,
            10,
            0xFFE9D7F4
        );
        // The arguments are the socket, then the card's top y. Text rows sit at top+7, top+22 and
        // top+36.
        drawSocketLabels(graphics, 0, 24, 0xFFC96565);
        drawSocketLabels(graphics, 1, 80, 0xFF6B9FC5);
        drawUpgradeMarker(graphics, 0, 42);
        drawUpgradeMarker(graphics, 1, 98);
        graphics.drawString(
            font,
            playerInventoryTitle,
            inventoryLabelX,
            inventoryLabelY,
            0xFFB9AFBE,
            false
        );
    }

    /**
     * Fills one card's text column at x 66, truncated to 102 pixels. With no companion, it draws
     * the role name in the card color plus an empty-socket note, then returns. Otherwise it draws
     * the companion name in light text, then a status picked in priority order: active; then
     * recovering with the remaining seconds while recoverySeconds is above zero; else ready.
     */
    private void drawSocketLabels(
        GuiGraphics graphics,
        int socket,
        int top,
        int roleColor
    ) {
        CompanionDefinition definition = menu.definitionAt(socket);
        Component companion = definition == null
            ? Component.translatable(
                socket == 0
                    ? "screen.megacompanions.hearth.role.combat"
                    : "screen.megacompanions.hearth.role.utility"
            )
            : Component.translatable(definition.nameKey());
        drawTruncated(graphics, companion, 66, top + 7, 102,
            definition == null ? roleColor : 0xFFE9E5EC, true);

        if (definition == null) {
            drawTruncated(graphics,
                Component.translatable(
                    "screen.megacompanions.hearth.socket.empty.short"
                ), 66, top + 22, 102, 0xFFE4A15B, false);
            return;
        }

        Component availability;
        int availabilityColor;
        if (menu.isActive(socket)) {
            availability = Component.translatable(
                "screen.megacompanions.hearth.active"
            );
            availabilityColor = 0xFF79C77B;
        } else if (menu.recoverySeconds(socket) > 0) {
            availability = Component.translatable(
                "screen.megacompanions.hearth.recovering.short",
                menu.recoverySeconds(socket)
            );
            availabilityColor = 0xFFE4A15B;
        } else {
            availability = Component.translatable(
                "screen.megacompanions.hearth.socket.ready.short"
            );
            availabilityColor = 0xFF86B8D8;
        }
        drawTruncated(graphics, availability, 66, top + 22, 102,
            availabilityColor, true);
        // A cargo row appears only when the socket has at least one cargo slot, shown as occupied
        // over total, for example 3 and 9.
        if (menu.totalCargoSlots(socket) > 0) {
            drawTruncated(graphics,
                Component.translatable(
                    "screen.megacompanions.hearth.cargo.short",
                    menu.occupiedCargoSlots(socket),
                    menu.totalCargoSlots(socket)
                ), 66, top + 36, 102, 0xFFB5ACBC, false);
        }
    }

    private void updateButtons() {
        updateButton(combatButton, 0);
        updateButton(utilityButton, 1);
    }

    /**
     * Follows the same status order as drawSocketLabels. An empty socket gives a disabled dash,
     * active gives recall, recovering gives a disabled wait, and anything else gives summon.
     * Recall and summon share one click handler and differ only in their label.
     */
    private void updateButton(
        Button button,
        int socket
    ) {
        // Guards calls made before init has created the buttons.
        if (button == null) {
            return;
        }
        CompanionDefinition definition = menu.definitionAt(socket);
        if (definition == null) {
            button.setMessage(Component.literal("—"));
            button.active = false;
        } else if (menu.isActive(socket)) {
            button.setMessage(Component.translatable(
                "screen.megacompanions.hearth.button.recall"));
            button.active = true;
        } else if (menu.recoverySeconds(socket) > 0) {
            button.setMessage(Component.translatable(
                "screen.megacompanions.hearth.button.wait"));
            button.active = false;
        } else {
            button.setMessage(Component.translatable(
                "screen.megacompanions.hearth.button.summon"));
            button.active = true;
        }
    }

    private void clickSocket(
        int socket
    ) {
        // With no client or no game mode, the click is dropped without sending anything.
        if (minecraft == null || minecraft.gameMode == null) {
            return;
        }
        // Sends this menu's container id with the socket number, 0 or 1, as the button id.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, socket);
    }

    private void drawCard(
        GuiGraphics graphics,
        int x,
        int y,
        int width,
        int height,
        int accent
    ) {
        graphics.fill(leftPos + x, topPos + y,
            leftPos + x + width, topPos + y + height, 0xFF211B28);
        graphics.fill(leftPos + x, topPos + y,
            leftPos + x + 4, topPos + y + height, accent);
    }

    private void drawSlot(
        GuiGraphics graphics,
        int x,
        int y
    ) {
        graphics.fill(leftPos + x - 1, topPos + y - 1,
            leftPos + x + 17, topPos + y + 17, 0xFF67596F);
        graphics.fill(leftPos + x, topPos + y,
            leftPos + x + 16, topPos + y + 16, 0xFF0D0A10);
    }

    /**
     * plainSubstrByWidth keeps the longest prefix of the plain string that fits maxWidth pixels.
     * No ellipsis is added, and any styling on the component is lost through getString.
     */
    private void drawTruncated(
        GuiGraphics graphics,
        Component text,
        int x,
        int y,
        int maxWidth,
        int color,
        boolean shadow
    ) {
        graphics.drawString(font,
            font.plainSubstrByWidth(text.getString(), maxWidth),
            x, y, color, shadow);
    }

    /**
     * The index from upgradeSlotFor is used directly as a menu slot index. The '+' is drawn at x
     * 50 only while that slot is empty: grey when no companion is placed, violet otherwise.
     */
    private void drawUpgradeMarker(
        GuiGraphics graphics,
        int socket,
        int y
    ) {
        int slotIndex = SoulHearthBlockEntity.upgradeSlotFor(socket);
        if (menu.getSlot(slotIndex).hasItem()) {
            return;
        }
        int markerColor = menu.definitionAt(socket) == null
            ? 0xFF5F5666
            : 0xFFB58BD3;
        graphics.drawCenteredString(font, "+", 50, y + 4, markerColor);
    }

    private void renderEmptyUpgradeTooltip(
        GuiGraphics graphics,
        int mouseX,
        int mouseY
    ) {
        if (hoveredSlot == null || hoveredSlot.hasItem()) {
            return;
        }
        // Checks only sockets 0 and 1, matching the two cards. It picks the requires_seal key when
        // the socket has no companion definition, and the socket key otherwise.
        for (int socket = 0; socket < 2; socket++) {
            if (hoveredSlot == menu.getSlot(
                SoulHearthBlockEntity.upgradeSlotFor(socket)
            )) {
                graphics.renderTooltip(
                    font,
                    Component.translatable(menu.definitionAt(socket) == null
                        ? "screen.megacompanions.upgrade.requires_seal"
                        : "screen.megacompanions.upgrade.socket"),
                    mouseX,
                    mouseY
                );
                return;
            }
        }
    }
}
