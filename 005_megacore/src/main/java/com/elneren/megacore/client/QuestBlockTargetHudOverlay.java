/*
 * Draws HUD indicators for the client's visible quest block targets, plus a prompt panel when the
 * crosshair rests on an exact target block. For each target, render measures the distance and asks
 * the presentation policy whether to show it. It then projects the marker point through the
 * camera's basis vectors into GUI coordinates. Edge indicators are moved away from the quest card
 * and from edge indicators already placed in the same call, and then drawn. The occupied list
 * lives only for one render call, so separation depends on the order in which visibleBlockTargets
 * returns targets.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.QuestGuidancePayload;
import com.elneren.megacore.quest.QuestMarkerText;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class QuestBlockTargetHudOverlay {
    private static final int PANEL_PADDING_X = 7;
    private static final int PANEL_PADDING_Y = 4;
    /**
     * Also used as the one-pixel outline colour for the fallback glyph.
     */
    private static final int INDICATOR_BORDER_COLOR = 0xFF2A1800;
    private static final int INDICATOR_BACK_COLOR = 0xE0120D05;
    private static final int INDICATOR_FALLBACK_COLOR = 0xFFFFD84A;
    private static final int CAPTION_COLOR = 0xFFFFE9AC;
    private static final int CAPTION_BACKGROUND = 0xD0120D05;

    private record CaptionPosition(int x, int y) {
    }

    private QuestBlockTargetHudOverlay() {
    }

    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker, QuestHudOverlay.RenderResult questCard) {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is drawn without a player and level, while the GUI is hidden, or while any
        // screen is open.
        if (minecraft.player == null || minecraft.level == null || minecraft.options.hideGui || minecraft.screen != null) {
            return;
        }

        // Placements drawn so far in this call; separateEdgeIndicator compares against the edge
        // ones only.
        List<QuestWaypointScreenProjection.Placement> occupied = new ArrayList<>();
        for (QuestGuidancePayload.BlockTarget target : ClientQuestGuidanceState.visibleBlockTargets()) {
            double distance = distanceToTarget(minecraft, target);
            if (!QuestWaypointPresentationPolicy.showsIndicator(target, distance)) {
                continue;
            }
            QuestWaypointScreenProjection.PrecisePlacement precisePlacement =
                    projectToScreen(minecraft, target, graphics.guiWidth(), graphics.guiHeight());
            if (precisePlacement == null) {
                continue;
            }
            // The integer placement is the one moved by the layout steps below. The precise
            // placement is then aligned to the moved placement, so the marker and diamond
            // renderers follow the same shift.
            QuestWaypointScreenProjection.Placement placement = precisePlacement.snapped();
            // Exact-block targets without a target marker only get a HUD indicator when off-screen.
            if (target.exactBlock() && !QuestWaypointPresentationPolicy.usesTargetMarker(target) && !placement.edge()) {
                continue;
            }

            // The card is avoided first so that separation compares final positions. The result is
            // recorded before drawing so that later targets in this loop move away from it.
            placement = avoidReservedHud(placement, questCard, graphics.guiWidth(), graphics.guiHeight());
            placement = separateEdgeIndicator(placement, occupied, graphics.guiWidth(), graphics.guiHeight());
            occupied.add(placement);
            renderWaypointIndicator(graphics, minecraft, target, placement, precisePlacement.alignedTo(placement), distance);
        }
        // The prompt does not depend on whether any indicator was drawn.
        renderExactInteractionPrompt(graphics, minecraft);
    }

    private static void renderWaypointIndicator(
            GuiGraphics graphics,
            Minecraft minecraft,
            QuestGuidancePayload.BlockTarget target,
            QuestWaypointScreenProjection.Placement placement,
            QuestWaypointScreenProjection.PrecisePlacement precisePlacement,
            double distance
    ) {
        // A non-positive size hides the whole indicator, including its arrow and caption.
        int size = QuestWaypointPresentationPolicy.indicatorSize(target, distance);
        if (size <= 0) {
            return;
        }
        // Targets without details get only the target marker at the precise point: no edge arrow,
        // icon or caption.
        if (!QuestWaypointPresentationPolicy.showsDetails(target)) {
            QuestTargetMarkerRenderer.render(
                    graphics,
                    precisePlacement.x(),
                    precisePlacement.y(),
                    QuestWaypointPresentationPolicy.markerStyle(target)
            );
            return;
        }
        if (placement.edge()) {
            renderEdgeArrow(graphics, minecraft.font, placement, size);
        }
        if (QuestWaypointPresentationPolicy.usesProgressDiamond(target)) {
            QuestProgressDiamondRenderer.render(graphics, precisePlacement.x(), precisePlacement.y());
        } else {
            renderIcon(graphics, target, placement.x(), placement.y(), size);
        }
        if (QuestWaypointPresentationPolicy.showsCaption(target, distance)) {
            renderCaption(graphics, minecraft, target, placement);
        }
    }

    private static void renderIcon(
            GuiGraphics graphics,
            QuestGuidancePayload.BlockTarget target,
            int centerX,
            int centerY,
            int size
    ) {
        // The backing is two squares rotated 45° about the centre, with the border 2 px larger on
        // each side. For example, size 16 gives half 8, so the border spans -10..10 and the back
        // spans -8..8.
        int half = size / 2;
        graphics.pose().pushPose();
        graphics.pose().translate(centerX, centerY, 610.0f);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(45.0f));
        graphics.fill(-half - 2, -half - 2, half + 2, half + 2, INDICATOR_BORDER_COLOR);
        graphics.fill(-half, -half, half, half, INDICATOR_BACK_COLOR);
        graphics.pose().popPose();

        // tryParse yields null for a malformed id, which falls through to the glyph. The texture
        // is drawn outside the rotated pose, so it stays upright, and its full 16×16 image is
        // scaled to size×size.
        ResourceLocation icon = ResourceLocation.tryParse(target.iconTexture());
        if (icon != null) {
            graphics.pose().pushPose();
            graphics.pose().translate(0.0f, 0.0f, 620.0f);
            graphics.blit(icon, centerX - half, centerY - half, size, size, 0.0f, 0.0f, 16, 16, 16, 16);
            graphics.pose().popPose();
            return;
        }

        // The glyph is centred by its measured width and the font line height.
        String fallback = "◆";
        Font font = Minecraft.getInstance().font;
        graphics.pose().pushPose();
        graphics.pose().translate(0.0f, 0.0f, 620.0f);
        drawOutlinedText(graphics, font, fallback, centerX - font.width(fallback) / 2, centerY - font.lineHeight / 2, INDICATOR_FALLBACK_COLOR);
        graphics.pose().popPose();
    }

    private static void renderEdgeArrow(
            GuiGraphics graphics,
            Font font,
            QuestWaypointScreenProjection.Placement placement,
            int size
    ) {
        // The arrow sits outward from the indicator centre along the placement angle, at distance
        // size plus the radial padding, and the glyph is rotated by the same angle. Angle 0
        // offsets it to the right; angle 90 offsets it downward, because GUI y grows down.
        double radians = Math.toRadians(placement.angleDegrees());
        RoutePresentationAuthority.HudArrowMetrics metrics = RoutePresentationAuthority.hudArrowMetrics();
        RoutePresentationAuthority.Style routeStyle = RoutePresentationAuthority.style();
        String arrow = routeStyle.directionGlyph().text();
        int arrowX = placement.x() + (int) Math.round(Math.cos(radians) * (size + metrics.radialPaddingPixels()));
        int arrowY = placement.y() + (int) Math.round(Math.sin(radians) * (size + metrics.radialPaddingPixels()));

        graphics.pose().pushPose();
        graphics.pose().translate(arrowX, arrowY, 615.0f);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(placement.angleDegrees()));
        graphics.pose().scale(metrics.scale(), metrics.scale(), 1.0f);
        drawRouteOutlinedText(
                graphics,
                font,
                arrow,
                -font.width(arrow) / 2,
                -font.lineHeight / 2,
                routeStyle.palette().accentArgb(),
                routeStyle.palette().outlineArgb()
        );
        graphics.pose().popPose();
    }

    private static void renderCaption(
            GuiGraphics graphics,
            Minecraft minecraft,
            QuestGuidancePayload.BlockTarget target,
            QuestWaypointScreenProjection.Placement placement
    ) {
        String label = QuestMarkerText.localizedString(target.label());
        String rawCaption;
        if (QuestWaypointPresentationPolicy.captionMode(target)
                == QuestWaypointPresentationPolicy.CaptionMode.LABEL_ONLY) {
            rawCaption = label;
        } else {
            // Vertical difference and horizontal distance are kept separate and measured from
            // presentationY. This differs from distanceToTarget, which uses markerY and one
            // straight-line distance.
            double verticalDifference = target.presentationY() - minecraft.player.getY();
            double horizontalDistance = Math.hypot(
                    target.presentationX() - minecraft.player.getX(),
                    target.presentationZ() - minecraft.player.getZ()
            );
            RoutePresentationAuthority.DistanceResult distance =
                    new RoutePresentationAuthority.DistanceResult(
                            RoutePresentationAuthority.DistanceKind.DISTANCE,
                            horizontalDistance,
                            verticalDifference
                    );
            String distanceText = distance.localizedText();
            // A blank label leaves the distance text alone; otherwise both are joined through the
            // translation key, with "%s · %s" as fallback.
            rawCaption = label.isBlank()
                    ? distanceText
                    : Component.translatableWithFallback("hud.megacore.quest_target_marker", "%s · %s", label, distanceText).getString();
        }
        // The caption is cut to 126 px. The background below extends 4 px beyond the text
        // horizontally and 3 px vertically.
        String caption = fitText(minecraft.font, rawCaption, 126);
        int width = minecraft.font.width(caption);
        int height = minecraft.font.lineHeight;
        CaptionPosition position = captionPosition(placement, width, height, graphics.guiWidth(), graphics.guiHeight());
        graphics.fill(position.x() - 4, position.y() - 3, position.x() + width + 4, position.y() + height + 3, CAPTION_BACKGROUND);
        graphics.drawString(minecraft.font, caption, position.x(), position.y(), CAPTION_COLOR, true);
    }

    /**
     * An edge indicator nearer a side edge (|dx| ≥ |dy|) puts the caption beside it, toward the
     * screen centre. One on the bottom edge puts it above, and every other case puts it below,
     * each 13 px away. Example: on a 400×240 GUI, edge placement (394,120) gives dx 194 and dy 0,
     * so x = 394 − 13 − width, to the left.
     */
    private static CaptionPosition captionPosition(
            QuestWaypointScreenProjection.Placement placement,
            int width,
            int height,
            int screenWidth,
            int screenHeight
    ) {
        int centerX = screenWidth / 2;
        int centerY = screenHeight / 2;
        int dx = placement.x() - centerX;
        int dy = placement.y() - centerY;
        int gap = 13;
        int x;
        int y;

        if (placement.edge() && Math.abs(dx) >= Math.abs(dy)) {
            x = dx < 0 ? placement.x() + gap : placement.x() - gap - width;
            y = placement.y() - height / 2;
        } else if (placement.edge() && dy > 0) {
            x = placement.x() - width / 2;
            y = placement.y() - gap - height;
        } else {
            x = placement.x() - width / 2;
            y = placement.y() + gap;
        }

        // Keeps a 6 px margin. The Math.max keeps the upper bound from dropping below 6 when the
        // caption is wider or taller than the space left.
        return new CaptionPosition(
                Mth.clamp(x, 6, Math.max(6, screenWidth - width - 6)),
                Mth.clamp(y, 6, Math.max(6, screenHeight - height - 6))
        );
    }

    /**
     * Returns null when the marker point is within 0.1 blocks of the camera (squared length below
     * 0.01). Otherwise the camera-relative vector is expressed as right (the negated left
     * component), up and forward coordinates before projection with the current FOV setting.
     */
    private static QuestWaypointScreenProjection.PrecisePlacement projectToScreen(
            Minecraft minecraft,
            QuestGuidancePayload.BlockTarget target,
            int screenWidth,
            int screenHeight
    ) {
        Camera camera = minecraft.gameRenderer.getMainCamera();
        // markerY is used here and in distanceToTarget, so projection and distance refer to the
        // same point.
        Vec3 rendered = new Vec3(target.presentationX(), markerY(target), target.presentationZ())
                .subtract(camera.getPosition());
        if (rendered.lengthSqr() < 0.01) {
            return null;
        }

        Vector3f forward = camera.getLookVector();
        Vector3f up = camera.getUpVector();
        Vector3f left = camera.getLeftVector();
        return QuestWaypointScreenProjection.projectPrecise(
                -dot(rendered, left),
                dot(rendered, up),
                dot(rendered, forward),
                minecraft.options.fov().get(),
                screenWidth,
                screenHeight,
                42,
                38
        );
    }

    /**
     * Only edge placements move. On the right half, y is first pushed down to at least 148. If the
     * card is drawn and the indicator falls in a band from 126 px left of the card, and 18 px
     * above to 18 px below it, y jumps to 22 px above or below the card. The nearer side that
     * keeps the 38 px margin wins, with above winning ties. Example: card top 150, height 60, GUI
     * height 400, y 200 gives above 128 and below 232; below is nearer, so y becomes 232.
     */
    private static QuestWaypointScreenProjection.Placement avoidReservedHud(
            QuestWaypointScreenProjection.Placement placement,
            QuestHudOverlay.RenderResult card,
            int screenWidth,
            int screenHeight
    ) {
        if (!placement.edge()) {
            return placement;
        }

        int x = placement.x();
        int y = placement.y();
        int marginY = 38;
        if (x > screenWidth / 2 && y < 148) {
            y = 148;
        }

        if (card.cardRendered()
                && x > card.left() - 126
                && y > card.top() - 18
                && y < card.top() + card.height() + 18) {
            int above = card.top() - 22;
            int below = card.top() + card.height() + 22;
            boolean aboveFits = above >= marginY;
            boolean belowFits = below <= screenHeight - marginY;
            if (aboveFits && (!belowFits || Math.abs(y - above) <= Math.abs(below - y))) {
                y = above;
            } else if (belowFits) {
                y = below;
            }
        }

        // The final clamp keeps y within 38 px of the top and bottom, even when neither side of
        // the card fitted.
        return placement.movedTo(x, Mth.clamp(y, marginY, screenHeight - marginY));
    }

    /**
     * Each earlier edge placement within 34 px horizontally and 36 px vertically of the running y
     * shifts y by 36 px away from it: upward in the upper half, downward in the lower half. Each
     * earlier placement is checked once, in list order. Example: previous (10,100), current
     * (12,110), GUI height 240; 110 < 120, so y becomes 64, then it is clamped to 38..202.
     */
    private static QuestWaypointScreenProjection.Placement separateEdgeIndicator(
            QuestWaypointScreenProjection.Placement placement,
            List<QuestWaypointScreenProjection.Placement> occupied,
            int screenWidth,
            int screenHeight
    ) {
        if (!placement.edge()) {
            return placement;
        }
        int y = placement.y();
        for (QuestWaypointScreenProjection.Placement previous : occupied) {
            if (!previous.edge()) {
                continue;
            }
            if (Math.abs(previous.x() - placement.x()) < 34 && Math.abs(previous.y() - y) < 36) {
                int separation = 36;
                y = previous.y() + (y < screenHeight / 2 ? -separation : separation);
            }
        }
        int marginY = 38;
        return placement.movedTo(
                placement.x(),
                Mth.clamp(y, marginY, screenHeight - marginY)
        );
    }

    /**
     * Runs only when the crosshair hits a block. It takes the first exact-block target with a
     * non-blank prompt whose integer coordinates equal the hit position. The panel is centred 28
     * px below the screen centre.
     */
    private static void renderExactInteractionPrompt(GuiGraphics graphics, Minecraft minecraft) {
        if (!(minecraft.hitResult instanceof BlockHitResult blockHit)) {
            return;
        }
        QuestGuidancePayload.BlockTarget target = ClientQuestGuidanceState.visibleBlockTargets().stream()
                .filter(QuestGuidancePayload.BlockTarget::exactBlock)
                .filter(candidate -> !candidate.interactionPrompt().isBlank())
                .filter(candidate -> blockHit.getBlockPos().equals(new BlockPos(
                        candidate.x(),
                        candidate.y(),
                        candidate.z()
                )))
                .findFirst()
                .orElse(null);
        if (target != null) {
            drawCenteredPanel(
                    graphics,
                    minecraft.font,
                    QuestMarkerText.resolve(target.interactionPrompt()),
                    graphics.guiWidth() / 2,
                    graphics.guiHeight() / 2 + 28
            );
        }
    }

    /**
     * Straight-line distance from the player's position to the marker point; it drives visibility,
     * indicator size and caption choice.
     */
    private static double distanceToTarget(Minecraft minecraft, QuestGuidancePayload.BlockTarget target) {
        double dx = target.presentationX() - minecraft.player.getX();
        double dy = markerY(target) - minecraft.player.getY();
        double dz = target.presentationZ() - minecraft.player.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Portal targets keep presentationY. Other exact-block targets float 1.35 above the block's y,
     * for example block y 64 gives 65.35. Everything else uses presentationY.
     */
    private static double markerY(QuestGuidancePayload.BlockTarget target) {
        if (target.kind() == QuestGuidancePayload.BlockKind.PORTAL) {
            return target.presentationY();
        }
        return target.exactBlock() ? target.y() + 1.35 : target.presentationY();
    }

    /**
     * Component of the camera-relative vector along one camera basis axis.
     */
    private static double dot(Vec3 vector, Vector3f basis) {
        return vector.x * basis.x() + vector.y * basis.y() + vector.z * basis.z();
    }

    /**
     * The text is first bounded to a single line with a limit of 64. If it is still wider than
     * maximumWidth, it is cut to the width minus the ellipsis width and the ellipsis is appended.
     * Math.max(1, ...) keeps the cut width positive.
     */
    private static String fitText(Font font, String text, int maximumWidth) {
        String bounded = HudSafeLayout.boundedSingleLine(text, 64);
        if (font.width(bounded) <= maximumWidth) {
            return bounded;
        }
        String ellipsis = "…";
        return font.plainSubstrByWidth(bounded, Math.max(1, maximumWidth - font.width(ellipsis))) + ellipsis;
    }

    /**
     * The text is drawn at all eight one-pixel neighbour offsets in the border colour, then once
     * in the fill colour on top, which produces a one-pixel outline.
     */
    private static void drawOutlinedText(GuiGraphics graphics, Font font, String text, int x, int y, int color) {
        for (int offsetY = -1; offsetY <= 1; offsetY++) {
            for (int offsetX = -1; offsetX <= 1; offsetX++) {
                if (offsetX != 0 || offsetY != 0) {
                    graphics.drawString(font, text, x + offsetX, y + offsetY, INDICATOR_BORDER_COLOR, false);
                }
            }
        }
        graphics.drawString(font, text, x, y, color, false);
    }

    /**
     * Same eight-offset outline as drawOutlinedText, but with caller-supplied route palette
     * colours.
     */
    private static void drawRouteOutlinedText(
            GuiGraphics graphics,
            Font font,
            String text,
            int x,
            int y,
            int accentColor,
            int outlineColor
    ) {
        for (int offsetY = -1; offsetY <= 1; offsetY++) {
            for (int offsetX = -1; offsetX <= 1; offsetX++) {
                if (offsetX != 0 || offsetY != 0) {
                    graphics.drawString(font, text, x + offsetX, y + offsetY, outlineColor, false);
                }
            }
        }
        graphics.drawString(font, text, x, y, accentColor, false);
    }

    /**
     * Text wider than the GUI width minus 24 (at least 40) is cut and ellipsised. When that
     * happens it is replaced by a plain literal, so any styling is lost.
     */
    private static void drawCenteredPanel(GuiGraphics graphics, Font font, Component text, int centerX, int y) {
        int maximumTextWidth = Math.max(40, graphics.guiWidth() - 24);
        if (font.width(text) > maximumTextWidth) {
            String ellipsis = "…";
            text = Component.literal(font.plainSubstrByWidth(
                    text.getString(),
                    Math.max(1, maximumTextWidth - font.width(ellipsis))
            ) + ellipsis);
        }
        int width = font.width(text);
        int left = centerX - width / 2 - PANEL_PADDING_X;
        // Rounding up on the right covers odd widths: a width of 51 gives 25 px left and 26 px
        // right of centre before padding.
        int right = centerX + (width + 1) / 2 + PANEL_PADDING_X;
        graphics.fill(
                left,
                y - PANEL_PADDING_Y,
                right,
                y + font.lineHeight + PANEL_PADDING_Y,
                0xD0101210
        );
        graphics.drawString(font, text, centerX - width / 2, y, 0xFFFFFFFF, true);
    }
}
