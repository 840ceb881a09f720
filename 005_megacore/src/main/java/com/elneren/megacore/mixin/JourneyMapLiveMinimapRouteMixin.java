/*
 * Wraps the minimap's overlay drawing with two extra layers: the dungeon floor from
 * JourneyMapDungeonLayer before drawOverlays runs, and the live route from
 * JourneyMapLiveMinimapRouteRenderer after it. Both layers receive the same MapRenderer and
 * centerRect shadowed from MiniMap, so they are drawn against the same renderer and rectangle as
 * the overlays between them.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.JourneyMapDungeonLayer;
import com.elneren.megacore.client.JourneyMapLiveMinimapRouteRenderer;

import java.awt.geom.Rectangle2D;

import journeymap.client.render.map.MapRenderer;
import journeymap.client.render.map.Renderer;
import journeymap.client.ui.minimap.MiniMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MiniMap.class, remap = false)
public abstract class JourneyMapLiveMinimapRouteMixin {
    /**
     * Static and final in MiniMap, so every minimap instance passes this one renderer to both
     * layers.
     */
    @Shadow @Final private static MapRenderer mapRenderer;
    @Shadow private Rectangle2D.Double centerRect;

    @Inject(method = "drawOverlays", at = @At("HEAD"), remap = false)
    private void megacore$drawDungeonFloor(
            GuiGraphics graphics, MultiBufferSource buffers, double northRotation,
            CallbackInfo callback) {
        // Draw the dungeon floor before the minimap overlays.
        JourneyMapDungeonLayer.render(graphics, buffers, mapRenderer, centerRect);
    }

    @Inject(method = "drawOverlays", at = @At("TAIL"), remap = false)
    private void megacore$drawLiveMinimapRoute(
            GuiGraphics graphics, MultiBufferSource buffers, double northRotation,
            CallbackInfo callback) {
        // Drawn after the other overlays so the route stays on top.
        JourneyMapLiveMinimapRouteRenderer.render(
                graphics, buffers, (Renderer) mapRenderer, centerRect);
    }
}
