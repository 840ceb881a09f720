/*
 * Runs after JourneyMap positions a marker draw step and moves the marker's label to the marker's
 * screen x, at a y given by JourneyMapScreenSpaceTextProperties. Markers whose text properties are
 * of any other type keep JourneyMap's label placement. The class extends BaseOverlayDrawStep so
 * the inherited overlay and labelPosition fields can be reached directly.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.JourneyMapScreenSpaceTextProperties;

import java.awt.geom.Point2D;

import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.client.render.draw.BaseOverlayDrawStep;
import journeymap.client.render.draw.DrawMarkerStep;
import journeymap.client.render.map.Renderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DrawMarkerStep.class, remap = false)
public abstract class JourneyMapScreenSpaceLabelMixin extends BaseOverlayDrawStep<MarkerOverlay> {

    @Shadow
    private Point2D.Double markerPosition;

    /**
     * Present only to match the superclass constructor so the abstract mixin class compiles.
     */
    protected JourneyMapScreenSpaceLabelMixin(MarkerOverlay overlay) {
        super(overlay);
    }

    /**
     * For screen-space text properties, recompute the label from the marker's screen position
     * after JourneyMap has positioned the marker.
     */
    @Inject(method = "updatePositions", at = @At("TAIL"), remap = false)
    private void megacore$pinLabelToCurrentMarker(Renderer renderer, double rotation, CallbackInfo callback) {
        // The pattern match also binds the properties used for labelY below.
        if (!(overlay.getTextProperties() instanceof JourneyMapScreenSpaceTextProperties properties)) {
            return;
        }

        // Both points are needed to move the label, so if either is null the label is left where
        // JourneyMap put it.
        if (markerPosition == null || labelPosition == null) {
            return;
        }

        // For example, a marker at (200, 150) puts the label at x 200 and y labelY(150).
        labelPosition.setLocation(markerPosition.x, properties.labelY(markerPosition.y));
    }
}
