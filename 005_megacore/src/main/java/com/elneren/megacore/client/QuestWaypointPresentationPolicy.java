/*
 * Turns each guidance block target into drawing choices. Portal targets and objective markers use
 * the target-marker texture, route targets use the progress diamond, and all other targets use a
 * generic indicator with details. Diamond-style targets disappear beyond
 * QuestTargetMarkerVisibility's 64-block radius, while generic targets stay visible at any finite,
 * non-negative distance. Captions appear only while the indicator shows.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.QuestGuidancePayload;

/** Policy-level contract for quest waypoint rendering. */
public final class QuestWaypointPresentationPolicy {
  static final int INDICATOR_SIZE = 16;
  static final int EDGE_MARGIN_X = 42;
  static final int EDGE_MARGIN_Y = 38;
  static final int CAPTION_MAX_WIDTH = 126;
  static final int CAPTION_GAP = 13;
  static final int EDGE_MARKER_SEPARATION = 36;

  enum CaptionMode { LABEL_ONLY, LABEL_AND_DISTANCE }

  private QuestWaypointPresentationPolicy() {
  }

  static int indicatorSize(QuestGuidancePayload.BlockTarget target, double distanceBlocks) {
    // A size of 0 means no indicator; showsIndicator and showsCaption both build on this.
    if (!Double.isFinite(distanceBlocks) || distanceBlocks < 0.0D) return 0;
    if (usesDiamond(target) && !QuestTargetMarkerVisibility.isVisibleAtDistance(distanceBlocks)) return 0;
    return INDICATOR_SIZE;
  }

  static boolean showsIndicator(QuestGuidancePayload.BlockTarget target, double distanceBlocks) {
    return indicatorSize(target, distanceBlocks) > 0;
  }

  static boolean showsCaption(QuestGuidancePayload.BlockTarget target, double distanceBlocks) {
    // Route targets show only their label, so they get a caption only when that label is not
    // blank. Every other target always gets a caption while its indicator shows.
    return showsIndicator(target, distanceBlocks)
        && (captionMode(target) == CaptionMode.LABEL_AND_DISTANCE || !target.label().isBlank());
  }

  static boolean usesProgressDiamond(QuestGuidancePayload.BlockTarget target) {
    return target.kind() == QuestGuidancePayload.BlockKind.ROUTE;
  }

  static boolean usesDiamond(QuestGuidancePayload.BlockTarget target) {
    return usesTargetMarker(target) || usesProgressDiamond(target);
  }

  static CaptionMode captionMode(QuestGuidancePayload.BlockTarget target) {
    // Route targets drawn as progress diamonds show the label only.
    return usesProgressDiamond(target) ? CaptionMode.LABEL_ONLY : CaptionMode.LABEL_AND_DISTANCE;
  }

  static boolean usesTargetMarker(QuestGuidancePayload.BlockTarget target) {
    return target.objectiveMarker() || target.kind() == QuestGuidancePayload.BlockKind.PORTAL;
  }

  static boolean showsDetails(QuestGuidancePayload.BlockTarget target) {
    return !usesTargetMarker(target);
  }

  static QuestTargetMarkerRenderer.Style markerStyle(QuestGuidancePayload.BlockTarget target) {
    // Portal takes priority over objectiveMarker. Callers must check usesTargetMarker first,
    // because any other target throws here.
    if (target.kind() == QuestGuidancePayload.BlockKind.PORTAL) return QuestTargetMarkerRenderer.Style.PORTAL;
    if (target.objectiveMarker()) return QuestTargetMarkerRenderer.Style.ORDINARY;
    throw new IllegalArgumentException("Generic waypoints do not own a target-marker style");
  }
}
