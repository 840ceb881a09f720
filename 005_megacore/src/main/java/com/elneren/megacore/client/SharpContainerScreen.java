/*
 * A container screen base whose background is always a translucent black fill over the whole
 * window, followed by the subclass's renderBg panel.
 */
package com.elneren.megacore.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** Container screen that dims the world with a translucent overlay behind its background. */
public abstract class SharpContainerScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {
    protected SharpContainerScreen(M menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    public final void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Alpha 0x68 (104 of 255) dims the world to about 41%.
        graphics.fill(0, 0, width, height, 0x68000000);
        // renderBackground is final, so subclasses draw their panel only through renderBg.
        renderBg(graphics, partialTick, mouseX, mouseY);
    }
}
