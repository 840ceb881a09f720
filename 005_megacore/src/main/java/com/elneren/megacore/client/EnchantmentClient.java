/*
 * Holds the client's copy of which enchantments the player has learned, and draws the enchantment
 * catalogue and icons from it. `accept` replaces the whole learned set, and `knows` reads it to
 * pick the locked or unlocked look in `icon`, `tooltip` and `renderCatalogue`. `register` hooks
 * the table screen and the decoy renderer onto the given bus, and a per-tick listener onto the
 * game bus. Each tick counts how long the player has been airborne and watches for a new jump
 * press to send an Air Step packet. `clear` resets all three fields, including on any tick with no
 * local player.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.enchanting.EnchantmentContent;
import com.elneren.megacore.enchanting.EnchantmentKind;
import com.elneren.megacore.enchanting.EnchantmentKnowledge;
import com.elneren.megacore.enchanting.EnchantmentNetwork;
import com.elneren.megacore.enchanting.KnowledgeTableMenu;
import com.elneren.megacore.text.SafeTranslation;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

public final class EnchantmentClient {
    /**
     * Always an immutable set that is replaced as a whole, never changed in place. It starts
     * empty, so `knows` returns false until `accept` runs.
     */
    private static Set<String> learned = Set.of();
    /**
     * Jump key state from the previous tick, used to detect the moment the key is pressed.
     */
    private static boolean jumpDown;
    /**
     * Consecutive ticks the player has been off the ground; it drops back to 0 on any grounded
     * tick.
     */
    private static int airborne;

    private EnchantmentClient() {}

    public static boolean knows(EnchantmentKind kind) {
        return learned.contains(kind.id);
    }

    public static void accept(List<String> ids) {
        // `Set.copyOf` throws on a null list or null element and keeps one copy of any duplicate
        // id.
        learned = Set.copyOf(ids);
    }

    public static void clear() {
        learned = Set.of();
        jumpDown = false;
        airborne = 0;
    }

    public static void register(IEventBus bus) {
        bus.addListener((RegisterMenuScreensEvent event) -> event.register(EnchantmentContent.MENU.get(),
                (KnowledgeTableMenu handler, net.minecraft.world.entity.player.Inventory inventory,
                        Component title) -> new KnowledgeTableScreen(handler, inventory, title)));
        bus.addListener((EntityRenderersEvent.RegisterRenderers event) -> event.registerEntityRenderer(
                EnchantmentContent.SHADOW.get(), ShadowDecoyRenderer::new));
        NeoForge.EVENT_BUS.addListener(EnchantmentClient::tick);
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) {
            // With no local player, all state is reset, so knowledge from an earlier session is
            // not carried over.
            clear();
            return;
        }

        // A fresh jump press after a few ticks in the air triggers Air Step on the server.
        airborne = player.onGround() ? 0 : airborne + 1;
        // `airborne` is raised before this check. After leaving the ground it reads 1, 2, 3, so
        // the third tick in the air is the first that passes `>= 3`. Holding jump sends only once,
        // because after the first tick `jumpDown` is already true.
        boolean down = minecraft.options.keyJump.isDown();
        if (down && !jumpDown && minecraft.screen == null && airborne >= 3 && !player.isPassenger()
                && EnchantmentKnowledge.has(player.getItemBySlot(EquipmentSlot.FEET), EnchantmentKind.AIR_STEP)) {
            PacketDistributor.sendToServer(new EnchantmentNetwork.AirStep());
        }
        // This is stored even when a screen is open or the other checks fail. Closing a screen
        // while holding jump therefore does not count as a new press.
        jumpDown = down;
    }

    public static void icon(GuiGraphics graphics, EnchantmentKind kind, int x, int y, int dimension, boolean known) {
        // The path is built from the kind id, with `_locked` added for unknown kinds. For example,
        // an unknown kind with id `foo` uses `megacore:textures/gui/enchantments/foo_locked.png`.
        ResourceLocation texture = ResourceLocation.parse("megacore:textures/gui/enchantments/"
                + kind.id + (known ? "" : "_locked") + ".png");
        // The whole 32x32 texture is scaled into a square of the given size.
        graphics.blit(texture, x, y, dimension, dimension, 0.0F, 0.0F, 32, 32, 32, 32);
    }

    public static List<Component> tooltip(EnchantmentKind kind, boolean known) {
        // Lines in order: title, gear, description, known or unknown status, then the experience
        // cost. The cost line passes `experienceCost` as a format argument.
        return List.of(SafeTranslation.component(kind.titleKey()), SafeTranslation.component(kind.gearKey()),
                SafeTranslation.component(kind.descriptionKey()), SafeTranslation.component(known
                        ? "enchanting.megacore.known" : "enchanting.megacore.unknown"),
                Component.translatable("enchanting.megacore.cost", kind.experienceCost));
    }

    public static void renderCatalogue(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            int mouseX, int mouseY) {
        EnchantmentKind[] kinds = EnchantmentKind.values();
        // Widths under 390 use 3 columns. Rows use ceiling division, so 10 kinds in 3 columns give
        // (10 + 2) / 3 = 4 rows.
        int columns = width < 390 ? 3 : 4;
        int rows = (kinds.length + columns - 1) / columns;
        int cell = width / columns;
        // 22 px of height is kept for the help text. Row height is then clamped to 28..68, so a
        // height of 200 with 4 rows gives 178 / 4 = 44.
        int entry = Math.max(28, Math.min(68, (height - 22) / rows));
        EnchantmentKind hovered = null;
        for (int i = 0; i < kinds.length; i++) {
            EnchantmentKind kind = kinds[i];
            boolean known = knows(kind);
            int left = x + i % columns * cell;
            int top = y + i / columns * entry;
            graphics.fill(left + 2, top + 2, left + cell - 3, top + entry - 3,
                    known ? 0xFF253330 : 0xFF222326);
            graphics.renderOutline(left + 2, top + 2, cell - 5, entry - 5,
                    known ? 0xFF96805A : 0xFF47474C);
            // Because `entry` is at least 28, the icon is between 18 and 32 px.
            int icon = Math.min(32, entry - 10);
            icon(graphics, kind, left + 7, top + (entry - icon) / 2, icon, known);
            String title = font.plainSubstrByWidth(SafeTranslation.component(kind.titleKey()).getString(),
                    Math.max(1, cell - icon - 18));
            graphics.drawString(font, title, left + icon + 12, top + entry / 2 - 4,
                    known ? 0xFFEFE0BD : 0xFF88878B, false);
            // The hit test is half-open, so a mouse on a shared edge belongs to only one cell.
            if (mouseX >= left && mouseX < left + cell && mouseY >= top && mouseY < top + entry) {
                hovered = kind;
            }
        }
        // The help text starts just below the last grid row, so it moves with the computed row
        // height.
        graphics.drawWordWrap(font, Component.translatable("enchanting.megacore.catalogue_help"),
                x + 5, y + rows * entry + 4, width - 10, 0xFFB8AA90);
        if (hovered != null) {
            // The tooltip is drawn after the whole grid so it sits on top of the cells.
            graphics.renderComponentTooltip(font, tooltip(hovered, knows(hovered)), mouseX, mouseY);
        }
    }
}
