/*
 * Screen for the equipment table menu with two modes: tab 0 for upgrading, tab 1 for weapon rune
 * sockets. Button clicks become numbered actions sent to the server: 0 and 1 switch tabs, 3
 * applies, and 4 plus the selected socket extracts. Each send is tagged with the menu revision and
 * allowed once per revision. `containerTick` updates button visibility and enabled state from menu
 * data every tick. `renderBg` draws the panel, chance bar, level preview, status line and progress
 * bar, and `render` draws rune icons and tooltips over the sockets.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.combat.ArmorItemStats;
import com.elneren.megacore.enhancement.EnhancementService;
import com.elneren.megacore.loot.RpgAffixRoll;
import com.elneren.megacore.loot.RpgWeaponData;
import com.elneren.megacore.loot.RpgWeaponService;
import com.elneren.megacore.loot.WeaponRuneItem;
import com.elneren.megacore.network.EquipmentTableActionPayload;
import com.elneren.megacore.upgrade.EquipmentTableMenu;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.neoforge.network.PacketDistributor;

public final class EquipmentTableScreen extends SharpContainerScreen<EquipmentTableMenu> {
    private static final int INK = 0xFF39291D;
    private static final int GOLD = 0xFFCAA15A;
    private final List<Button> tabs = new ArrayList<>();
    private final List<Button> sockets = new ArrayList<>();
    private Button apply;
    private Button extract;
    /**
     * Index of the socket chosen on tab 1; `containerTick` keeps it below the rune count.
     */
    private int selected = 0;
    /**
     * The revision of the last action sent; -1 means nothing has been sent yet.
     */
    private int sentRevision = -1;

    public EquipmentTableScreen(EquipmentTableMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // These must be set before `init`, because the base screen centres `leftPos` and `topPos`
        // from them.
        this.imageWidth = 308;
        this.imageHeight = 228;
    }

    @Override
    protected void init() {
        super.init();
        // `init` runs again on every resize, so the old button references are dropped before new
        // widgets are added.
        tabs.clear();
        sockets.clear();
        for (int i = 0; i < 2; i++) {
            final int tab = i;
            // The two tab buttons sit side by side, and each sends its own index as the action.
            tabs.add(addRenderableWidget(new BronzeButton(leftPos + 8 + i * 147, topPos + 23, 145, 17,
                    text("tab." + i), b -> send(tab))));
        }
        for (int i = 0; i < 4; i++) {
            final int socket = i;
            // Socket buttons only change the local selection; they send nothing.
            sockets.add(addRenderableWidget(new BronzeButton(leftPos + 178 + i * 30, topPos + 62, 26, 26,
                    Component.empty(), b -> selected = socket)));
        }
        apply = addRenderableWidget(new BronzeButton(leftPos + 59, topPos + 119, 110, 18,
                text("apply.0"), b -> send(3)));
        extract = addRenderableWidget(new BronzeButton(leftPos + 177, topPos + 119, 122, 18,
                text("extract"), b -> send(4 + selected)));
        // Running the tick logic here sets correct button states for the first frame.
        containerTick();
    }

    private void send(int action) {
        // Ignores clicks while processing, or after an action was already sent for this revision,
        // until the menu reports a new revision.
        if (menu.processing() || sentRevision == menu.revision()) {
            return;
        }
        sentRevision = menu.revision();
        PacketDistributor.sendToServer(new EquipmentTableActionPayload(menu.containerId,
                menu.revision(), action));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The buttons do not exist until `init` has run.
        if (apply == null) {
            return;
        }

        boolean canSend = !menu.processing() && sentRevision != menu.revision();
        for (int i = 0; i < tabs.size(); i++) {
            // The current tab is disabled. Tab 1 is also disabled when the item is armor.
            tabs.get(i).active = canSend && i != menu.tab()
                    && (i == 0 || !EnhancementService.isArmor(menu.weapon()));
        }
        // The count comes from the weapon's rolled affixes, not from `menu.activeSockets()`. A
        // stack with no weapon data gives 0.
        int activeSockets = RpgWeaponService.getData(menu.weapon()).map(d -> d.affixes().size()).orElse(0);
        for (int i = 0; i < sockets.size(); i++) {
            sockets.get(i).visible = menu.tab() == 1;
            sockets.get(i).active = i < activeSockets;
        }
        // With 0 affixes `selected` becomes 0, and `extract` stays disabled because 0 < 0 is
        // false.
        if (selected >= activeSockets) {
            selected = Math.max(0, activeSockets - 1);
        }
        apply.setMessage(text("apply." + menu.tab()));
        apply.visible = !menu.processing();
        // Apply is only enabled when the menu reports error 0.
        apply.active = canSend && menu.error() == 0;
        extract.visible = menu.tab() == 1;
        extract.active = canSend && selected < activeSockets;
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        int x = leftPos;
        int y = topPos;
        g.fill(x - 2, y - 2, x + imageWidth + 2, y + imageHeight + 2, 0xFF241A13);
        g.fill(x, y, x + imageWidth, y + imageHeight, GOLD);
        g.fill(x + 2, y + 2, x + imageWidth - 2, y + imageHeight - 2, 0xFFE0C99C);
        g.fill(x + 4, y + 4, x + imageWidth - 4, y + 20, 0xFF493223);
        g.drawCenteredString(font, title, x + imageWidth / 2, y + 8, 0xFFF5DFC0);
        g.fill(x + 5, y + 139, x + imageWidth - 5, y + imageHeight - 5, 0xFF70553C);
        g.drawString(font, playerInventoryTitle, x + 73, y + 139, 0xFFE8D8B8, false);

        g.drawString(font, text(menu.tab() == 0 ? "equipment" : "weapon"), x + 54, y + 46, INK, false);
        g.drawString(font, text("material"), x + 121, y + 46, INK, false);
        // Draws a dotted ellipse of 72 single pixels, with radii 53 by 19, centred at (108, 74)
        // within the panel.
        for (int degree = 0; degree < 360; degree += 5) {
            double angle = Math.toRadians(degree);
            int px = x + 108 + (int) (Math.cos(angle) * 53);
            int py = y + 74 + (int) (Math.sin(angle) * 19);
            g.fill(px, py, px + 1, py + 1, 0xFF96703D);
        }

        // Frames are drawn behind every menu slot, 2 px larger than the 16 px item area on each
        // side.
        for (Slot slot : menu.slots) {
            int sx = x + slot.x;
            int sy = y + slot.y;
            g.fill(sx - 2, sy - 2, sx + 18, sy + 18, 0xFF3C2A1E);
            g.fill(sx - 1, sy - 1, sx + 17, sy + 17, 0xFFBA9564);
            g.fill(sx, sy, sx + 16, sy + 16, 0xFF705239);
        }

        if (menu.tab() != 1) {
            g.drawString(font, text("chance"), x + 177, y + 46, INK, false);
            // The chance is drawn as a whole number followed by ",0%".
            g.drawString(font, Component.literal(menu.chance() + ",0%"), x + 177, y + 60,
                    0xFF245937, false);
            g.fill(x + 177, y + 72, x + 296, y + 77, 0xFF98764E);
            // The bar is 119 px at 100 chance. For a chance of 50, integer division gives 50 * 119
            // / 100 = 59 px.
            g.fill(x + 177, y + 72, x + 177 + menu.chance() * 119 / 100, y + 77, 0xFF4B7950);
            // Error 3 hides the level preview.
            if (!menu.weapon().isEmpty() && menu.error() != 3) {
                int current = EnhancementService.getLevel(menu.weapon());
                String prefix = menu.tab() == 0 ? "+" : "";
                g.drawString(font, Component.literal(prefix + current + " \u2192 " + prefix + (current + 1)),
                        x + 78, y + 96, INK, false);
                if (menu.tab() == 0 && EnhancementService.isArmor(menu.weapon())) {
                    double currentRating = ArmorItemStats.rating(menu.weapon());
                    // The preview is computed on a copy set one level higher, so the stack in the
                    // menu is not changed.
                    ItemStack preview = menu.weapon().copy();
                    EnhancementService.setLevel(preview, current + 1);
                    double nextRating = ArmorItemStats.rating(preview);
                    DecimalFormat format = ItemAttributeModifiers.ATTRIBUTE_MODIFIER_FORMAT;
                    g.drawString(font, Component.translatable("screen.megacore.upgrade.armor_preview",
                                    format.format(currentRating), format.format(nextRating)),
                            x + 177, y + 83, INK, false);
                }
            }
        } else {
            // This local count shadows the `sockets` button list inside this branch.
            int sockets = RpgWeaponService.runeSlots(menu.weapon());
            g.drawString(font, Component.translatable("screen.megacore.upgrade.sockets", sockets),
                    x + 177, y + 46, INK, false);
        }
        // Message priority: result 4 shows inventory_full, results 1–3 show their result text, and
        // anything else uses the menu's error name. The overrides below then apply in order, and
        // processing, being last, wins over all.
        String errorId = menu.result() == 4
                ? "inventory_full"
                : EquipmentTableMenu.ERRORS[menu.error()];
        Component message = menu.result() > 0
                && menu.result() < 4
                ? text("result." + menu.result())
                : text("error." + errorId);
        if (menu.error() == 1 && menu.tab() == 0) {
            message = text("error.equipment");
        }
        if (menu.error() == 10) {
            message = text("error.armor_recovery");
        }
        if (menu.result() == 2 && menu.tab() == 0) {
            message = text("result.sharpen_failed");
        }
        if (menu.processing()) {
            message = text("processing");
        }
        // The string is first capped to 512 characters, then cut to fit 292 px (`imageWidth` − 16)
        // with an ellipsis added.
        String safeMessage = HudSafeLayout.boundedSingleLine(message.getString(), 512);
        int contentWidth = imageWidth - 16;
        if (font.width(safeMessage) > contentWidth) {
            String ellipsis = "\u2026";
            safeMessage = font.plainSubstrByWidth(safeMessage,
                    contentWidth - font.width(ellipsis)) + ellipsis;
        }
        // Result 2 is red, results 1 and 3 are green, and everything else uses ink.
        int messageColor = menu.result() == 2 ? 0xFF8A342B
                : menu.result() == 1
                        || menu.result() == 3 ? 0xFF245937 : INK;
        g.drawString(font, safeMessage,
                x + (imageWidth - font.width(safeMessage)) / 2, y + 108, messageColor, false);
        if (menu.processing()) {
            int left = x + 8;
            int top = y + 122;
            int areaWidth = imageWidth - 16;
            // Assumes a 30-tick process. The partial tick `pt` smooths the fill, so 15 ticks
            // remaining with `pt` 0.5 gives 15.5 / 30 ≈ 0.52.
            float progress = Math.clamp(
                    (30 - menu.processRemaining() + pt)
                            / 30.0F, 0.0f, 1.0f);
            g.fill(left, top, left + areaWidth, top + 11, 0xFF493223);
            g.fill(left + 1, top + 1, left + areaWidth - 1, top + 10, 0xFF98764E);
            g.fill(left + 1, top + 1, left + 1 + (int) ((areaWidth - 2) * progress),
                    top + 10, GOLD);
        }
    }

    /**
     * Left empty so the default title and inventory labels are not drawn; `renderBg` draws them
     * itself.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // The base render draws the background, widgets and items first, and the socket overlay
        // goes on top.
        super.render(g, mx, my, pt);
        if (menu.tab() == 1) {
            List<RpgAffixRoll> affixes = RpgWeaponService.getData(menu.weapon())
                    .map(RpgWeaponData::affixes).orElse(List.of());
            for (int i = 0; i < 4; i++) {
                int x = leftPos + 178 + i * 30;
                int y = topPos + 62;
                // The outline appears only when the selected socket holds a rune.
                if (i == selected && i < affixes.size()) {
                    g.renderOutline(x, y, 26, 26, 0xFFFFD970);
                }
                if (i < affixes.size()) {
                    ItemStack card = WeaponRuneItem.fromRoll(affixes.get(i));
                    g.renderItem(card, x + 5, y + 5);
                    // Runes past `menu.activeSockets()` are dimmed with a translucent black cover.
                    if (i >= menu.activeSockets()) {
                        g.fill(x + 2, y + 2, x + 24, y + 24, 0x66000000);
                    }
                    if (mx >= x && mx < x + 26 && my >= y && my < y + 26) {
                        g.renderTooltip(font, card, mx, my);
                    }
                } else {
                    g.drawCenteredString(font, Component.literal(
                            i < menu.activeSockets() ? "+" : "\u00d7"), x + 13, y + 9, GOLD);
                    if (mx >= x && mx < x + 26 && my >= y && my < y + 26) {
                        // An empty socket's tooltip shows a requirement of `i * 5`, for example 15
                        // for the fourth socket.
                        g.renderTooltip(font, Component.translatable(
                                "screen.megacore.upgrade.socket_requirement", i * 5), mx, my);
                    }
                }
            }
            g.drawString(font, text("select_socket"), leftPos + 177, topPos + 93, INK, false);
        }
        // The slot tooltip is drawn last so it stays above the socket overlay.
        renderTooltip(g, mx, my);
    }

    private static Component text(String suffix) {
        return Component.translatable("screen.megacore.upgrade." + suffix);
    }

    private final class BronzeButton extends Button {
        BronzeButton(int x, int y, int w, int h, Component message, OnPress action) {
            super(x, y, w, h, message, action, DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            // The light border appears only when the button is both active and hovered or focused.
            g.fill(getX(), getY(), getX() + width, getY() + height,
                    active && isHoveredOrFocused() ? 0xFFECC785 : 0xFF967044);
            g.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1,
                    active ? 0xFF59402A : 0xFF826C50);
            g.drawCenteredString(font, getMessage(), getX() + width / 2,
                    getY() + (height - 8) / 2, active ? 0xFFF2DFB4 : 0xFFCAB696);
        }
    }
}
