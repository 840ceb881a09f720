// Stand-in for Minecraft's Gui: the in-game HUD, keeping its layers (mods add them) and the heights taken by left and
// right status rows.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class Gui {
    private final Minecraft minecraft;
    public int leftHeight = 39;
    public int rightHeight = 39;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private final net.minecraft.client.gui.components.BossHealthOverlay bossOverlay = new net.minecraft.client.gui.components.BossHealthOverlay();

    public net.minecraft.client.gui.components.BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    /** Draws the held item's name at the given height (no pixels are drawn here). */
    public void renderSelectedItemName(GuiGraphics graphics, int yShift) {
    }

    /** The HUD layers in drawing order, as RegisterGuiLayersEvent left them. */
    private final java.util.List<java.util.Map.Entry<net.minecraft.resources.ResourceLocation, LayeredDraw.Layer>> layers =
            new java.util.ArrayList<>();

    public java.util.List<java.util.Map.Entry<net.minecraft.resources.ResourceLocation, LayeredDraw.Layer>> layers() {
        return layers;
    }

    /** Draws the HUD: RenderGuiEvent.Pre, each layer between its RenderGuiLayerEvents (a cancelled Pre skips it), then Post. */
    public void render(GuiGraphics graphics, net.minecraft.client.DeltaTracker deltaTracker) {
        var bus = net.neoforged.neoforge.common.NeoForge.EVENT_BUS;
        if (bus.post(new net.neoforged.neoforge.client.event.RenderGuiEvent.Pre(graphics, deltaTracker)).isCanceled()) return;
        leftHeight = 39;
        rightHeight = 39;
        for (var layer : java.util.List.copyOf(layers)) {
            if (bus.post(new net.neoforged.neoforge.client.event.RenderGuiLayerEvent.Pre(graphics, deltaTracker,
                    layer.getKey(), layer.getValue())).isCanceled()) continue;
            layer.getValue().render(graphics, deltaTracker);
            bus.post(new net.neoforged.neoforge.client.event.RenderGuiLayerEvent.Post(graphics, deltaTracker,
                    layer.getKey(), layer.getValue()));
        }
        bus.post(new net.neoforged.neoforge.client.event.RenderGuiEvent.Post(graphics, deltaTracker));
    }
}
