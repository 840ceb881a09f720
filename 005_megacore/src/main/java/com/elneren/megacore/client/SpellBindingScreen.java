/*
 * Client side of SpellBindingMenu. renderBg draws the panel, slot frames and a window of up to
 * nine offers; render adds a tooltip for the offer under the mouse; clicks and wheel events act on
 * that list. rowAt is the one hit test that maps the mouse through the current scroll to an offer
 * index, so drawing, tooltips, clicks and scrolling agree on every row. The offer list belongs to
 * the menu and can change size while the screen is open, so scroll is re-clamped against the
 * current count before it is used.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.SpellBindingActionPayload;
import com.elneren.megacore.spell.SpellBindingMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Spell binding table: book, lapis and scroll slots on the left, the offers the server pushed on
 * the right. Clicking an available offer binds it, or forgets it when already bound, echoing the
 * menu revision the offers came with.
 */
public final class SpellBindingScreen extends SharpContainerScreen<SpellBindingMenu> {
    /**
     * List geometry in GUI pixels relative to leftPos/topPos: nine 12-pixel rows make the list 108
     * pixels tall, from y 18 to 126.
     */
    static final int LIST_X = 40;
    static final int LIST_Y = 18;
    static final int LIST_WIDTH = 192;
    static final int ROW_HEIGHT = 12;
    static final int VISIBLE_ROWS = 9;
    /**
     * Index of the first offer shown, kept within 0..max(0, offers - 9).
     */
    private int scroll;
    /** Revision of the last action sent; a new one waits until the server changes it. */
    private int sentRevision = -1;

    public SpellBindingScreen(SpellBindingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 240;
        imageHeight = 230;
        inventoryLabelX = 64;
        inventoryLabelY = 137;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        // A 2-pixel border fill first, then the background over it.
        g.fill(x - 2, y - 2, x + imageWidth + 2, y + imageHeight + 2, 0xFF3B4763);
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF191B25);
        for (Slot slot : menu.slots) {
            // Each slot gets a one-pixel frame around its 16x16 area.
            g.fill(x + slot.x - 1, y + slot.y - 1, x + slot.x + 17, y + slot.y + 17, 0xFF48567A);
            g.fill(x + slot.x, y + slot.y, x + slot.x + 16, y + slot.y + 16, 0xFF32343B);
        }
        g.fill(x + LIST_X - 1, y + LIST_Y - 1, x + LIST_X + LIST_WIDTH + 1,
                y + LIST_Y + VISIBLE_ROWS * ROW_HEIGHT + 1, 0xFF48567A);
        g.fill(x + LIST_X, y + LIST_Y, x + LIST_X + LIST_WIDTH, y + LIST_Y + VISIBLE_ROWS * ROW_HEIGHT, 0xFF23263A);
        List<SpellBindingMenu.Offer> offers = menu.offers();
        // For example, 12 offers allow scroll 0..3; if the list drops to 5 offers, the maximum
        // becomes 0 and scroll snaps back to the top.
        scroll = Math.clamp(scroll, 0, Math.max(0, offers.size() - VISIBLE_ROWS));
        if (offers.isEmpty()) {
            g.drawWordWrap(font, Component.translatable("screen.megacore.spell_binding.empty"),
                    x + LIST_X + 4, y + LIST_Y + 4, LIST_WIDTH - 8, 0xFFB8BBC2);
            return;
        }
        // Already an absolute index, so it is compared with scroll + row; only available offers
        // get the hover highlight.
        int hovered = rowAt(mouseX, mouseY);
        for (int row = 0; row < VISIBLE_ROWS && scroll + row < offers.size(); row++) {
            SpellBindingMenu.Offer offer = offers.get(scroll + row);
            int top = y + LIST_Y + row * ROW_HEIGHT;
            if (scroll + row == hovered && offer.available()) {
                g.fill(x + LIST_X, top, x + LIST_X + LIST_WIDTH, top + ROW_HEIGHT, 0xFF3A4163);
            }
            // Grey for unavailable, gold for bound, light for an offer that can be bound.
            int color = !offer.available() ? 0xFF6D6F78 : offer.bound() ? 0xFFE5C174 : 0xFFE9E6F0;
            String name = name(offer).getString();
            // A bound offer shows the forget label in place of its level and lapis cost.
            String cost = offer.bound() ? Component.translatable("screen.megacore.spell_binding.forget").getString()
                    : Component.translatable("screen.megacore.spell_binding.cost", offer.cost(), offer.lapis()).getString();
            int costWidth = font.width(cost);
            // The name is cut to the width left after the cost and 12 pixels of padding; the cost
            // is right-aligned 3 pixels from the list edge.
            String shown = font.plainSubstrByWidth(name, LIST_WIDTH - costWidth - 12);
            g.drawString(font, shown, x + LIST_X + 3, top + 2, color, false);
            g.drawString(font, cost, x + LIST_X + LIST_WIDTH - costWidth - 3, top + 2, color, false);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int row = rowAt(mouseX, mouseY);
        if (row >= 0) {
            // rowAt only returns indexes below the offer count. Unavailable offers still get this
            // tooltip.
            SpellBindingMenu.Offer offer = menu.offers().get(row);
            g.renderComponentTooltip(font, List.of(name(offer),
                    Component.translatable("screen.megacore.spell_binding.requirement", offer.requirement())),
                    mouseX, mouseY);
        } else {
            // Outside the list, the usual slot and item tooltip applies.
            renderTooltip(g, mouseX, mouseY);
        }
    }

    /** A plain book offers the book types themselves; every other offer is a spell. */
    private Component name(SpellBindingMenu.Offer offer) {
        // For example, id "megacore:fireball" with no book in the first slot gives the key
        // "spell.megacore.fireball".
        ResourceLocation id = ResourceLocation.parse(offer.id());
        // Uses the menu's first slot, which holds the book.
        boolean conversion = menu.slots.getFirst().getItem().is(Items.BOOK);
        return Component.translatable((conversion ? "item." : "spell.") + id.getNamespace() + "." + id.getPath());
    }

    /** The offer index under the mouse, or -1. */
    private int rowAt(double mouseX, double mouseY) {
        double localX = mouseX - leftPos - LIST_X, localY = mouseY - topPos - LIST_Y;
        // Anything outside the list rectangle, including the border, is not a row.
        if (localX < 0 || localX >= LIST_WIDTH || localY < 0 || localY >= VISIBLE_ROWS * ROW_HEIGHT) return -1;
        // For example, scroll 2 and localY 30 give row 2 and index 4; the size check rejects empty
        // rows when fewer than nine offers remain.
        int index = scroll + (int) (localY / ROW_HEIGHT);
        return index < menu.offers().size() ? index : -1;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int row = rowAt(mouseX, mouseY);
        // Only the left button acts. A click on any row, even an unavailable one, is consumed, so
        // it never reaches the superclass.
        if (button == 0 && row >= 0) {
            SpellBindingMenu.Offer offer = menu.offers().get(row);
            // Because sentRevision starts at -1, the first click always sends. Clicks at the same
            // revision are dropped. The bound flag in the payload tells the server whether to
            // forget or to bind.
            if (offer.available() && sentRevision != menu.revision()) {
                sentRevision = menu.revision();
                PacketDistributor.sendToServer(new SpellBindingActionPayload(
                        menu.containerId, menu.revision(), offer.id(), offer.bound()));
            }
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // The wheel scrolls anywhere over the list rectangle, including blank rows below the last
        // offer.
        if (rowAt(mouseX, mouseY) >= 0 || (mouseX >= leftPos + LIST_X && mouseX < leftPos + LIST_X + LIST_WIDTH
                && mouseY >= topPos + LIST_Y && mouseY < topPos + LIST_Y + VISIBLE_ROWS * ROW_HEIGHT)) {
            // Wheel up (positive vertical) moves one row toward the top and wheel down one row
            // further, clamped like renderBg.
            scroll = Math.clamp(scroll + (vertical > 0 ? -1 : 1), 0, Math.max(0, menu.offers().size() - VISIBLE_ROWS));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }
}
