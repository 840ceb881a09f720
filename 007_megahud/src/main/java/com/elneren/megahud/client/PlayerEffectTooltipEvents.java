/*
 * Adds effect tooltips to inventory screens and passes HUD tooltip drawing on to another class.
 * onTooltip appends a description to the gathered tooltip lines and rewraps them to the screen
 * width. onInventoryEffects turns the mouse position into GUI coordinates and finds the hovered
 * visible effect row. It builds that effect's lines through ClientHooks with a custom header, then
 * queues them for the next render pass. onScreenPost hands tooltip drawing to
 * PlayerStatusEffectHud after a screen renders. The class holds no state.
 */
package com.elneren.megahud.client;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.GatherEffectScreenTooltipsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

final class PlayerEffectTooltipEvents {
    private PlayerEffectTooltipEvents() {
    }

    static void onTooltip(final GatherEffectScreenTooltipsEvent event) {
        final List<Component> lines = event.getTooltip();
        PlayerEffectTooltip.appendDescription(lines, event.getEffectInstance());
        final List<Component> wrapped = PlayerEffectTooltip.wrap(lines, event.getScreen().width);
        // The event's own list is cleared and refilled because assigning the wrapped list to the
        // local variable would leave the event's tooltip unchanged.
        lines.clear();
        lines.addAll(wrapped);
    }

    static void onInventoryEffects(final ScreenEvent.RenderInventoryMobEffects event) {
        // Compact effect lists are skipped, and the pattern binds screen only for effect-rendering
        // inventory screens.
        if (event.isCompact() || !(event.getScreen() instanceof EffectRenderingInventoryScreen<?> screen)) return;
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) return;
        final Collection<MobEffectInstance> all = minecraft.player.getActiveEffects();
        // These are filtered and sorted so that a row index from hoveredRow can index this list
        // directly.
        final List<MobEffectInstance> visible = all.stream()
            .filter(ClientHooks::shouldRenderEffect)
            .sorted()
            .toList();
        // xpos is in window pixels, so it is scaled by GUI width over window width. For example,
        // xpos 960 in a 1920-wide window with GUI width 480 gives 240.
        final int mouseX = (int) (minecraft.mouseHandler.xpos() * screen.width
            / minecraft.getWindow().getScreenWidth());
        final int mouseY = (int) (minecraft.mouseHandler.ypos() * screen.height
            / minecraft.getWindow().getScreenHeight());
        // Spacing comes from the count of all active effects, while the row count is limited to
        // the visible ones.
        final int row = EffectTooltipLayout.hoveredRow(
            mouseX,
            mouseY,
            event.getHorizontalOffset(),
            screen.getGuiTop(),
            120,
            EffectTooltipLayout.nativeSpacing(all.size()),
            visible.size()
        );
        // A negative row means the mouse is over no effect row.
        if (row < 0) return;
        final MobEffectInstance effect = visible.get(row);
        final List<Component> lines = ClientHooks.getEffectTooltip(
            screen,
            effect,
            PlayerEffectTooltip.header(effect, minecraft.level.tickRateManager().tickrate())
        );
        screen.setTooltipForNextRenderPass(
            PlayerEffectTooltip.wrap(lines, screen.width).stream().map(Component::getVisualOrderText).toList(),
            DefaultTooltipPositioner.INSTANCE,
            true
        );
    }

    static void onScreenPost(final ScreenEvent.Render.Post event) {
        PlayerStatusEffectHud.renderTooltip(event.getGuiGraphics(), event.getScreen(), event.getMouseX(), event.getMouseY());
    }
}
