/*
 * Adds a row of rune sockets to the tooltips of developing RPG weapons and draws that row.
 * register hooks the factory registration onto the mod bus and the tooltip-gathering listener onto
 * the game bus. onGather builds a Contents record from the stack's weapon data and its effective
 * rune slot count, and addSockets puts that record into the tooltip element list. The registered
 * factory turns each Contents into a RuneSocketTooltip, which sizes and paints the title line,
 * then one framed square per slot with the rune icon inside.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.loot.RpgAffixRoll;
import com.elneren.megacore.loot.RpgWeaponData;
import com.elneren.megacore.loot.RpgWeaponService;
import com.elneren.megacore.loot.WeaponRuneItem;
import com.mojang.datafixers.util.Either;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Tooltip row showing the rune sockets of a developing RPG weapon. */
public final class RuneSocketTooltip implements ClientTooltipComponent {
    /**
     * Translation key used twice: addSockets looks for a line with this key to replace, and
     * title() builds the row's heading from it with two number arguments.
     */
    static final String TITLE = "tooltip.megacore.rpg_weapon.rune_slots";
    /**
     * Pixel layout: square slots of SLOT_SIZE, GAP between them, and the slot row drawn ROW_Y
     * below the title; three slots span 3*20 + 2*3 = 66 pixels.
     */
    static final int SLOT_SIZE = 20;
    static final int GAP = 3;
    static final int ROW_Y = 12;

    private final Contents contents;

    private RuneSocketTooltip(Contents contents) { this.contents = contents; }

    /**
     * Factory registration is a mod-bus event, while tooltip gathering fires on the game bus, so
     * the two listeners go on different buses.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(RuneSocketTooltip::registerFactories);
        NeoForge.EVENT_BUS.addListener(RuneSocketTooltip::onGather);
    }

    static void registerFactories(RegisterClientTooltipComponentFactoriesEvent event) {
        event.register(Contents.class, RuneSocketTooltip::new);
    }

    private static void onGather(RenderTooltipEvent.GatherComponents event) {
        ItemStack stack = event.getItemStack();
        if (!RpgWeaponService.isDevelopingWeapon(stack)) return;
        // A developing weapon with no stored data is still shown, using RpgWeaponData.common(1) in
        // its place.
        RpgWeaponData data = RpgWeaponService.getData(stack).orElseGet(() -> RpgWeaponData.common(1));
        addSockets(event.getTooltipElements(), new Contents(data, ClientCampaignPowerState.effectiveRuneSlots(stack)));
    }

    static void addSockets(List<Either<FormattedText, TooltipComponent>> elements, Contents contents) {
        // If the list already holds a socket row, nothing is added, so a repeated gather never
        // shows two rows.
        if (elements.stream().anyMatch(either -> either.right().orElse(null) instanceof Contents)) return;
        for (int i = 0; i < elements.size(); i++) {
            // Only the first line that is a translatable component with the TITLE key is replaced,
            // and the method returns right after.
            if (elements.get(i).left().orElse(null) instanceof Component component
                    && component.getContents() instanceof TranslatableContents translation
                    && TITLE.equals(translation.getKey())) {
                elements.set(i, Either.right(contents));
                return;
            }
        }
        // No title line to replace: insert the sockets right after the item name.
        elements.add(Math.min(1, elements.size()), Either.right(contents));
    }

    public record Contents(RpgWeaponData weapon, int activeSockets) implements TooltipComponent {
        public Contents {
            Objects.requireNonNull(weapon);
            // The active count is kept within 0..4; for example 7 becomes 4 and -1 becomes 0.
            activeSockets = Math.clamp(activeSockets, 0, 4);
        }

        /**
         * slots() is the larger of the active sockets and the affix count, so affixes beyond the
         * active sockets still get a slot, which is drawn dimmed.
         */
        public int slots() { return Math.max(activeSockets, weapon.affixes().size()); }
        public List<RpgAffixRoll> runes() { return weapon.affixes().stream().limit(slots()).toList(); }
        /**
         * With zero slots this gives -3, and getWidth then takes the title width as the larger
         * value.
         */
        public int rowWidth() { return slots() * SLOT_SIZE + (slots() - 1) * GAP; }

        public int slotX(int index) {
            // Throws IndexOutOfBoundsException for an index outside 0..slots()-1.
            Objects.checkIndex(index, slots());
            return index * (SLOT_SIZE + GAP);
        }

        public Component title() {
            // The first argument is the filled count capped at the active sockets, so 3 runes with
            // 2 active sockets reads as 2 of 2 while three slots are drawn.
            return Component.translatable(TITLE, Math.min(runes().size(), activeSockets), activeSockets);
        }
    }

    /**
     * Title band, then the 20-pixel row, plus 2 pixels below it: 34 in total.
     */
    @Override public int getHeight() { return ROW_Y + SLOT_SIZE + 2; }
    @Override public int getWidth(Font font) {
        return Math.max(contents.rowWidth(), font.width(contents.title()));
    }

    @Override
    public void renderImage(Font font, int x, int y, GuiGraphics graphics) {
        graphics.drawString(font, contents.title(), x, y, 0xFFE2C58E, false);
        List<RpgAffixRoll> runes = contents.runes();
        for (int i = 0; i < contents.slots(); i++) {
            int left = x + contents.slotX(i), top = y + ROW_Y;
            // Slots at or past the active count get a grey border in place of the gold one.
            boolean active = i < contents.activeSockets();
            graphics.fill(left, top, left + SLOT_SIZE, top + SLOT_SIZE, active ? 0xFFBA9564 : 0xFF68615A);
            // The inner fill is inset by 1 pixel, which leaves a 1-pixel border in the outer
            // color.
            graphics.fill(left + 1, top + 1, left + SLOT_SIZE - 1, top + SLOT_SIZE - 1, 0xFF211B18);
            if (i < runes.size()) {
                graphics.renderItem(WeaponRuneItem.fromRoll(runes.get(i)), left + 2, top + 2);
                // The translucent black is drawn in the overlay render type, so it lands over the
                // item icon just drawn.
                if (!active) graphics.fill(RenderType.guiOverlay(), left + 1, top + 1, left + SLOT_SIZE - 1, top + SLOT_SIZE - 1, 0x88000000);
            }
        }
    }
}
