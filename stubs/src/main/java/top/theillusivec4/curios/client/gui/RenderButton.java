// Stand-in for Curios' RenderButton: the small toggle beside a curio slot that shows or hides the worn item.
package top.theillusivec4.curios.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import top.theillusivec4.curios.common.inventory.CurioSlot;

public class RenderButton extends Button {
    private final CurioSlot slot;
    private final ResourceLocation texture;
    private final int xTexStart;
    private final int yTexStart;

    public RenderButton(CurioSlot slot, int x, int y, int width, int height, int xTexStart, int yTexStart,
                        ResourceLocation texture, OnPress onPress) {
        super(x, y, width, height, Component.empty(), onPress, DEFAULT_NARRATION);
        this.slot = slot;
        this.texture = texture;
        this.xTexStart = xTexStart;
        this.yTexStart = yTexStart;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderButtonOverlay(graphics, mouseX, mouseY, partialTick);
    }

    /** Draws the on/off marker; only while the slot's item is hidden or the button is hovered. */
    public void renderButtonOverlay(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!slot.getRenderStatus() || isHoveredOrFocused()) {
            graphics.blit(texture, getX(), getY(), xTexStart + (slot.getRenderStatus() ? 0 : width), yTexStart, width, height);
        }
    }
}
