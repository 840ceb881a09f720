/*
 * Lets the player pick one enchantment kind accepted by the item in the menu and send an apply
 * request to the server. The kind list is rebuilt from menu.item() on every call to suitable().
 * renderBg, render and mouseClicked all lay it out on the same grid of 34-pixel cells, six per
 * row, so hit tests match the drawn icons. containerTick keeps the selection valid and decides
 * whether the apply button is enabled. A click on the button records the menu revision, so no
 * further request goes out until the server's revision changes.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.enchanting.EnchantmentKind;
import com.elneren.megacore.enchanting.EnchantmentKnowledge;
import com.elneren.megacore.enchanting.EnchantmentNetwork;
import com.elneren.megacore.enchanting.KnowledgeTableMenu;
import com.elneren.megacore.text.SafeTranslation;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;

public final class KnowledgeTableScreen extends SharpContainerScreen<KnowledgeTableMenu> {
    /**
     * The chosen kind, or null when no kind accepts the current item; it is replaced by the first
     * suitable kind whenever it drops out of the list.
     */
    private EnchantmentKind selected;
    /**
     * Menu revision for which an apply packet was last sent; -1 means none yet, so any real
     * revision differs and the first apply is allowed.
     */
    private int sentRevision = -1;
    private Button apply;
    /**
     * The panel is 320 by 232 GUI pixels; the superclass derives leftPos and topPos from these
     * sizes.
     */
    public KnowledgeTableScreen(KnowledgeTableMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); imageWidth = 320; imageHeight = 232; }
    @Override protected void init() {
        super.init();
        // The handler repeats the revision test from the enable check, so a click that lands
        // before the next tick cannot send a second packet for the same revision. The packet
        // identifies the kind by ordinal, so both sides must share the EnchantmentKind order.
        apply = addRenderableWidget(Button.builder(Component.translatable("enchanting.megacore.apply"), b -> {
            if (selected != null && sentRevision != menu.revision()) { sentRevision = menu.revision(); PacketDistributor.sendToServer(new EnchantmentNetwork.Apply(menu.containerId, menu.revision(), selected.ordinal())); }
        }).bounds(leftPos + 202, topPos + 116, 110, 20).build());
        // Running the tick logic once here makes the selection and button state correct on the
        // first frame.
        containerTick();
    }
    /**
     * Keeps EnchantmentKind declaration order; a kind's position in this list is its grid cell for
     * drawing, tooltips and clicks.
     */
    private List<EnchantmentKind> suitable() { return Arrays.stream(EnchantmentKind.values()).filter(k -> k.accepts(menu.item())).toList(); }
    @Override protected void containerTick() {
        super.containerTick();
        var kinds = suitable();
        if (selected == null || !kinds.contains(selected)) selected = kinds.isEmpty() ? null : kinds.getFirst();
        // Enabled only when a kind is selected, the client knows it, the item lacks it, no packet
        // is pending for this revision and a player exists who has infinite materials or at least
        // the kind's experience cost.
        if (apply != null) apply.active = selected != null && EnchantmentClient.knows(selected) && !EnchantmentKnowledge.has(menu.item(), selected)
                && sentRevision != menu.revision() && minecraft.player != null && (minecraft.player.hasInfiniteMaterials()
                || EnchantmentKnowledge.experience(minecraft.player) >= selected.experienceCost);
    }
    @Override protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        // Filling the larger rectangle first and the body over it leaves a 2-pixel border, then a
        // title bar strip is drawn.
        g.fill(x - 2, y - 2, x + imageWidth + 2, y + imageHeight + 2, 0xFF63523B);
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF191B25);
        g.fill(x + 3, y + 3, x + imageWidth - 3, y + 23, 0xFF292333);
        g.drawCenteredString(font, title, x + imageWidth / 2, y + 8, 0xFFE9D4AB);
        for (Slot slot : menu.slots) {
            // A 1-pixel frame around each 16-pixel slot background, drawn before the items render
            // on top.
            g.fill(x + slot.x - 1, y + slot.y - 1, x + slot.x + 17, y + slot.y + 17, 0xFF756448);
            g.fill(x + slot.x, y + slot.y, x + slot.x + 16, y + slot.y + 16, 0xFF34323B);
        }
        g.drawString(font, Component.translatable("enchanting.megacore.item"), x + 9, y + 29, 0xFFBBAA8D, false);
        var kinds = suitable();
        // With no suitable kind a wrapped hint stands in for the empty grid.
        if (kinds.isEmpty()) g.drawWordWrap(font, Component.translatable("enchanting.megacore.insert"), x + 70, y + 40, 231, 0xFFBBAA8D);
        for (int i = 0; i < kinds.size(); i++) {
            EnchantmentKind kind = kinds.get(i);
            // Cells step 40 pixels across and 36 down; e.g. index 7 is column 1, row 1, at x+108,
            // y+66.
            int sx = x + 68 + i % 6 * 40, sy = y + 30 + i / 6 * 36;
            g.renderOutline(sx, sy, 34, 34, selected == kind ? 0xFFE5C174 : 0xFF554854);
            EnchantmentClient.icon(g, kind, sx + 1, sy + 1, 32, EnchantmentClient.knows(kind));
            // The "+" marks kinds the item already has.
            if (EnchantmentKnowledge.has(menu.item(), kind)) g.drawString(font, "+", sx + 25, sy + 23, 0xFF82E4A3);
        }
        if (selected != null) {
            g.drawString(font, SafeTranslation.component(selected.titleKey()), x + 9, y + 84, 0xFFE9D4AB, false);
            // Status text checks applied first, then known, else unknown.
            g.drawString(font, SafeTranslation.component(EnchantmentKnowledge.has(menu.item(), selected) ? "enchanting.megacore.applied" : EnchantmentClient.knows(selected) ? "enchanting.megacore.known" : "enchanting.megacore.unknown"), x + 9, y + 98, 0xFFBBAA8D, false);
            // Players with infinite materials see a free label instead of the cost, matching the
            // rule that enables the button for them.
            Component cost = minecraft.player != null && minecraft.player.hasInfiniteMaterials()
                    ? Component.translatable("enchanting.megacore.creative_free")
                    : Component.translatable("enchanting.megacore.cost", selected.experienceCost);
            g.drawString(font, cost, x + 9, y + 116, 0xFF96CBAD, false);
        }
        if (minecraft.player != null) g.drawString(font, Component.translatable("enchanting.megacore.balance", EnchantmentKnowledge.experience(minecraft.player)), x + 9, y + 128, 0xFFBBAA8D, false);
        g.drawString(font, playerInventoryTitle, x + 77, y + 140, 0xFFBBAA8D, false);
    }
    /**
     * Empty so the default labels are not drawn over the custom layout; the inventory title is
     * drawn in renderBg instead.
     */
    @Override protected void renderLabels(GuiGraphics g, int x, int y) {}
    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Slot tooltips come first, so a kind tooltip drawn afterwards appears over them.
        renderTooltip(g, mouseX, mouseY);
        var kinds = suitable();
        for (int i = 0; i < kinds.size(); i++) {
            int x = leftPos + 68 + i % 6 * 40, y = topPos + 30 + i / 6 * 36;
            // Same cell geometry as renderBg with half-open bounds; the 6-pixel gap between cells
            // means at most one cell matches.
            if (mouseX >= x && mouseX < x + 34 && mouseY >= y && mouseY < y + 34)
                g.renderComponentTooltip(font, EnchantmentClient.tooltip(kinds.get(i), EnchantmentClient.knows(kinds.get(i))), mouseX, mouseY);
        }
    }
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button selects a kind. The first hit returns at once after refreshing the
        // button state. Any other click, including on the apply button or slots, goes to the
        // superclass.
        if (button == 0) {
            var kinds = suitable();
            for (int i = 0; i < kinds.size(); i++) {
                int x = leftPos + 68 + i % 6 * 40, y = topPos + 30 + i / 6 * 36;
                if (mouseX >= x && mouseX < x + 34 && mouseY >= y && mouseY < y + 34) { selected = kinds.get(i); containerTick(); return true; }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
