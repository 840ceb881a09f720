/*
 * Turns wheel scrolling on JourneyMap's fullscreen map into queued zoom input that is read back
 * each render frame. mouseScrolled's calls to zoomIn and zoomOut are redirected: they record the
 * cursor's offset from the window centre and pass the scroll to a JourneyMapWheelZoom instance. At
 * the start of render that instance yields the next zoom. When the map is not following the
 * player, the map is moved by anchorShift on each axis, and then setZoom applies the new zoom.
 * Explicit zoom calls, reset, screen removal, resize, map type changes and mouse clicks all clear
 * the queued input first.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.JourneyMapWheelZoom;
import com.mojang.blaze3d.platform.Window;

import journeymap.client.model.map.MapState;
import journeymap.client.render.map.MapRenderer;
import journeymap.client.ui.component.screens.JmUI;
import journeymap.client.ui.fullscreen.Fullscreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Fullscreen.class, remap = false)
public abstract class JourneyMapWheelZoomMixin {

    @Shadow
    @Final
    private static MapRenderer mapRenderer;

    @Shadow
    private boolean firstLayoutPass;

    @Shadow
    private Boolean isDragging;

    @Shadow
    private void setZoom(int zoom) {
        throw new AssertionError();
    }
    /**
     * Queued wheel state for this Fullscreen instance: scroll adds to it, advance reads the next
     * zoom from it, and reset clears it.
     */
    @Unique
    private final JourneyMapWheelZoom megacore$wheelZoom = new JourneyMapWheelZoom();
    /**
     * Cursor offset from the window centre in window pixels, stored at the last scroll and read
     * when render applies a zoom step.
     */
    @Unique
    private double megacore$cursorOffsetX;
    @Unique
    private double megacore$cursorOffsetY;

    /**
     * Both redirects ignore which direction JourneyMap picked, and the sign of vertical reaches
     * JourneyMapWheelZoom instead.
     */
    @Redirect(
        method = "mouseScrolled",
        at = @At(value = "INVOKE", target = "Ljourneymap/client/ui/fullscreen/Fullscreen;zoomIn()V"),
        remap = false
    )
    private void megacore$wheelIn(Fullscreen screen, double mouseX, double mouseY, double horizontal, double vertical) {
        megacore$queueZoom(mouseX, mouseY, vertical);
    }

    @Redirect(
        method = "mouseScrolled",
        at = @At(value = "INVOKE", target = "Ljourneymap/client/ui/fullscreen/Fullscreen;zoomOut()V"),
        remap = false
    )
    private void megacore$wheelOut(Fullscreen screen, double mouseX, double mouseY, double horizontal, double vertical) {
        megacore$queueZoom(mouseX, mouseY, vertical);
    }

    @Unique
    private void megacore$queueZoom(double mouseX, double mouseY, double vertical) {
        // No input is queued before the first layout pass or while the map is being dragged.
        if (firstLayoutPass || isDragging) {
            return;
        }

        Window window = Minecraft.getInstance().getWindow();
        double scale = JmUI.calculateScaleFactor();
        // The mouse position is multiplied by the scale factor before subtracting half the window
        // size. With scale 2, a 1920-wide window and mouseX 600, the offset is 1200 - 960 = 240.
        megacore$cursorOffsetX = mouseX * scale - window.getScreenWidth() / 2.0;
        megacore$cursorOffsetY = mouseY * scale - window.getScreenHeight() / 2.0;
        MapState state = Fullscreen.state();
        // Passes the current zoom, the scroll amount, the state's minZoom and the constant 16_384,
        // along with the current time in nanoseconds.
        megacore$wheelZoom.scroll(
            mapRenderer.getZoom(), vertical, state.minZoom, 16_384, System.nanoTime());
    }

    @Inject(method = "render", at = @At("HEAD"), remap = false)
    private void megacore$advanceWheel(
        GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo callback
    ) {
        // During a layout pass or a drag, queued wheel input is dropped rather than kept for a
        // later frame.
        if (firstLayoutPass || isDragging) {
            megacore$wheelZoom.reset();
            return;
        }

        int previous = mapRenderer.getZoom();
        // When nothing is due, advance returns the zoom it was given, and the frame leaves the map
        // untouched.
        int next = megacore$wheelZoom.advance(previous, System.nanoTime());
        if (next == previous) {
            return;
        }

        // While following the player, no shift is applied. Otherwise both axes move by what
        // anchorShift computes from the stored cursor offset and the old and new zoom, and this
        // move comes before setZoom.
        if (!Fullscreen.state().follow.get()) {
            mapRenderer.move(
                JourneyMapWheelZoom.anchorShift(megacore$cursorOffsetX, previous, next),
                JourneyMapWheelZoom.anchorShift(megacore$cursorOffsetY, previous, next)
            );
        }

        // Apply the new zoom through JourneyMap's own setter.
        setZoom(next);
    }

    /**
     * A zoom or layout change from any of these paths clears queued wheel input, so a stale queue
     * cannot apply on a later frame.
     */
    @Inject(
        method = {"zoomIn", "zoomOut", "reset", "removed", "resize", "updateMapType(Ljourneymap/client/model/map/MapType;)V"},
        at = @At("HEAD"),
        remap = false
    )
    private void megacore$clearWheel(CallbackInfo callback) {
        megacore$wheelZoom.reset();
    }

    /**
     * A click discards queued wheel zoom before Fullscreen handles it.
     */
    @Inject(method = "mouseClicked", at = @At("HEAD"), remap = false)
    private void megacore$stopBeforeClick(CallbackInfoReturnable<Boolean> callback) {
        megacore$wheelZoom.reset();
    }
}
