// Stand-in for Minecraft's TabNavigationBar: the tab strip of tabbed screens (found and removed by type).
package net.minecraft.client.gui.components.tabs;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class TabNavigationBar extends AbstractWidget {
    public TabNavigationBar(int width) {
        super(0, 0, width, 24, Component.empty());
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
