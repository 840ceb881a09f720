/*
 * After JourneyMap's MapRenderer finishes render, this passes the same graphics, buffer source and
 * map offsets, along with the renderer itself, to JourneyMapDungeonLayer.renderFullscreen. Because
 * the hook is at the tail, the dungeon layer is drawn over what render already produced.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.JourneyMapDungeonLayer;

import journeymap.client.render.map.MapRenderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MapRenderer.class, remap = false)
public abstract class JourneyMapFullscreenDungeonMixin {
    @Inject(
            method = "render",
            at = @At("TAIL"),
            remap = false)
    private void megacore$drawFullscreenDungeon(
            GuiGraphics graphics, MultiBufferSource.BufferSource buffers,
            double offsetX, double offsetZ, float opacity, boolean overlaysVisible,
            CallbackInfo callback) {
        // The cast through Object turns the mixin's this into the MapRenderer being rendered.
        JourneyMapDungeonLayer.renderFullscreen(
                graphics, buffers, (MapRenderer) (Object) this, offsetX, offsetZ);
    }
}
