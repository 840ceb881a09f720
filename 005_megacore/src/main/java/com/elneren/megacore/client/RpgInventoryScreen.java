/*
 * Replaces the Curios inventory screen with a framed layout: init sizes the panel from
 * OwnedScreenFrame, then updateRenderButtons moves every menu slot to a position from
 * RpgInventoryLayout and RpgAccessoryRows and rebuilds the control widgets. The accessory scroll
 * row and the current page are shared state. Scrolling, page changes reported by the menu and the
 * cosmetics toggle all lead back to updateRenderButtons, which clamps the row through the layout.
 * render rebuilds when the menu's slot list has been swapped, then adds armor and empty-slot
 * tooltips, while renderBg, renderLabels and renderSlot paint panels, headings and placeholder
 * icons at the positions the layout assigned.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.combat.SimpleArmorRules;
import com.elneren.megacore.mixin.InventorySlotPositionAccessor;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.neoforge.network.PacketDistributor;

import top.theillusivec4.curios.client.gui.CosmeticButton;
import top.theillusivec4.curios.client.gui.CuriosScreen;
import top.theillusivec4.curios.client.gui.PageButton;
import top.theillusivec4.curios.client.gui.RenderButton;
import top.theillusivec4.curios.common.inventory.CosmeticCurioSlot;
import top.theillusivec4.curios.common.inventory.CurioSlot;
import top.theillusivec4.curios.common.inventory.container.CuriosContainer;
import top.theillusivec4.curios.common.network.client.CPacketPage;
import top.theillusivec4.curios.common.network.client.CPacketToggleCosmetics;
import top.theillusivec4.curios.common.network.client.CPacketToggleRender;

public final class RpgInventoryScreen extends CuriosScreen
{
    /**
     * Opaque ARGB colors: TEXT labels active buttons, MUTED is used for section headings and the
     * craft arrow, and ACCENT is used for the frame chrome, the defense readout and the trophy
     * slot edge.
     */
    private static final int TEXT = 0xFFE6DDCA;
    private static final int MUTED = 0xFFA99E89;
    private static final int ACCENT = 0xFFAD8B4E;

    /**
     * Set in init before super.init runs; while it is still null, updateRenderButtons returns
     * without doing anything.
     */
    private OwnedScreenFrame.Layout frame;
    private RpgInventoryLayout layout;
    /**
     * Holds the menu's first slot from the last rebuild. render compares it by identity to detect
     * that the menu replaced its slot list, and rebuilds when it has.
     */
    private Slot firstSlot;
    /**
     * Scroll offset, in rows, of the accessory column. It is reset to 0 on a page change and
     * always written back already clamped by the layout.
     */
    private int row;
    /**
     * Starts at -1 so that the first rebuild always counts as a page change and resets the row.
     */
    private int page = -1;
    /**
     * Accessory rows built from the curio slot identifiers; used to position slots and to find the
     * trophy slot index.
     */
    private RpgAccessoryRows accessories;

    public RpgInventoryScreen(CuriosContainer menu, Inventory inventory)
    {
        super(menu, inventory, Component.translatable("screen.megacore.inventory.title"));
    }

    public RpgInventoryLayout layout()
    {
        return this.layout;
    }

    @Override
    public void init()
    {
        // The image size must be set before super.init, because the base screen centers leftPos
        // and topPos from imageWidth and imageHeight.
        OwnedScreenFrame.Spec spec = RpgInventoryLayout.frameSpec();
        this.frame = OwnedScreenFrame.layout(this.width, this.height, spec);
        this.imageWidth = this.frame.panel().width();
        this.imageHeight = this.frame.panel().height();
        super.init();
        // Forces the recipe book shut so it never opens beside this layout. toggleVisibility flips
        // the state, so it is only called while the book is visible.
        if (this.getRecipeBookComponent().isVisible())
        {
            this.getRecipeBookComponent().toggleVisibility();
        }
        this.updateRenderButtons();
    }

    @Override
    public void updateRenderButtons()
    {
        if (this.frame == null)
        {
            return;
        }
        // A different page holds a different set of curio slots, so the old scroll offset no
        // longer applies.
        if (this.page != this.menu.currentPage)
        {
            this.row = 0;
            this.page = this.menu.currentPage;
        }
        // Slots past the first 46 vanilla ones are the curio slots.
        this.accessories = RpgAccessoryRows.create(this.menu.slots.stream()
                .skip(46)
                .map(slot -> slot instanceof CurioSlot curio ? curio.getIdentifier() : "curio")
                .toList(), 4);
        // The stored row may exceed the new maximum, for example after the number of slots
        // shrinks. The layout returns a clamped scrollRow, which becomes the new row.
        this.layout = RpgInventoryLayout.create(this.imageWidth, this.imageHeight,
                this.accessories.rows().size(), this.row);
        this.row = this.layout.scrollRow();

        // Slot x and y are final fields, so every slot, vanilla and curio alike, is moved through
        // the mixin accessor to the point the layout computes for its index.
        for (int index = 0; index < this.menu.slots.size(); index++)
        {
            RpgInventoryLayout.Point point = this.layout.slot(index, this.accessories);
            InventorySlotPositionAccessor slot = (InventorySlotPositionAccessor) this.menu.slots.get(index);
            slot.megacore$setX(point.x());
            slot.megacore$setY(point.y());
            // Curio slots whose identifier has its own icon lose their stock background, so the
            // icon drawn in renderSlot is not drawn over.
            if (this.menu.slots.get(index) instanceof CurioSlot curio && RpgInventoryIcons.owns(curio.getIdentifier()))
            {
                slot.megacore$setBackgroundPair(null);
            }
        }

        // Snapshot used by render to notice that the slot list has been replaced.
        this.firstSlot = this.menu.slots.isEmpty() ? null : this.menu.slots.getFirst();
        this.clearFocus();
        // Widgets are cleared before the base rebuild so that repeated calls do not stack
        // duplicate buttons.
        this.clearWidgets();
        super.updateRenderButtons();
        // Drop the stock Curios controls; this screen adds its own.
        for (var child : List.copyOf(this.children()))
        {
            // The loop iterates over a copy because removeWidget changes children() while it runs.
            if (child instanceof CosmeticButton ||
                child instanceof PageButton ||
                child instanceof RenderButton)
            {
                this.removeWidget(child);
            }
        }
        // Render-toggle buttons are added only for curio slots that are on screen (x not
        // negative), are not cosmetic, and allow toggling.
        for (Slot slot : this.menu.slots)
        {
            if (slot.x >= 0 && slot instanceof CurioSlot curio &&
                !(slot instanceof CosmeticCurioSlot) && curio.canToggleRender())
            {
                this.addRenderableWidget(new EquipmentRenderButton(curio));
            }
        }
        this.panelWidth = 0;

        // Scroll controls sit 23 px above the panel's bottom edge and 14 px in from its left.
        int controlsY = this.topPos + this.imageHeight - 23;
        int controlsX = this.leftPos + 14;
        // Scroll buttons appear only when the layout can scroll. Each is disabled at its end: row
        // 0 disables the up button, and row equal to maxScrollRow disables the down button.
        if (this.layout.maxScrollRow() > 0)
        {
            this.addControl(controlsX, controlsY, 18, "↑", b -> this.scroll(-1), "scroll_up")
                    .active = this.row > 0;
            this.addControl(controlsX + 20, controlsY, 18, "↓", b -> this.scroll(1), "scroll_down")
                    .active = this.row < this.layout.maxScrollRow();
        }
        // Page buttons sit at the top right. For example, with totalPages 3 and currentPage 2,
        // previous is active but next is not, because 3 < 3 is false.
        if (this.menu.totalPages > 1)
        {
            int y = this.topPos + 7;
            this.addControl(this.leftPos + this.imageWidth - 66, y, 18, "‹",
                    b -> this.changePage(false), "previous_page").active = this.menu.currentPage > 0;
            this.addControl(this.leftPos + this.imageWidth - 46, y, 18, "›",
                    b -> this.changePage(true), "next_page").active =
                this.menu.currentPage + 1 < this.menu.totalPages;
        }
        // The toggle flips the local menu state, tells the server, and rebuilds at once so the
        // slot positions follow the new cosmetic state.
        if (this.menu.hasCosmetics)
        {
            this.addControl(this.leftPos + this.imageWidth - 24, this.topPos + 7, 16, "◇",
                    b ->
            {
                this.menu.toggleCosmetics();
                PacketDistributor.sendToServer(new CPacketToggleCosmetics(this.menu.containerId));
                this.updateRenderButtons();
            }, "cosmetics");
        }
    }

    /**
     * All controls are 14 px tall. The tooltip argument is only the last part of a translation key
     * under screen.megacore.inventory.
     */
    private Button addControl(int x, int y, int w, String label, Button.OnPress action, String tooltip)
    {
        Button button = new InventoryButton(x, y, w, 14, Component.literal(label), action);
        button.setTooltip(Tooltip.create(Component.translatable("screen.megacore.inventory." + tooltip)));
        return this.addRenderableWidget(button);
    }

    /**
     * Ignored during a quick-craft drag so that slots do not move under the drag. Example: row 2,
     * maxScrollRow 3, delta +5 gives clamp(7, 0, 3) = 3.
     */
    private void scroll(int delta)
    {
        if (this.isQuickCrafting)
        {
            return;
        }
        this.row = Math.clamp(this.row + delta, 0, this.layout.maxScrollRow());
        this.updateRenderButtons();
    }

    /**
     * Only sends the request. The slots change later, and the rebuild then comes from another
     * updateRenderButtons call or from render's first-slot check.
     */
    private void changePage(boolean next)
    {
        if (this.isQuickCrafting)
        {
            return;
        }
        PacketDistributor.sendToServer(new CPacketPage(this.menu.containerId, next));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        // Catches a slot list replaced behind the screen, such as after a page switch, and
        // repositions before anything is drawn.
        if (!this.menu.slots.isEmpty() && this.menu.slots.getFirst() != this.firstSlot)
        {
            this.updateRenderButtons();
        }
        super.render(graphics, mouseX, mouseY, partialTick);
        // This hover box covers the defense readout that renderLabels draws at imageWidth - 150
        // with width 80, and extends from 6 to 22 px down from the top.
        if (mouseX >= this.leftPos + this.imageWidth - 150 && mouseX < this.leftPos + this.imageWidth - 70
                && mouseY >= this.topPos + 6 && mouseY < this.topPos + 22)
        {
            DecimalFormat format = ItemAttributeModifiers.ATTRIBUTE_MODIFIER_FORMAT;
            graphics.renderComponentTooltip(this.font, List.of(
                    Component.translatable("tooltip.megacore.armor.rating",
                        format.format(SimpleArmorRules.armorRating(this.menu.player))),
                    Component.translatable("tooltip.megacore.armor.reduction",
                        format.format(SimpleArmorRules.armorPercent(this.menu.player))),
                    Component.translatable("tooltip.megacore.armor.explanation")), mouseX, mouseY);
        }
        // Hints appear only for an empty vanilla slot (index below 46) while nothing is carried on
        // the cursor.
        if (this.getSlotUnderMouse() != null && this.getSlotUnderMouse().getItem().isEmpty() &&
            this.menu.getCarried().isEmpty() && this.getSlotUnderMouse().index < 46)
        {
            // Indexes 0 to 8 and 45 map to hint keys. Every other vanilla index gets null, which
            // means no hint is shown.
            String key = switch (this.getSlotUnderMouse().index)
            {
                case 0 -> "result";
                case 1, 2, 3, 4 -> "craft";
                case 5 -> "helmet";
                case 6 -> "chestplate";
                case 7 -> "leggings";
                case 8 -> "boots";
                case 45 -> "held_item";
                default -> null;
            };
            if (key != null)
            {
                graphics.renderTooltip(this.font,
                        Component.translatable("screen.megacore.inventory." + key), mouseX, mouseY);
            }
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        // Draws the frame chrome and then calls renderBg directly, so the panel art is painted as
        // part of the background pass.
        OwnedScreenFrame.renderChrome(graphics, this.width, this.height, this.frame, ACCENT);
        this.renderBg(graphics, partialTick, mouseX, mouseY);
    }

    @Override
    public void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY)
    {
        // The accessory column panel spans the same area in both modes. The second panel runs to x
        // 238 and the full height when wide, or to imageWidth - 116 and y 125 when narrow. Only
        // wide mode adds the extra panel behind the bag.
        boolean wide = this.layout.wide();
        int x = this.leftPos;
        int y = this.topPos;

        graphics.fill(x + 8, y + 31, x + this.layout.accessoryRight(),
                y + this.imageHeight - 8, 0xFF14171B);
        graphics.fill(x + this.layout.accessoryRight() + 8, y + 31,
                x + (wide ? 238 : this.imageWidth - 116),
                y + (wide ? this.imageHeight - 8 : 125), 0xFF14171B);
        if (wide)
        {
            graphics.fill(x + this.layout.bagX() - 6, y + 31,
                    x + this.imageWidth - 8, y + 132, 0xFF181A1E);
        }

        // Each visible slot gets a 1 px edge around an 18x18 box, a 16x16 well, and a dark top
        // line. Indexes 5 to 8, 45 and all slots from 46 upward get the second edge color. A head
        // curio overrides the edge, and the trophy slot overrides last.
        for (Slot slot : this.menu.slots)
        {
            if (slot.x < 0)
            {
                continue;
            }
            int edge = slot.index < 46 && (slot.index < 5 || slot.index > 8) && slot.index != 45
                    ? 0xFF41434A : 0xFF65563A;
            if (slot instanceof CurioSlot curio && curio.getIdentifier().equals("head"))
            {
                edge = 0xFF617788;
            }
            if (slot.index == this.accessories.trophyIndex())
            {
                edge = ACCENT;
            }
            graphics.fill(x + slot.x - 1, y + slot.y - 1,
                    x + slot.x + 17, y + slot.y + 17, edge);
            graphics.fill(x + slot.x, y + slot.y, x + slot.x + 16, y + slot.y + 16, 0xFF22252C);
            graphics.fill(x + slot.x, y + slot.y, x + slot.x + 16, y + slot.y + 1, 0xFF101217);
        }

        // Draws an arrow 17 px to the left of slot 0 using the single-argument slot lookup.
        var craft = this.layout.slot(0);
        graphics.drawString(this.font, "→", x + craft.x() - 17,
                y + craft.y() + 4, MUTED, false);
        // The player preview fills the layout's preview box, drawn at scale 49 when wide and 25
        // when narrow, and its gaze follows the mouse.
        InventoryScreen.renderEntityInInventoryFollowsMouse(graphics,
                x + this.layout.previewLeft(), y + this.layout.previewTop(),
                x + this.layout.previewRight(), y + this.layout.previewBottom(),
                wide ? 49 : 25, 0.0625F, mouseX, mouseY, this.menu.player);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY)
    {
        // Width kept free at the right for the defense readout and the top-right buttons. The
        // title is capped at min(114, imageWidth - 158), so on a narrow panel it can shrink to
        // nothing.
        int reserved = 158;
        text(graphics, this.title, 12, 9, Math.min(114, this.imageWidth - reserved), -992864);
        // Locale.ROOT keeps a dot as the decimal separator whatever the client locale is. The
        // percent is rounded to one place.
        text(graphics, Component.translatable("screen.megacore.inventory.defense",
                String.format(Locale.ROOT, "%.1f",
                        SimpleArmorRules.armorPercent(this.menu.player))),
                this.imageWidth - 150, 9, 80, ACCENT);
        // In wide mode the player's name and the equipment heading go at the armor column, and the
        // craft heading goes over the bag. Narrow mode places only the craft heading, at the
        // right.
        if (this.layout.wide())
        {
            Component identity = this.menu.player.getName();
            text(graphics, identity, this.layout.armorX(), 9,
                    this.imageWidth - this.layout.armorX() - reserved, MUTED);
            text(graphics, Component.translatable("screen.megacore.inventory.equipment"),
                    this.layout.armorX(), 38, 108, MUTED);
            text(graphics, Component.translatable("screen.megacore.inventory.craft"),
                    this.layout.bagX() + 8, 40, 96, MUTED);
        }
        else
        {
            text(graphics, Component.translatable("screen.megacore.inventory.craft"),
                    this.imageWidth - 110, 29, 96, MUTED);
        }
        text(graphics, Component.translatable("screen.megacore.inventory.accessories"), 14,
                this.layout.wide() ? 39 : 29,
                this.layout.accessoryRight() - 20, MUTED);
        text(graphics, Component.translatable("screen.megacore.inventory.bag"),
                this.layout.bagX(), this.layout.bagY() - 12, 160, MUTED);
        // A negative trophy index means there is no trophy slot, so no label is drawn.
        if (this.accessories.trophyIndex() >= 0)
        {
            var trophy = this.layout.trophy();
            if (this.layout.wide())
            {
                text(graphics, Component.translatable("screen.megacore.inventory.offhand"),
                        this.layout.armorX(), trophy.y() + 4, 80, -992864);
            }
            else
            {
                text(graphics, Component.translatable("screen.megacore.inventory.trophy_key"),
                        trophy.x() + 22, trophy.y() + 4, 36, -992864);
            }
        }
    }

    /**
     * Draws one clipped line. A width of 0 or less draws nothing. The scissor box is in screen
     * coordinates, so leftPos and topPos are added, and it is 10 px tall. Example: with maxWidth
     * 40 and an ellipsis of width e, an overlong line is cut to 40 - e px and "…" is appended.
     */
    private void text(GuiGraphics graphics, Component value, int x, int y, int maxWidth, int color)
    {
        if (maxWidth <= 0)
        {
            return;
        }
        graphics.enableScissor(this.leftPos + x, this.topPos + y,
                this.leftPos + x + maxWidth, this.topPos + y + 10);
        // The text is first passed through boundedSingleLine with a limit of 512 before it is
        // measured.
        String line = HudSafeLayout.boundedSingleLine(value.getString(), 512);
        if (this.font.width(line) > maxWidth)
        {
            line = this.font.plainSubstrByWidth(line,
                    Math.max(0, maxWidth - this.font.width("…"))) + "…";
        }
        graphics.drawString(this.font, line, x, y, color, false);
        graphics.disableScissor();
    }

    /**
     * Slots with a negative x are never drawn. An empty curio slot gets its icon and then still
     * goes through the base renderSlot. An empty vanilla slot that has an icon returns early and
     * skips the base draw, except during quick crafting, when the base draw is kept.
     */
    @Override
    protected void renderSlot(GuiGraphics graphics, Slot slot)
    {
        if (slot.x < 0)
        {
            return;
        }
        if (slot.getItem().isEmpty() && slot instanceof CurioSlot curio)
        {
            this.renderAccessoryIcon(graphics, curio);
        }
        else if (slot.getItem().isEmpty() && RpgInventoryIcons.vanillaIcon(slot.index) != null &&
            !this.isQuickCrafting)
        {
            RpgInventoryIcons.render(graphics, RpgInventoryIcons.vanillaIcon(slot.index),
                    slot.x, slot.y);
            return;
        }
        super.renderSlot(graphics, slot);
    }

    private void renderAccessoryIcon(GuiGraphics graphics, CurioSlot slot)
    {
        RpgInventoryIcons.render(graphics, slot.getIdentifier(), slot.x, slot.y);
    }

    /**
     * An 8x8 toggle placed at the slot's top-right corner (slot x + 12, y - 1). A click sends the
     * curio identifier and slot index to the server. The Curios texture goes to the superclass,
     * and the overlay below draws plain fills.
     */
    private final class EquipmentRenderButton extends RenderButton
    {
        private final CurioSlot slot;

        EquipmentRenderButton(CurioSlot slot)
        {
            super(slot, RpgInventoryScreen.this.leftPos + slot.x + 12,
                    RpgInventoryScreen.this.topPos + slot.y - 1, 8, 8, 0, 0,
                    ResourceLocation.fromNamespaceAndPath("curios", "textures/gui/inventory.png"),
                    b -> PacketDistributor.sendToServer(new CPacketToggleRender(
                        slot.getIdentifier(), slot.getSlotIndex())));
            this.slot = slot;
        }

        @Override
        public void renderButtonOverlay(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
        {
            // The hit area spans from the slot's left edge to the button's right edge and from the
            // button's top to the slot's bottom. The overlay is hidden unless the pointer is in
            // that area, the button has focus, or rendering is turned off.
            boolean overSlot = mouseX >= RpgInventoryScreen.this.leftPos + this.slot.x - 1
                    && mouseX < this.getX() + 8 && mouseY >= this.getY()
                    && mouseY < RpgInventoryScreen.this.topPos + this.slot.y + 17;
            if (!overSlot && !this.isFocused() && this.slot.getRenderStatus())
            {
                return;
            }
            graphics.pose().pushPose();
            // Raising z by 350 keeps the overlay above the item drawn in the slot.
            graphics.pose().translate(0.0F, 0.0F, 350.0F);
            graphics.fill(this.getX() + 1, this.getY() + 1, this.getX() + 7,
                    this.getY() + 7, 0xFF171A20);
            // A horizontal bar is always drawn. A vertical bar is added when rendering is off,
            // which makes a plus sign in place of a minus.
            int ink = this.isHoveredOrFocused() ? -992864 : -8354418;
            graphics.fill(this.getX() + 2, this.getY() + 3, this.getX() + 6,
                    this.getY() + 5, ink);
            if (!this.slot.getRenderStatus())
            {
                graphics.fill(this.getX() + 3, this.getY() + 2, this.getX() + 5,
                        this.getY() + 6, ink);
            }
            graphics.pose().popPose();
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical)
    {
        // Only a wheel turn over the accessory area scrolls, one row per event, with a positive
        // value moving up. Everywhere else the method returns false and the base handling is not
        // called.
        if (this.layout.inAccessories(mouseX - this.leftPos, mouseY - this.topPos) && vertical != 0.0)
        {
            this.scroll(vertical > 0.0 ? -1 : 1);
            return true;
        }
        return false;
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int x, int y, int button)
    {
        // A plain rectangle test against the panel bounds.
        return mouseX < x || mouseY < y || mouseX >= x + this.imageWidth ||
                mouseY >= y + this.imageHeight;
    }

    @Override
    public boolean isPauseScreen()
    {
        return false;
    }

    /**
     * A flat button: its fill brightens when hovered or focused, and its label is centered 3 px
     * from the top and greyed out when inactive.
     */
    private final class InventoryButton extends Button
    {
        InventoryButton(int x, int y, int width, int height, Component text, Button.OnPress action)
        {
            super(x, y, width, height, text, action, DEFAULT_NARRATION);
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
        {
            graphics.fill(this.getX(), this.getY(), this.getX() + this.getWidth(),
                    this.getY() + this.getHeight(), this.isHoveredOrFocused() ? 0xFF564A35 : 0xFF303036);
            graphics.drawCenteredString(RpgInventoryScreen.this.font, this.getMessage(),
                    this.getX() + this.getWidth() / 2, this.getY() + 3,
                    this.active ? TEXT : 0xFF68656A);
        }
    }
}
