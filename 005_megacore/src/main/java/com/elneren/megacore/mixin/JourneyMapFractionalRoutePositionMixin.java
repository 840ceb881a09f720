/*
 * Changes how JourneyMap marker draw steps place and draw two kinds of marker: those whose text
 * properties are a JourneyMapPlayerMarker, and those that are a JourneyMapRouteScreenPosition.
 * updatePositions is extended at its tail to re-project the marker from fractional coordinates and
 * to move the label and screen bounds to match. draw is intercepted so the player marker is
 * prepared each frame and, when it shows a head, only that head is drawn. Markers of any other
 * kind keep JourneyMap's behaviour in both methods.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.JourneyMapPlayerMarker;
import com.elneren.megacore.client.JourneyMapRouteScreenPosition;

import java.awt.geom.Point2D;

import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.model.MapImage;
import journeymap.client.render.draw.BaseOverlayDrawStep;
import journeymap.client.render.draw.DrawMarkerStep;
import journeymap.client.render.draw.DrawStep;
import journeymap.client.render.map.Renderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DrawMarkerStep.class, remap = false)
public abstract class JourneyMapFractionalRoutePositionMixin
        extends BaseOverlayDrawStep<MarkerOverlay> {
    @Shadow private Point2D.Double markerPosition;

    protected JourneyMapFractionalRoutePositionMixin(MarkerOverlay overlay) {
        super(overlay);
    }

    /**
     * For player markers, a failed prepare hides the marker for this draw. A marker without a head
     * is flagged and then falls through to JourneyMap's normal draw. With a head, the head is
     * drawn only in the Object pass and only when on screen, and JourneyMap's draw is skipped in
     * every pass.
     */
    @Inject(method = "draw", at = @At("HEAD"), cancellable = true, remap = false)
    private void megacore$drawMovingPlayer(
            GuiGraphics graphics,
            MultiBufferSource buffers,
            DrawStep.Pass pass, double screenX, double screenY,
            Renderer renderer, double scale,
            double rotation, CallbackInfo callback) {
        var props = overlay.getTextProperties();
        if (!(props instanceof JourneyMapPlayerMarker player)) return;
        if (!player.prepare(overlay)) {
            callback.cancel();
            return;
        }
        // The player marker is re-rendered every frame so fractional movement shows.
        overlay.flagForRerender();
        if (!player.head()) return;
        if (pass == DrawStep.Pass.Object && isOnScreen(screenX, screenY, renderer, rotation)) {
            player.renderHead(graphics, buffers, renderer, screenX, screenY, rotation);
        }
        callback.cancel();
    }

    @Inject(method = "updatePositions", at = @At("TAIL"), remap = false)
    private void megacore$projectFractionalRouteAnchor(
            Renderer renderer, double rotation, CallbackInfo callback) {
        var props = overlay.getTextProperties();
        if (props instanceof JourneyMapPlayerMarker player) {
            // The player marker computes its own screen point from the renderer.
            markerPosition = player.project(renderer);
        } else if (props instanceof JourneyMapRouteScreenPosition route) {
            // Use the exact fractional world position rather than a whole block.
            markerPosition = renderer.getBlockPixelInGridExact(
                    route.worldX(), route.worldZ());
        } else {
            return;
        }
        // The label and screenBounds are moved after markerPosition so they follow the new anchor.
        // The icon's anchor sits on the marker: for a position of (100, 50), an anchor of (8, 8)
        // and a 16 by 16 icon, the rectangle starts at (92, 42) and is 16 by 16.
        labelPosition.setLocation(markerPosition);
        MapImage icon = overlay.getIcon();
        screenBounds.setRect(
                markerPosition.x - icon.getAnchorX(),
                markerPosition.y - icon.getAnchorY(),
                icon.getDisplayWidth(),
                icon.getDisplayHeight());
    }
}
