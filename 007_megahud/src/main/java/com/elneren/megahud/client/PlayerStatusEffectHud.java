/*
 * Draws the local player's timed mob effects and passive statuses, and party members' timed
 * effects, as grids of 18-pixel cells. When more entries exist than fit, the last cell becomes a
 * "+N" counter. render resets the shared static state each frame and records which GuiGraphics and
 * screen it drew into; renderParty then appends its own cells and overflow groups. renderTooltip
 * and onMouseScrolled hit-test against that stored state, and act only when they see the same
 * frame and screen. Scrolling over a "+N" cell pages its tooltip through the hidden entries one at
 * a time.
 */
package com.elneren.megahud.client;

import com.elneren.megacore.client.ClientPartyState;
import com.elneren.megacore.client.PlayerPassiveStatuses;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ScreenEvent;

final class PlayerStatusEffectHud {
    static final int MAX_ROWS = 2;
    /**
     * Row pitch is one cell plus one gap (18 + 2), the same pitch used between columns.
     */
    static final int ROW_HEIGHT = 20;
    static final int CELL_SIZE = 18;
    static final int CELL_GAP = 2;
    private static final int ICON_SIZE = 16;
    /**
     * Screen rectangles of every drawn cell, rebuilt by render and extended by renderParty, so
     * tooltips can hit-test the mouse without redoing the layout.
     */
    private static final List<HoverCell> hoverCells = new ArrayList<>();
    /**
     * The graphics context and screen of the last render call. Input is ignored unless the same
     * pair is seen again, so cells from an earlier frame or another screen are never hit-tested.
     */
    private static GuiGraphics hoverFrame;
    private static Screen hoverScreen;
    private static boolean visibleOnScreen;
    /**
     * Entries hidden behind the player's "+N" cell, that cell's top-left corner, and the index of
     * the hidden entry whose tooltip is shown.
     */
    private static List<DisplayEffect> overflowEffects = List.of();
    private static int overflowX;
    private static int overflowY;
    private static int overflowPage;
    private static final List<PartyOverflow> partyOverflow = new ArrayList<>();
    /**
     * Tooltip page per party member, kept across frames so a member's scroll position survives
     * re-rendering.
     */
    private static final Map<UUID, Integer> partyPages = new HashMap<>();

    private record PartyOverflow(UUID owner, int left, int top, List<DisplayEffect> effects) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= left && mouseX < left + CELL_SIZE
                    && mouseY >= top && mouseY < top + CELL_SIZE;
        }
    }

    private record HoverCell(int left, int top, DisplayEffect effect) {}

    private PlayerStatusEffectHud() {}

    static void clear() {
        partyOverflow.clear();
        partyPages.clear();
        hoverCells.clear();
        hoverFrame = null;
        hoverScreen = null;
        visibleOnScreen = false;
        overflowEffects = List.of();
        overflowPage = 0;
    }

    /**
     * Counts timed effects plus passive statuses, capped at 16 (8 columns by two rows), and
     * converts the count into rows of 8. For example, 10 entries with 45 pixels available need
     * ceil(10 / 8) = 2 rows, and 45 / 20 = 2 rows fit, so the result is 2. With only 30 pixels the
     * result is 1. Returns 0 when there is nothing to show or less than one row of space.
     */
    static int visibleRowCount(Player player, int available) {
        int count = player.getActiveEffects().size() + PlayerPassiveStatuses.snapshot(player).size();
        if (count == 0 || available < ROW_HEIGHT) return 0;
        int needed = Mth.ceil(Math.min(count, maximumCells(8)) / 8.0F);
        return Math.min(Math.min(MAX_ROWS, needed), available / ROW_HEIGHT);
    }

    static void render(GuiGraphics graphics, Minecraft minecraft, Player player,
                       int left, int startY, int width, int rows) {
        hoverCells.clear();
        partyOverflow.clear();
        // Drops saved pages for UUIDs that ClientPartyState no longer reports, so departed members
        // do not accumulate.
        partyPages.keySet().removeIf(id -> ClientPartyState.member(id).isEmpty());
        hoverFrame = graphics;
        hoverScreen = minecraft.screen;
        overflowEffects = List.of();
        // The state above is already reset, so with no rows, no tooltip or counter lingers from
        // the previous frame.
        if (rows <= 0) {
            return;
        }
        // Adds one gap to the width because the last column needs no trailing gap. A width of 98
        // gives 100 / 20 = 5 columns; the result is never below one column.
        int columns = Math.max(1, (width + CELL_GAP) / (CELL_SIZE + CELL_GAP));
        int capacity = maximumCells(columns, rows);
        List<DisplayEffect> effects = new ArrayList<>();
        // Sorted timed effects come first and passive statuses follow, so passives are the first
        // entries pushed into overflow.
        sortedEffects(player).forEach(effect -> effects.add(new DisplayEffect(effect, null)));
        PlayerPassiveStatuses.snapshot(player).forEach(status ->
                effects.add(new DisplayEffect(null, status)));
        boolean overflow = effects.size() > capacity;
        // On overflow the last slot is reserved for the counter. With 5 columns by 2 rows
        // (capacity 10) and 14 entries, 9 cells are drawn and the counter reads "+5".
        int count = overflow ? Math.max(0, capacity - 1) : Math.min(capacity, effects.size());
        // Falls back to the standard 20 ticks per second when no level is loaded.
        float tickRate = minecraft.level == null ? 20.0F : minecraft.level.tickRateManager().tickrate();

        for (int index = 0; index < count; index++) {
            int cellLeft = left + (index % columns) * (CELL_SIZE + CELL_GAP);
            int cellTop = startY + (index / columns) * ROW_HEIGHT;
            DisplayEffect effect = effects.get(index);
            if (effect.timed() != null) {
                renderEffectCell(graphics, minecraft, effect.timed(), cellLeft, cellTop, tickRate);
            } else {
                renderPassiveCell(graphics, minecraft, effect.passive(), cellLeft, cellTop);
            }
            hoverCells.add(new HoverCell(cellLeft, cellTop, effects.get(index)));
        }

        if (overflow) {
            int index = capacity - 1;
            int cellLeft = left + (index % columns) * (CELL_SIZE + CELL_GAP);
            int cellTop = startY + (index / columns) * ROW_HEIGHT;
            renderOverflowCell(graphics, minecraft.font, cellLeft, cellTop, effects.size() - count);
            overflowEffects = List.copyOf(effects.subList(count, effects.size()));
            // Passes a step of 0, so the kept page index is recomputed against the new hidden
            // count rather than reset.
            overflowPage = EffectTooltipLayout.page(
                    overflowPage, 0, overflowEffects.size());
            overflowX = cellLeft;
            overflowY = cellTop;
        }
    }

    /**
     * Lays out one party member's timed effects like render does, using the same sort order. It
     * appends to hoverCells and partyOverflow without clearing them, so it must run after render
     * in the same frame. Passive statuses are not shown for party members.
     */
    static void renderParty(GuiGraphics graphics, UUID member, int left, int top,
                            int width, int rows) {
        if (rows <= 0) return;
        Minecraft minecraft = Minecraft.getInstance();
        ArrayList<MobEffectInstance> effects = new ArrayList<>(
                ClientPartyState.effects(member));
        effects.sort(Comparator.comparingInt(PlayerStatusEffectHud::priority)
                .thenComparing(PlayerStatusEffectHud::stableEffectId));
        int columns = Math.max(1, (width + CELL_GAP) / (CELL_SIZE + CELL_GAP));
        int capacity = columns * rows;
        // rows is positive here, so capacity is at least 1 and count never goes negative. For
        // example, capacity 6 with 9 effects draws 5 cells plus "+4".
        int count = effects.size() > capacity ? capacity - 1 : effects.size();
        float tickRate = minecraft.level == null ? 20.0F
                : minecraft.level.tickRateManager().tickrate();
        for (int index = 0; index < count; index++) {
            int cellLeft = left + (index % columns) * (CELL_SIZE + CELL_GAP);
            int cellTop = top + (index / columns) * ROW_HEIGHT;
            renderEffectCell(graphics, minecraft, effects.get(index),
                    cellLeft, cellTop, tickRate);
            hoverCells.add(new HoverCell(cellLeft, cellTop,
                    new DisplayEffect(effects.get(index), null)));
        }
        if (effects.size() > capacity) {
            int index = count;
            int cellLeft = left + (index % columns) * (CELL_SIZE + CELL_GAP);
            int cellTop = top + (index / columns) * ROW_HEIGHT;
            renderOverflowCell(graphics, minecraft.font, cellLeft, cellTop,
                    effects.size() - count);
            partyOverflow.add(new PartyOverflow(member, cellLeft, cellTop,
                    effects.subList(count, effects.size()).stream()
                            .map(effect -> new DisplayEffect(effect, null)).toList()));
        }
    }

    /**
     * Shows a tooltip for the first drawn cell under the mouse, then for the player's counter,
     * then for any party counter under the mouse. Nothing happens unless graphics and screen match
     * what render recorded and a player and level exist.
     */
    static void renderTooltip(GuiGraphics graphics, Screen screen, int mouseX, int mouseY) {
        Minecraft minecraft = Minecraft.getInstance();
        visibleOnScreen = false;
        if (graphics != hoverFrame || screen != hoverScreen || minecraft.player == null
                || minecraft.level == null) return;
        visibleOnScreen = true;
        for (HoverCell cell : hoverCells) {
            if (mouseX >= cell.left && mouseX < cell.left + CELL_SIZE
                    && mouseY >= cell.top && mouseY < cell.top + CELL_SIZE) {
                graphics.renderTooltip(minecraft.font, PlayerEffectTooltip.wrap(cell.effect
                                .tooltip(minecraft.level.tickRateManager().tickrate()), screen.width),
                        Optional.empty(), mouseX, mouseY);
                break;
            }
        }
        if (overOverflow(mouseX, mouseY)) {
            // The footer is appended directly to the list that tooltip returns; the party branch
            // below copies the list first.
            List<Component> lines = overflowEffects.get(overflowPage)
                    .tooltip(minecraft.level.tickRateManager().tickrate());
            // The footer shows a one-based page and the total, so page index 2 of 7 hidden entries
            // reads as 3 of 7.
            lines.add(Component.translatable("hud.megahud.effect.overflow_page",
                            overflowPage + 1, overflowEffects.size())
                    .withStyle(ChatFormatting.DARK_GRAY));
            graphics.renderTooltip(minecraft.font, PlayerEffectTooltip.wrap(lines, screen.width),
                    Optional.empty(), mouseX, mouseY);
        }
        for (PartyOverflow overflow : partyOverflow) {
            if (!overflow.contains(mouseX, mouseY)) continue;
            // Uses the saved page, or 0 for a member never scrolled, recomputed against this
            // group's size with a step of 0.
            int page = EffectTooltipLayout.page(partyPages.getOrDefault(overflow.owner(), 0),
                    0, overflow.effects().size());
            ArrayList<Component> lines = new ArrayList<>(overflow.effects().get(page)
                    .tooltip(minecraft.level.tickRateManager().tickrate()));
            lines.add(Component.translatable("hud.megahud.effect.overflow_page",
                    page + 1, overflow.effects().size()).withStyle(ChatFormatting.DARK_GRAY));
            graphics.renderTooltip(minecraft.font, PlayerEffectTooltip.wrap(lines, screen.width),
                    Optional.empty(), mouseX, mouseY);
        }
    }

    /**
     * A negative delta (scrolling down) moves to the next hidden entry; a positive delta moves to
     * the previous one. Party counters are checked first, and the first one under the mouse takes
     * the event. Otherwise the player's counter does. The event is cancelled only when the mouse
     * is over a counter, so the screen underneath does not also scroll.
     */
    static void onMouseScrolled(ScreenEvent.MouseScrolled.Pre event) {
        if (visibleOnScreen && event.getScreen() == hoverScreen
                && event.getScrollDeltaY() != 0.0) {
            for (PartyOverflow overflow : partyOverflow) {
                if (!overflow.contains(event.getMouseX(), event.getMouseY())) continue;
                int current = partyPages.getOrDefault(overflow.owner(), 0);
                partyPages.put(overflow.owner(), EffectTooltipLayout.page(current,
                        event.getScrollDeltaY() < 0.0 ? 1 : -1, overflow.effects().size()));
                event.setCanceled(true);
                return;
            }
        }
        // Also requires the mouse to be over the player's counter, which in turn requires hidden
        // entries to exist.
        if (!visibleOnScreen || event.getScreen() != hoverScreen
                || !overOverflow(event.getMouseX(), event.getMouseY())
                || event.getScrollDeltaY() == 0.0) return;
        overflowPage = EffectTooltipLayout.page(overflowPage,
                event.getScrollDeltaY() < 0.0 ? 1 : -1, overflowEffects.size());
        event.setCanceled(true);
    }

    /**
     * The constructors in this class set exactly one field: timed for mob effects, passive for
     * passive statuses. Passive lines are wrapped in a new ArrayList so callers can append to
     * them.
     */
    private record DisplayEffect(MobEffectInstance timed,
                                 PlayerPassiveStatuses.Status passive) {
        List<Component> tooltip(float tickRate) {
            return timed != null ? PlayerEffectTooltip.full(timed, tickRate)
                    : new ArrayList<>(passive.tooltip());
        }
    }

    /**
     * An empty overflow list means no counter was drawn this frame, so stale coordinates never
     * match.
     */
    private static boolean overOverflow(double mouseX, double mouseY) {
        return !overflowEffects.isEmpty()
                && mouseX >= overflowX && mouseX < overflowX + CELL_SIZE
                && mouseY >= overflowY && mouseY < overflowY + CELL_SIZE;
    }

    private static List<MobEffectInstance> sortedEffects(Player player) {
        List<MobEffectInstance> effects = new ArrayList<>(player.getActiveEffects());
        effects.sort(Comparator.comparingInt(PlayerStatusEffectHud::priority)
                .thenComparing(PlayerStatusEffectHud::stableEffectId));
        return effects;
    }

    /**
     * Sort key: harmful effects 0, ids whose path ends in "_armed" 1, beneficial 2, everything
     * else 3. A harmful effect ranks 0 even when its id ends in "_armed".
     */
    private static int priority(MobEffectInstance effect) {
        if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) return 0;
        if (stableEffectId(effect).getPath().endsWith("_armed")) return 1;
        return effect.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL ? 2 : 3;
    }

    /**
     * Breaks priority ties by registry id so the order is stable between frames. An unregistered
     * effect falls back to minecraft:unknown.
     */
    private static ResourceLocation stableEffectId(MobEffectInstance instance) {
        return instance.getEffect().unwrapKey().map(key -> key.location())
                .orElse(ResourceLocation.withDefaultNamespace("unknown"));
    }

    /**
     * Draws an effect-colored border over a dark fill, the icon, the level top-left and the
     * remaining time bottom-right. The border and icon share the alpha from
     * MobDebuffHud.expiryPulseAlpha, so they pulse together.
     */
    private static void renderEffectCell(GuiGraphics graphics, Minecraft minecraft,
                                         MobEffectInstance effect, int left, int top,
                                         float tickRate) {
        int alpha = MobDebuffHud.expiryPulseAlpha(effect, tickRate, Util.getMillis());
        // Masks off the effect's own alpha bits so only the pulse alpha applies.
        int color = effect.getEffect().value().getColor() & 0x00FFFFFF;
        graphics.fill(left, top, left + CELL_SIZE, top + CELL_SIZE, (alpha << 24) | color);
        graphics.fill(left + 1, top + 1, left + CELL_SIZE - 1, top + CELL_SIZE - 1,
                0xD90A0B0E);
        TextureAtlasSprite sprite = minecraft.getMobEffectTextures().get(effect.getEffect());
        graphics.setColor(1.0F, 1.0F, 1.0F, alpha / 255.0F);
        graphics.blit(left + 1, top + 1, 0, ICON_SIZE, ICON_SIZE, sprite);
        // Restores opaque white so the tint does not carry into the text or later drawing.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        if (effect.getAmplifier() > 0) {
            drawScaledText(graphics, minecraft.font, Integer.toString(effect.getAmplifier() + 1),
                    left + 1, top, 0xFFFFD36A, false);
        }
        drawScaledText(graphics, minecraft.font,
                MobDebuffHud.durationText(effect, tickRate), left + CELL_SIZE - 1,
                top + CELL_SIZE - 7, 0xFFFFFFFF, true);
    }

    /**
     * Uses an opaque status-colored border and an item icon. A negative fraction means no progress
     * bar. Otherwise a 2-pixel bar is filled to round(16 × fraction), with the fraction clamped to
     * 0..1, so 0.5 fills 8 pixels.
     */
    private static void renderPassiveCell(GuiGraphics graphics, Minecraft minecraft,
                                          PlayerPassiveStatuses.Status status,
                                          int left, int top) {
        graphics.fill(left, top, left + CELL_SIZE, top + CELL_SIZE, 0xFF000000 | status.color());
        graphics.fill(left + 1, top + 1, left + CELL_SIZE - 1, top + CELL_SIZE - 1, 0xD90A0B0E);
        graphics.renderItem(status.icon(), left + 1, top + 1);
        if (status.fraction() >= 0.0F) {
            graphics.fill(left + 1, top + CELL_SIZE - 3, left + CELL_SIZE - 1,
                    top + CELL_SIZE - 1, 0xFF202028);
            graphics.fill(left + 1, top + CELL_SIZE - 3,
                    left + 1 + Math.round(ICON_SIZE * Mth.clamp(status.fraction(), 0.0F, 1.0F)),
                    top + CELL_SIZE - 1, 0xFF000000 | status.color());
        }
        drawScaledText(graphics, minecraft.font, status.badge(), left + CELL_SIZE - 1,
                top + CELL_SIZE - 9, 0xFFFFFFFF, true);
    }

    /**
     * The label scale is min(0.72, 14 / width). A 24-pixel-wide label is drawn at about 0.58,
     * keeping it roughly 14 pixels wide inside the cell.
     */
    private static void renderOverflowCell(GuiGraphics graphics, Font font, int left, int top,
                                           int hidden) {
        graphics.fill(left, top, left + CELL_SIZE, top + CELL_SIZE, 0xE08B6A31);
        graphics.fill(left + 1, top + 1, left + CELL_SIZE - 1, top + CELL_SIZE - 1, 0xE0191714);
        String label = "+" + hidden;
        float scale = Math.min(0.72F, 14.0F / Math.max(1, font.width(label)));
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1.0F);
        // Coordinates are divided by scale because the pose is scaled. The label's scaled-space
        // half-width is subtracted to center it on the cell's middle.
        graphics.drawString(font, label,
                Math.round((left + CELL_SIZE / 2.0F) / scale - font.width(label) / 2.0F),
                Math.round((top + 5) / scale), 0xFFFFE6B0, true);
        graphics.pose().popPose();
    }

    /**
     * Draws text at 0.58 scale. The GUI-space anchor is divided by the scale to land at the same
     * screen spot. Right-aligned text is shifted left by its full width so it ends at the anchor.
     */
    private static void drawScaledText(GuiGraphics graphics, Font font, String text,
                                       int anchorX, int y, int color, boolean rightAligned) {
        float scale = 0.58F;
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1.0F);
        int x = Math.round(anchorX / scale) - (rightAligned ? font.width(text) : 0);
        graphics.drawString(font, text, x, Math.round(y / scale), color, true);
        graphics.pose().popPose();
    }

    private static int maximumCells(int columns) {
        return maximumCells(columns, MAX_ROWS);
    }

    /**
     * Floors columns at 1 and rows at 0, so a negative row count yields 0 cells instead of a
     * negative capacity.
     */
    private static int maximumCells(int columns, int rows) {
        return Math.max(1, columns) * Math.max(0, rows);
    }
}
