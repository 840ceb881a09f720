/*
 * Draws the client screen for a companion's equipment menu entirely from flat colored rectangles
 * and text. The screen shows a framed dark panel with a weapon card and an armor card, and an
 * outlined well behind every slot the menu declares. render lets the base container screen draw
 * the background, slots and items. It then adds the normal item tooltip and, when the cursor is
 * over an empty equipment slot, a hint for that slot. Slot positions are read from the menu, so
 * the drawn wells follow wherever the menu places its slots.
 */
package com.elneren.megacompanions.client;

import com.elneren.megacompanions.content.CompanionEquipment;
import com.elneren.megacompanions.content.CompanionEquipmentMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class CompanionEquipmentScreen
    extends AbstractContainerScreen<CompanionEquipmentMenu> {

    /**
     * Panel size in pixels. The constructor copies it into imageWidth and imageHeight, which the
     * base screen uses to center the panel and compute leftPos and topPos.
     */
    private static final int PANEL_WIDTH = 220;
    private static final int PANEL_HEIGHT = 204;

    public CompanionEquipmentScreen(
        CompanionEquipmentMenu menu,
        Inventory inventory,
        Component title
    ) {
        super(menu, inventory, title);
        imageWidth = PANEL_WIDTH;
        imageHeight = PANEL_HEIGHT;
        titleLabelX = 8;
        titleLabelY = 8;
        inventoryLabelX = 29;
        // A y of 110 places the player-inventory caption just below the two cards, which end at y
        // 102. renderLabels reads these fields rather than fixed numbers.
        inventoryLabelY = 110;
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
        renderEmptyEquipmentTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public void renderBackground(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        float partialTicks
    ) {
        // super.renderBackground is not called, so this translucent black fill over the whole
        // window is the only dimming before the panel is drawn.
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
        // Layers are drawn back to front: a border rectangle 3 pixels larger on every side, then
        // the panel body over it, then a 3-pixel accent strip along the top edge.
        graphics.fill(leftPos - 3, topPos - 3,
            leftPos + imageWidth + 3, topPos + imageHeight + 3, 0xFF493852);
        graphics.fill(leftPos, topPos,
            leftPos + imageWidth, topPos + imageHeight, 0xFF17131C);
        graphics.fill(leftPos, topPos,
            leftPos + imageWidth, topPos + 3, 0xFFC96565);

        // Two cards span y 24 to 102, the weapon card on x 8–98 and the armor card on x 102–212.
        // Each card gets a 4-pixel colored stripe on its left edge.
        graphics.fill(leftPos + 8, topPos + 24,
            leftPos + 98, topPos + 102, 0xFF211B28);
        graphics.fill(leftPos + 102, topPos + 24,
            leftPos + 212, topPos + 102, 0xFF211B28);
        graphics.fill(leftPos + 8, topPos + 24,
            leftPos + 12, topPos + 102, 0xFFC96565);
        graphics.fill(leftPos + 102, topPos + 24,
            leftPos + 106, topPos + 102, 0xFF8D80BA);

        // Covers every menu slot, player inventory included. slot.x and slot.y are relative to the
        // panel, and drawSlot offsets them by leftPos and topPos.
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
        // Coordinates here are panel-relative because the base screen translates to leftPos and
        // topPos before calling renderLabels.
        graphics.drawCenteredString(font, title, imageWidth / 2, 10, 0xFFE9D7F4);
        graphics.drawString(font,
            Component.translatable("screen.megacompanions.equipment.weapon"),
            18, 31, 0xFFE9E5EC, false);
        graphics.drawString(font,
            Component.translatable("screen.megacompanions.equipment.armor"),
            126, 31, 0xFFE9E5EC, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX,
            inventoryLabelY, 0xFFB9AFBE, false);
    }

    private void drawSlot(
        GuiGraphics graphics,
        int x,
        int y
    ) {
        // Draws an 18×18 frame one pixel outside the 16×16 item area, then the well over it. For a
        // slot at x 8, the frame spans 7 up to 25 and the well spans 8 up to 24.
        graphics.fill(leftPos + x - 1, topPos + y - 1,
            leftPos + x + 17, topPos + y + 17, 0xFF67596F);
        graphics.fill(leftPos + x, topPos + y,
            leftPos + x + 16, topPos + y + 16, 0xFF0D0A10);
    }

    private void renderEmptyEquipmentTooltip(
        GuiGraphics graphics,
        int mouseX,
        int mouseY
    ) {
        // Only an empty hovered slot gets the hint, because renderTooltip already covers filled
        // ones.
        if (hoveredSlot == null || hoveredSlot.hasItem()) {
            return;
        }
        // Treats the first SLOT_COUNT menu slots as the equipment slots in order, so index n
        // selects the key ending in .slot.n. A hovered inventory slot matches none of them, and
        // nothing is drawn.
        for (int slot = 0; slot < CompanionEquipment.SLOT_COUNT; slot++) {
            if (hoveredSlot == menu.getSlot(slot)) {
                graphics.renderTooltip(
                    font,
                    Component.translatable(
                        "screen.megacompanions.equipment.slot." + slot
                    ),
                    mouseX,
                    mouseY
                );
                return;
            }
        }
    }
}
