/*
 * Draws a row of class-technique slots just above the vanilla item hotbar. The row can start with
 * a slot showing the held weapon and its attack or use binding. When a contextual control set is
 * current, a separate panel of action cells is drawn instead. render picks which of the two to
 * draw, layout centres the row and narrows it to fit the screen width, and the slot helpers build
 * their frames from the vanilla hotbar texture. renderSelectedItemName lifts the held item name
 * whenever either extra row would show, so its visibility test has to match render's. Cooldowns,
 * key labels and conflict tints are read from client state every frame, and nothing is kept
 * between frames.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.ClassTechniqueSyncPayload;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.spell_engine.client.gui.Drawable;
import net.spell_engine.client.gui.HudRenderHelper;

public final class ClassTechniqueHudOverlay {
    /**
     * Slot geometry: a 16-pixel icon inset by 3 pixels on each side fills the 22-pixel slot (3 +
     * 16 + 3), which is also the height of the vanilla hotbar texture.
     */
    static final int SLOT_SIZE = 22;
    static final int SLOT_GAP = 2;
    static final int ICON_SIZE = 16;
    static final int ITEM_HOTBAR_HEIGHT = 22;
    static final int HOTBAR_GAP = 3;

    /**
     * Non-spell icon textures are sampled as 64x64 images and drawn scaled down to ICON_SIZE.
     */
    private static final int CUSTOM_ICON_TEXTURE_SIZE = 64;
    private static final ResourceLocation HOTBAR_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "minecraft", "textures/gui/sprites/hud/hotbar.png");

    private ClassTechniqueHudOverlay() {}

    public static void renderSelectedItemName(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        var client = Minecraft.getInstance();
        if (client.player == null || client.player.isSpectator()) return;
        // Starts from the taller of the vanilla left and right status stacks, so the label never
        // drops below either of them.
        var labelY = Math.max(client.gui.leftHeight, client.gui.rightHeight);
        // Lift the selected item name above the extra row whenever one is shown.
        var visibleContextualControls = client.screen == null && !client.options.hideGui
                && (ContextualControlHudRegistry.current(client).isPresent()
                        || ClientEvents.skillHotbarActive()
                        && (!ClientClassTechniqueState.slots().isEmpty()
                        || WeaponActionHint.action(client.player.getMainHandItem()) != WeaponActionHint.Action.NONE));
        if (visibleContextualControls) {
            // With a font line height of 9, the label sits at least 60 pixels up, or 74 when the
            // current game mode cannot hurt the player.
            labelY = Math.max(labelY, 51 + client.font.lineHeight + (client.gameMode != null && !client.gameMode.canHurtPlayer() ? 14 : 0));
        }
        client.gui.renderSelectedItemName(guiGraphics, labelY);
    }

    public static void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        var client = Minecraft.getInstance();
        if (client.player == null || client.player.isSpectator() || client.options.hideGui || client.screen != null) return;

        var slots = ClientClassTechniqueState.slots();
        var weaponAction = WeaponActionHint.action(client.player.getMainHandItem());
        // A weapon action adds one leading slot ahead of the technique slots, and every later slot
        // position is shifted by it.
        var weaponSlotCount = weaponAction == WeaponActionHint.Action.NONE ? 0 : 1;
        var contextualControls = ContextualControlHudRegistry.current(client);
        // Contextual controls win over the technique row, and skillHotbarActive is not consulted
        // for them; the flag only decides where their panel is anchored.
        if (contextualControls.isPresent()) {
            renderContextualControls(guiGraphics, client, contextualControls.get().context(),
                    !slots.isEmpty() || weaponSlotCount > 0);
            return;
        }
        if ((slots.isEmpty() && weaponSlotCount == 0) || !ClientEvents.skillHotbarActive()) return;
        var row = layout(guiGraphics.guiWidth(), slots.size() + weaponSlotCount);
        // visibleCount is zero when the screen leaves no room for even one slot, which happens
        // below 38 pixels wide (16 margin + 22).
        if (row.visibleCount() <= 0) return;
        var rowWidth = row.width();
        var left = row.left();
        // The row sits directly above the item hotbar, separated by a small gap.
        var top = guiGraphics.guiHeight() - ITEM_HOTBAR_HEIGHT - HOTBAR_GAP - SLOT_SIZE;
        if (weaponSlotCount > 0) {
            renderWeaponHint(guiGraphics, client, weaponAction, left, top);
        }
        // Slots that do not fit are dropped from the end of the list. If only the weapon slot
        // fits, no technique slot is drawn.
        for (var index = 0; index < row.visibleCount() - weaponSlotCount; index++) {
            var slotLeft = left + (index + weaponSlotCount) * (SLOT_SIZE + row.gap());
            renderSlot(guiGraphics, client, slots.get(index), slotLeft, top, index);
        }
    }

    /**
     * Result of layout: the number of slots drawn, the spacing between them, the total row width,
     * and the x coordinate that centres the row.
     */
    record Row(int visibleCount, int gap, int width, int left) {}

    /**
     * Keeps an 8-pixel margin on each side. With width 320 and 5 slots, available is 304, all 5
     * fit, the gap stays 2, and width = 110 + 8 = 118 at left 101. With available 67 and 3 slots,
     * the gap becomes (67 - 66) / 2 = 0. A negative slotCount is treated as zero.
     */
    static Row layout(int screenWidth, int slotCount) {
        var availableWidth = Math.max(0, screenWidth - 16);
        // Fit as many slots as the screen allows, shrinking the gap before dropping slots.
        var visibleCount = Math.min(Math.max(0, slotCount), availableWidth / SLOT_SIZE);
        var gap = visibleCount <= 1 ? 0 : Math.max(0, Math.min(
                SLOT_GAP, (availableWidth - visibleCount * SLOT_SIZE) / (visibleCount - 1)));
        var width = visibleCount * SLOT_SIZE + Math.max(0, visibleCount - 1) * gap;
        return new Row(visibleCount, gap, width, (screenWidth - width) / 2);
    }

    /**
     * Draws the held item in a single native slot and places the key chosen from the attack or use
     * binding at the slot's bottom-right corner. It draws an icon when the key has one and a text
     * badge otherwise.
     */
    private static void renderWeaponHint(GuiGraphics g, Minecraft client,
                                         WeaponActionHint.Action action, int left, int top) {
        var key = WeaponActionHint.key(action, client.options.keyAttack, client.options.keyUse);
        renderNativeSlot(g, left, top);
        g.renderItem(client.player.getMainHandItem(), left + 3, top + 3);
        g.pose().pushPose();
        // Keep the binding above the held item.
        g.pose().translate(0.0F, 0.0F, 200.0F);
        var keyViewModel = HudRenderHelper.SpellHotBarWidget.KeyBindingViewModel.from(key);
        if (keyViewModel.drawable() != null) {
            keyViewModel.drawable().draw(g, left + SLOT_SIZE - 2, top + SLOT_SIZE - 2,
                    Drawable.Anchor.TRAILING, Drawable.Anchor.TRAILING);
        } else {
            // Fall back to a text badge when no drawable is available for the key.
            drawKeyBadge(g, client.font, WeaponActionHint.label(key), left, top, false);
        }
        // Matches the pushPose above, so the z offset does not leak into later HUD drawing.
        g.pose().popPose();
    }

    /**
     * Takes the first 11 pixels (u 0) and the last 11 pixels (u 171) of the 182-pixel texture,
     * which together make one 22-pixel frame.
     */
    private static void renderNativeSlot(GuiGraphics g, int left, int top) {
        // The left edge and right cap of the vanilla hotbar texture form a single slot frame.
        RenderSystem.enableBlend();
        g.blit(HOTBAR_TEXTURE, left, top, 0.0F, 0.0F, 11, 22, 182, 22);
        g.blit(HOTBAR_TEXTURE, left + 11, top, 171.0F, 0.0F, 11, 22, 182, 22);
    }

    /**
     * When a technique row would otherwise show, the panel is centred vertically on that row's
     * position. Otherwise it follows the spell hotbar's current anchor.
     */
    private static void renderContextualControls(GuiGraphics g, Minecraft client,
                                                 ContextualControlHudRegistry.Context context,
                                                 boolean hasOwnedTechniqueRow) {
        ContextualControlHudLayout.Anchor anchor;
        if (hasOwnedTechniqueRow) {
            // Contextual controls take the place of the technique row.
            var top = g.guiHeight() - ITEM_HOTBAR_HEIGHT - HOTBAR_GAP - ITEM_HOTBAR_HEIGHT;
            anchor = new ContextualControlHudLayout.Anchor(g.guiWidth() / 2.0F, top + ITEM_HOTBAR_HEIGHT / 2.0F);
        } else {
            anchor = SpellEngineHotbarLayout.currentAnchor(g.guiWidth(), g.guiHeight());
        }
        var panel = ContextualControlHudLayout.place(g.guiWidth(), g.guiHeight(), anchor.x(), anchor.y(),
                context.actions().size());
        // When place yields no panel, nothing is drawn for the contextual controls.
        if (panel.isEmpty()) return;
        var layout = panel.get();
        renderContextualHotbarBackground(g, layout, context.actions().size());
        for (var index = 0; index < context.actions().size(); index++) {
            // A cell width of 20 matches the repeated 20-pixel middle segment of the background,
            // so each action lines up with one segment.
            renderContextualControl(g, client, context.actions().get(index),
                    layout.cellLeft(index), layout.top(), 20);
        }
    }

    /**
     * Builds a strip from a 10-pixel left cap (u 0), then one 20-pixel segment (u 10) for each
     * action after the first, then a 12-pixel right cap (u 170). Three actions give 10 + 40 + 12 =
     * 62 pixels, and a single action gives 22.
     */
    private static void renderContextualHotbarBackground(GuiGraphics g,
                                                         ContextualControlHudLayout.Panel layout,
                                                         int actionCount) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.blit(HOTBAR_TEXTURE, layout.left(), layout.top(), 0.0F, 0.0F, 10, 22, 182, 22);
        for (var index = 0; index < actionCount - 1; index++) {
            g.blit(HOTBAR_TEXTURE, layout.left() + 10 + index * 20, layout.top(),
                    10.0F, 0.0F, 20, 22, 182, 22);
        }
        g.blit(HOTBAR_TEXTURE, layout.left() + 10 + (actionCount - 1) * 20, layout.top(),
                170.0F, 0.0F, 12, 22, 182, 22);
    }

    private static void renderContextualControl(GuiGraphics g, Minecraft client,
                                                ContextualControlHudRegistry.Action action,
                                                int left, int top, int cellWidth) {
        var conflict = hasConflict(client, action.keyMapping());
        var unbound = action.keyMapping().isUnbound();
        // The item icon is centred in the cell, which is 2 pixels in from each side for a 20-pixel
        // cell.
        action.icon().ifPresent(icon -> g.renderItem(icon, left + (cellWidth - ICON_SIZE) / 2, top + 3));
        drawContextualKeyBadge(g, client.font, physicalKeyLabel(action.keyMapping()),
                left, top, cellWidth, conflict, unbound);
    }

    /**
     * Draws a dark strip 8 pixels tall above the cell, with a 1-pixel coloured line along its
     * bottom. Conflict is checked before unbound, so a conflicting unbound key shows red. The text
     * scale is limited to 0.35–0.72 and aims to fit cellWidth - 3. A 30-pixel label in a 20-pixel
     * cell scales to 17/30 ≈ 0.57.
     */
    private static void drawContextualKeyBadge(GuiGraphics g, Font font, Component key,
                                               int left, int top, int cellWidth,
                                               boolean conflict, boolean unbound) {
        var textWidth = Math.max(1, font.width(key));
        var scale = Math.min(0.72F, Math.max(0.35F, (cellWidth - 3.0F) / textWidth));
        var badgeTop = top - 9;
        g.fill(left + 1, badgeTop, left + cellWidth - 1, top - 1, 0xDC090909);
        g.fill(left + 1, top - 2, left + cellWidth - 1, top - 1,
                conflict ? 0xFFE05252 : unbound ? 0xFF777777 : 0xFFD2AD52);
        g.pose().pushPose();
        g.pose().scale(scale, scale, 1.0F);
        // Coordinates are divided by the scale because the text is drawn inside the scaled pose.
        // Half the unscaled text width is then subtracted to centre it on the cell.
        var x = Math.round((left + cellWidth / 2.0F) / scale - textWidth / 2.0F);
        var y = Math.round((badgeTop + 1) / scale);
        g.drawString(font, key, x, y, conflict ? 0xFFFFB0B0 : unbound ? 0xFFB7B7B7 : 0xFFFFE4A8, false);
        g.pose().popPose();
    }

    private static void renderSlot(GuiGraphics g, Minecraft client, ClassTechniqueSyncPayload.Slot slot,
                                   int left, int top, int visibleIndex) {
        // The binding is looked up by the slot's own index, not by its position in the visible
        // row.
        var mapping = ClientEvents.classSkillMapping(slot.slotIndex());
        var conflict = hasConflict(client, mapping);
        renderNativeSlot(g, left, top);
        renderIcon(g, slot.iconId(), left + 3, top + 3);
        if (slot.remainingTicks() > 0) {
            // With 30 of 60 ticks remaining, 8 of the 16 rows are shaded, and at least 1 row is
            // shaded while any tick remains. A cooldownTicks of zero makes the ratio infinite, and
            // the cap turns that into a full overlay.
            int fillHeight = Math.max(1, (int) Math.ceil(ICON_SIZE * Math.min(1.0F,
                    slot.remainingTicks() / (float) slot.cooldownTicks())));
            // Dim the icon from the bottom up by the remaining share of the cooldown.
            g.fill(left + 3, top + 3 + ICON_SIZE - fillHeight, left + 3 + ICON_SIZE, top + 3 + ICON_SIZE, 0x7FFFFFFF);
            drawCooldown(g, client.font, slot.remainingTicks(), left, top);
        }
        drawKeyBadge(g, client.font, physicalKeyLabel(mapping), left, top, conflict);
        // Rank dots are centred over the slot, 3 pixels above its top edge.
        ClientClassSkillState.find(slot.skillId())
                .ifPresent(node -> ActiveSkillRankHud.drawDots(g, left + SLOT_SIZE / 2, top - 3, node.currentRank()));
    }

    /**
     * Resolution order: megacore combat_icon ids render as items, then owned skill icons are tried
     * (they also receive a null id), then a flat texture. For example, ns:spell/bolt becomes
     * ns:textures/spell/bolt.png and is sampled as 16x16.
     */
    private static void renderIcon(GuiGraphics g, String value, int left, int top) {
        var id = ResourceLocation.tryParse(value);
        if (id != null && id.getNamespace().equals("megacore") && id.getPath().startsWith("combat_icon/")) {
            g.renderItem(CombatSkillIcons.item(id.getPath().substring("combat_icon/".length())), left, top);
            return;
        }
        // Owned skill icons take precedence over the flat texture for the same id.
        if (OwnedSkillIcons.render(g, id, left, top, ICON_SIZE, true)) return;
        // An unparseable id that no owned icon handled draws nothing.
        if (id == null) return;
        var texture = ResourceLocation.fromNamespaceAndPath(
                id.getNamespace(), "textures/" + id.getPath() + ".png");
        // Spell icons are 16x16 textures; other icons are 64x64.
        var textureSize = id.getPath().startsWith("spell/")
                ? ICON_SIZE
                : CUSTOM_ICON_TEXTURE_SIZE;
        g.blit(texture, left, top, ICON_SIZE, ICON_SIZE, 0.0F, 0.0F,
                textureSize, textureSize, textureSize, textureSize);
    }

    private static void drawCooldown(GuiGraphics g, Font font, int ticks, int left, int top) {
        // Whole seconds, rounded up: 21 ticks show 2, 20 show 1, 1 shows 1.
        var text = Component.literal(Integer.toString((ticks + 19) / 20));
        g.drawString(font, text, left + (SLOT_SIZE - font.width(text)) / 2, top + 7, 0xFFFFFFFF, true);
    }

    /**
     * A 6-pixel label keeps scale 0.72 and a badge width of ceil(4.32) + 3 = 8, which puts
     * badgeLeft at left + 13. A 20-pixel label drops to scale 0.45. The badge width only positions
     * the text; no background is filled.
     */
    private static void drawKeyBadge(GuiGraphics g, Font font, Component key, int left, int top, boolean conflict) {
        int textWidth = Math.max(1, font.width(key));
        float scale = Math.min(0.72F, 9.0F / textWidth);
        int badgeWidth = Math.min(12, Math.max(7, (int) Math.ceil(textWidth * scale) + 3));
        int badgeLeft = left + SLOT_SIZE - badgeWidth - 1;
        int badgeTop = top + SLOT_SIZE - 9;
        g.pose().pushPose();
        // Shrink the label so it fits in the slot's bottom-right corner.
        g.pose().scale(scale, scale, 1.0F);
        int textX = Math.round((badgeLeft + 2) / scale);
        int textY = Math.round((badgeTop + 1) / scale);
        g.drawString(font, key, textX, textY, conflict ? 0xFFFF7777 : 0xFFFFFFFF, true);
        g.pose().popPose();
    }

    /**
     * Reports a conflict when any other bound mapping shares this key, unless that other mapping
     * is a reserved hotbar binding. The mapping itself is skipped by identity.
     */
    static boolean hasConflict(Minecraft client, KeyMapping mapping) {
        for (KeyMapping existing : client.options.keyMappings) {
            // Reserved hotbar bindings are not counted as conflicts.
            if (existing != mapping && !existing.isUnbound()
                    && mapping.same(existing)
                    && !ClientEvents.isReservedHotbarBinding(existing)) return true;
        }
        return false;
    }

    /**
     * Single keyboard letters and digits show as the upper-cased character, so key.keyboard.r
     * shows R. Any other key, such as a named key or a mouse button, falls back to the mapping's
     * translated name.
     */
    static Component physicalKeyLabel(KeyMapping mapping) {
        var saved = mapping.saveString();
        var prefix = "key.keyboard.";
        if (saved.startsWith(prefix)) {
            var key = saved.substring(prefix.length());
            if (key.length() == 1 && Character.isLetterOrDigit(key.charAt(0))) {
                return Component.literal(key.toUpperCase(Locale.ROOT));
            }
        }
        return mapping.getTranslatedKeyMessage();
    }
}
