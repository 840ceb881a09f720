/*
 * Holds the fixed style and metrics for quest-route drawing, plus the maths that turns them into
 * dash layouts and distance text. guiRoute places dashes along a screen-space segment using the
 * metrics for the minimap or the atlas. journeyMapDirectionDegrees turns the same screen angle
 * into a wrapped whole number of degrees. resolveDistance picks a DistanceKind from player
 * presence, marker status and dimension, and DistanceResult formats that choice into localized
 * text. Every value here is a constant, and records carry the results.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.QuestSyncPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Presentation policy for quest-route surfaces. */
public final class RoutePresentationAuthority {
    /**
     * A vertical difference smaller than this in magnitude leaves the up or down arrow off the
     * distance text.
     */
    private static final double VERTICAL_THRESHOLD_BLOCKS = 8.0D;

    /**
     * Colours are ARGB with an alpha byte of FF, fully opaque.
     */
    private static final Style STYLE = new Style(
            new Palette(0xFF24180C, 0xFFF2C14E),
            new DashPolicy(DashRhythm.SHORT_DASH_LONG_GAP, OutlinePolicy.DARK_HALO),
            DirectionPolicy.TOWARD_TARGET,
            TargetEmphasis.ABOVE_ROUTE,
            new DirectionGlyph(">"));

    /**
     * The values map by position onto the JourneyMapMetrics components in declaration order.
     */
    private static final JourneyMapMetrics JOURNEYMAP_METRICS = new JourneyMapMetrics(
            "textures/waypoint/icon/00_markers/jwi01circle_full.png", 8D, 20D,
            24D, 12D, 8D, 4096, 15, 5, 11, 3, 490, 500);
    private static final HudArrowMetrics HUD_ARROW_METRICS = new HudArrowMetrics(5, 1.45F);

    private RoutePresentationAuthority() {}

    public static Style style() { return STYLE; }

    static GuiMetrics guiMetrics(GuiSurface surface) {
        return switch (surface) {
            // The rhythm unit scales the dash pattern, so atlas dashes come out longer and more
            // widely spaced than minimap dashes.
            case MINIMAP -> new GuiMetrics(1.0D, 18.0D, 10.0D, 8.0D);
            case ATLAS -> new GuiMetrics(1.625D, 24.0D, 14.0D, 12.0D);
        };
    }

    static JourneyMapMetrics journeyMapMetrics() { return JOURNEYMAP_METRICS; }
    static HudArrowMetrics hudArrowMetrics() { return HUD_ARROW_METRICS; }

    static GuiRoutePlan guiRoute(GuiSurface surface, double startX, double startY,
            double targetX, double targetY) {
        GuiMetrics metrics = guiMetrics(surface);
        double dx = targetX - startX;
        double dy = targetY - startY;
        double length = Math.hypot(dx, dy);
        // A non-finite or too-short route returns rotation 0 and no dashes.
        if (!Double.isFinite(length) || length < metrics.minimumRoutePixels()) {
            return new GuiRoutePlan(0.0F, List.of(), STYLE.targetEmphasis());
        }
        // Minimap gives a 3-pixel dash every 8 pixels, and atlas gives 5 every 13. A period of at
        // least unit + 1 keeps a gap of at least one pixel.
        int unit = Math.max(1, (int) Math.round(3.0D * metrics.rhythmUnitPixels()));
        int period = Math.max(unit + 1, (int) Math.round(8.0D * metrics.rhythmUnitPixels()));
        int limit = Math.max(0, (int) Math.floor(length - metrics.targetClearancePixels()));
        List<DashSegment> dashes = new ArrayList<>();
        // Example on the minimap with length 50: limit 42, and dashes start at 10, 18, 26 and 34,
        // each 3 pixels long; no dash starts at 42.
        for (int start = (int) Math.round(metrics.startClearancePixels()); start < limit; start += period) {
            dashes.add(new DashSegment(start, Math.min(start + unit, limit)));
        }
        // Rotation is the screen-space angle from start to target.
        return new GuiRoutePlan((float) screenDirectionDegrees(dx, dy), List.copyOf(dashes), STYLE.targetEmphasis());
    }

    /** Negated screen direction, wrapped into [0, 360). */
    static int journeyMapDirectionDegrees(double dx, double dz) {
        // Example: dx 0, dz 1 is 90 degrees on screen, negated to -90, and wrapped to 270. dx -1,
        // dz 0 gives 180.
        return Math.floorMod((int) Math.round(-screenDirectionDegrees(dx, dz)), 360);
    }

    private static double screenDirectionDegrees(double dx, double dy) {
        return Math.toDegrees(Math.atan2(dy, dx));
    }

    static DistanceResult resolveDistance(boolean localPlayerExists, String dimension,
            double playerX, double playerY, double playerZ, QuestSyncPayload.Marker marker) {
        // Without a local player the result is NONE, which renders as empty text.
        if (!localPlayerExists) return new DistanceResult(DistanceKind.NONE, 0.0D, 0.0D);
        // Only an ACTIVE marker yields a distance; anything else is still being located.
        if (marker == null || !"ACTIVE".equals(marker.status())) {
            return new DistanceResult(DistanceKind.LOCATING, 0.0D, 0.0D);
        }
        // dimension is dereferenced here, so it must be non-null once the marker is ACTIVE.
        if (!dimension.equals(marker.dimension())) {
            return new DistanceResult(DistanceKind.OTHER_DIMENSION, 0.0D, 0.0D);
        }
        // Horizontal distance uses X and Z only; the vertical part is signed and positive when the
        // marker is above the player.
        return distance(
                Math.hypot(marker.presentationX() - playerX, marker.presentationZ() - playerZ),
                marker.presentationY() - playerY);
    }

    static DistanceResult distance(double horizontalBlocks, double verticalBlocks) {
        return new DistanceResult(DistanceKind.DISTANCE, horizontalBlocks, verticalBlocks);
    }

    enum GuiSurface { MINIMAP, ATLAS }
    enum DistanceKind { NONE, DISTANCE, LOCATING, OTHER_DIMENSION }
    enum DashRhythm { SHORT_DASH_LONG_GAP }
    enum OutlinePolicy { DARK_HALO }
    enum DirectionPolicy { TOWARD_TARGET }
    enum TargetEmphasis { ABOVE_ROUTE }

    record Palette(int outlineArgb, int accentArgb) {
        /**
         * Masking drops the alpha byte and keeps the RGB bits.
         */
        int outlineRgb() { return outlineArgb & 0xFF_FF_FF; }
        int accentRgb() { return accentArgb & 0xFF_FF_FF; }
    }
    record Style(Palette palette, DashPolicy dashPolicy, DirectionPolicy directionPolicy,
                 TargetEmphasis targetEmphasis, DirectionGlyph directionGlyph) {}
    record DashPolicy(DashRhythm rhythm, OutlinePolicy outline) {}
    record DirectionGlyph(String text) {}
    record GuiMetrics(double rhythmUnitPixels, double minimumRoutePixels,
                      double startClearancePixels, double targetClearancePixels) {}
    record HudArrowMetrics(int radialPaddingPixels, float scale) {}
    /** One outline and one accent layer are drawn per dash. */
    record JourneyMapMetrics(String dashIconPath, double minimumRouteDistanceBlocks,
                             double minimumVisibleRoutePixels,
                             double dashStepPixels,
                             double dashPhasePixels,
                             double edgeClearancePixels,
                             int maximumVisibleDashes, int outlineWidthPixels, int outlineHeightPixels,
                             int accentWidthPixels, int accentHeightPixels,
                             int outlineDisplayOrder, int accentDisplayOrder) {
        int layersPerDash() { return 2; }
    }
    record DashSegment(int startPixels, int endPixels) {}
    record GuiRoutePlan(float rotationDegrees, List<DashSegment> dashes,
                        TargetEmphasis targetEmphasis) {}

    record DistanceResult(DistanceKind kind, double blocks, double verticalBlocks) {
        String localizedText() {
            // Only DISTANCE takes patterns from translations; formattedText then substitutes the
            // numbers itself.
            return switch (kind) {
                case NONE -> "";
                case LOCATING -> Component.translatableWithFallback(
                        "hud.megacore.route_locating", "Locating...").getString();
                case OTHER_DIMENSION -> Component.translatableWithFallback(
                        "hud.megacore.route_other_dimension", "Other dimension").getString();
                case DISTANCE -> formattedText(
                        Component.translatableWithFallback(
                                "hud.megacore.route_distance_m", "%s m", roundedMetres(blocks)).getString(),
                        Component.translatableWithFallback(
                                "hud.megacore.route_vertical_up", " \u2191%s", roundedVerticalMetres()).getString(),
                        Component.translatableWithFallback(
                                "hud.megacore.route_vertical_down", " \u2193%s", roundedVerticalMetres()).getString());
            };
        }
        String formattedText(String distancePattern, String upwardPattern, String downwardPattern) {
            if (kind != DistanceKind.DISTANCE) return "";
            // A literal replace fills every %s with the rounded horizontal metres.
            String horizontal = distancePattern.replace("%s", Long.toString(roundedMetres(blocks)));
            // Example: 120.4 horizontal and 10.6 vertical give "120 m ↑11", while a vertical of
            // -7.9 gives just "120 m".
            if (Math.abs(verticalBlocks) < VERTICAL_THRESHOLD_BLOCKS) {
                return horizontal;
            }
            String arrow = verticalBlocks > 0.0D ? upwardPattern : downwardPattern;
            return horizontal + arrow.replace("%s", Long.toString(roundedVerticalMetres()));
        }
        private long roundedVerticalMetres() {
            // Magnitude rounded to the nearest block with a floor of 1; direction comes from the
            // arrow pattern instead.
            return Math.max(1L, Math.round(Math.abs(verticalBlocks)));
        }
        static long roundedMetres(double blocks) {
            // Negative inputs give 0, so the text never shows a negative distance.
            return Math.max(0L, Math.round(blocks));
        }
    }
}
