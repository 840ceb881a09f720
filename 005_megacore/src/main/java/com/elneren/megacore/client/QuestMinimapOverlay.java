/*
 * Draws a north-up square minimap in the top-right corner of the HUD, centred on the player at 2
 * blocks per pixel. render checks that it can draw and lays out the frame and map rectangles, then
 * draws each layer inside a scissor clip in a fixed order: terrain tiles, vignette, fast-travel
 * points, party members, NPC markers, quest targets with their route, and the player arrow last.
 * Later layers overlap earlier ones. Every layer maps world X/Z to pixels the same way: the offset
 * from the player divided by BLOCKS_PER_PIXEL, added to the map centre. Marker data is read each
 * frame from static client state such as ClientQuestState and ClientFastTravelState.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.FastTravelSyncPayload;
import com.elneren.megacore.network.NpcQuestMarkerPayload;
import com.elneren.megacore.network.PartySnapshotPayload;
import com.elneren.megacore.network.QuestGuidancePayload;
import com.elneren.megacore.network.QuestSyncPayload;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class QuestMinimapOverlay {
  public static final int FRAME_TOP = 8;
  public static final int FRAME_SIZE = 116;
  /**
   * Works out to 124, the y of the frame's lower edge; canRender also needs FRAME_MARGIN_RIGHT of
   * space below it.
   */
  public static final int FRAME_BOTTOM = FRAME_TOP + FRAME_SIZE;
  private static final int FRAME_MARGIN_RIGHT = 8;
  private static final int MAP_INSET = 4;
  /**
   * Equals FRAME_SIZE minus MAP_INSET on both sides (116 - 2*4), so the map fills the frame
   * interior; at 2 blocks per pixel it spans 216 blocks across.
   */
  private static final int MAP_SIZE = 108;
  private static final double BLOCKS_PER_PIXEL = 2.0D;
  /**
   * blitDecoration samples the whole texture at this square size and scales it to the requested
   * on-screen size.
   */
  private static final int MARKER_TEXTURE_SIZE = 8;
  private static final ResourceLocation PLAYER_ICON = ResourceLocation.withDefaultNamespace("textures/map/decorations/player.png");

  private QuestMinimapOverlay() {
  }

  public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
    Minecraft minecraft = Minecraft.getInstance();
    // Skips drawing when there is no player or level, when the GUI is hidden, when any screen is
    // open, or when the window is too small for the frame.
    if (minecraft.player == null || minecraft.level == null || minecraft.options.hideGui || minecraft.screen != null || !canRender(graphics.guiWidth(), graphics.guiHeight())) return;

    // With a GUI width of 320: frameX = 320 - 8 - 116 = 196, giving mapX 200, mapY 12, mapRight
    // 308 and mapBottom 120.
    int frameX = graphics.guiWidth() - FRAME_MARGIN_RIGHT - FRAME_SIZE;
    int mapX = frameX + MAP_INSET;
    int mapY = FRAME_TOP + MAP_INSET;
    int mapRight = mapX + MAP_SIZE;
    int mapBottom = mapY + MAP_SIZE;
    double playerX = minecraft.player.getX();
    double playerZ = minecraft.player.getZ();

    // Four nested fills, each one pixel further in, give a dark outer edge, a gold border, a dark
    // inner ring and then the map background.
    graphics.fill(frameX, FRAME_TOP, frameX + FRAME_SIZE, FRAME_BOTTOM, 0xE9080B0D);
    graphics.fill(frameX + 1, FRAME_TOP + 1, frameX + FRAME_SIZE - 1, FRAME_BOTTOM - 1, 0xFFB99A5B);
    graphics.fill(frameX + 2, FRAME_TOP + 2, frameX + FRAME_SIZE - 2, FRAME_BOTTOM - 2, 0xFF182022);
    graphics.fill(mapX, mapY, mapRight, mapBottom, 0xFF283234);

    // Everything up to disableScissor is clipped to the map square, so terrain tiles and markers
    // that overhang the map edge are cut off.
    graphics.enableScissor(mapX, mapY, mapRight, mapBottom);
    renderTerrain(graphics, minecraft, mapX, mapY, playerX, playerZ);
    renderVignette(graphics, mapX, mapY, mapRight, mapBottom);
    renderFastTravelLocations(graphics, minecraft, mapX, mapY, mapRight, mapBottom, playerX, playerZ);
    renderPartyMembers(graphics, minecraft, mapX, mapY, mapRight, mapBottom, playerX, playerZ);
    renderNpcMarkers(graphics, minecraft, mapX, mapY, mapRight, mapBottom, playerX, playerZ);
    renderTrackedTarget(graphics, minecraft, mapX, mapY, mapRight, mapBottom, playerX, playerZ);
    // The player arrow comes last so that it sits on top of every marker at the centre pixel
    // (MAP_SIZE / 2 = 54).
    renderPlayer(graphics, minecraft, mapX + MAP_SIZE / 2, mapY + MAP_SIZE / 2);
    graphics.disableScissor();

    String northMarker = "N";
    // Centres the "N" horizontally on the map. It is drawn after the scissor is off, on a
    // translucent backing strip.
    int northX = mapX + (MAP_SIZE - minecraft.font.width(northMarker)) / 2;
    graphics.fill(northX - 2, mapY + 1, northX + minecraft.font.width(northMarker) + 2, mapY + 11, 0xA8000000);
    graphics.drawString(minecraft.font, northMarker, northX, mapY + 2, 0xFFFFE4A8, true);
  }

  /**
   * The frame must leave at least FRAME_MARGIN_RIGHT on its left side, and the height must fit the
   * frame plus that margin below it. For example, a width of 132 gives frameX = 8, which is
   * accepted, and the height must be at least 132.
   */
  static boolean canRender(int graphicsWidth, int graphicsHeight) {
    int frameX = graphicsWidth - FRAME_MARGIN_RIGHT - FRAME_SIZE;
    return frameX >= FRAME_MARGIN_RIGHT && graphicsHeight >= FRAME_BOTTOM + FRAME_MARGIN_RIGHT;
  }

  private static void renderTerrain(GuiGraphics graphics, Minecraft minecraft, int mapX, int mapY, double playerX, double playerZ) {
    // 108 * 2 / 2 = 108 blocks, so tiles are requested for a box reaching 108 blocks from the
    // player on each axis.
    double halfMapBlocks = MAP_SIZE * BLOCKS_PER_PIXEL / 2.0D;
    List<ClientTerrainMap.RenderTile> tiles = ClientTerrainMap.visibleTiles(
        minecraft, playerX - halfMapBlocks, playerZ - halfMapBlocks, playerX + halfMapBlocks,
        playerZ + halfMapBlocks, BLOCKS_PER_PIXEL
    );
    double centerX = mapX + MAP_SIZE / 2.0D;
    double centerY = mapY + MAP_SIZE / 2.0D;
    // Brightens the terrain textures by 18%. The colour is reset to white afterwards so that later
    // layers are not tinted.
    graphics.setColor(1.18F, 1.18F, 1.18F, 1.0F);
    for (ClientTerrainMap.RenderTile tile : tiles) {
      // Each tile is taken to cover 256 blocks (128 pixels here). Both edges are rounded
      // separately, so neighbouring tiles share an edge pixel and leave no gaps.
      int left = (int) Math.round(centerX + (tile.minBlockX() - playerX) / BLOCKS_PER_PIXEL);
      int top = (int) Math.round(centerY + (tile.minBlockZ() - playerZ) / BLOCKS_PER_PIXEL);
      int right = (int) Math.round(centerX + (tile.minBlockX() + 256 - playerX) / BLOCKS_PER_PIXEL);
      int bottom = (int) Math.round(centerY + (tile.minBlockZ() + 256 - playerZ) / BLOCKS_PER_PIXEL);
      // Math.max keeps every tile at least one pixel wide and tall, even when rounding collapses
      // an edge.
      graphics.blit(tile.texture(), left, top, Math.max(1, right - left), Math.max(1, bottom - top), 0.0F, 0.0F,
          tile.textureSize(), tile.textureSize(), tile.textureSize(), tile.textureSize());
    }
    graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
  }

  /**
   * Draws translucent 3-pixel bands along all four edges. The corners, where two bands overlap,
   * come out darker.
   */
  private static void renderVignette(GuiGraphics graphics, int left, int top, int right, int bottom) {
    graphics.fill(left, top, right, top + 3, 0x34000000);
    graphics.fill(left, bottom - 3, right, bottom, 0x34000000);
    graphics.fill(left, top, left + 3, bottom, 0x34000000);
    graphics.fill(right - 3, top, right, bottom, 0x34000000);
  }

  private static void renderTrackedTarget(
      GuiGraphics graphics, Minecraft minecraft, int mapX, int mapY, int mapRight, int mapBottom, double playerX,
      double playerZ
  ) {
    // Only markers in the player's current dimension are considered, both for the marker list and
    // for the route target.
    String dimension = minecraft.level.dimension().location().toString();
    List<QuestSyncPayload.Marker> markers = trackedMarkers().stream()
        .filter(marker -> dimension.equals(marker.dimension()))
        .toList();
    if (markers.isEmpty()) return;

    int mapCenter = MAP_SIZE / 2;
    // Works out to max(8, 18 / 2) = 9 pixels, half the map marker height, so clamped markers keep
    // their whole icon inside the map.
    int edgePadding = Math.max(8, QuestTargetMarkerRenderer.MAP_DISPLAY_HEIGHT / 2);
    // The route target is the tracked quest's visible marker, which may exist even when
    // trackedMarkers returned guidance targets instead.
    QuestSyncPayload.Marker routeTarget = ClientQuestState.trackedQuest()
        .flatMap(quest -> ClientQuestState.visibleMarkerForQuest(quest.id()))
        .filter(marker -> dimension.equals(marker.dimension()))
        .orElse(null);
    if (routeTarget != null) {
      MarkerPosition targetPosition = markerPosition(routeTarget, mapX, mapY, mapRight, mapBottom,
          mapCenter, edgePadding, playerX, playerZ);
      // The route is drawn before the markers so that the marker icons cover its end.
      renderDottedRoute(graphics, mapX + mapCenter, mapY + mapCenter, targetPosition.x(), targetPosition.y());
    }

    for (QuestSyncPayload.Marker marker : markers) {
      MarkerPosition position = markerPosition(marker, mapX, mapY, mapRight, mapBottom, mapCenter, edgePadding, playerX, playerZ);
      QuestMapMarkerRenderer.renderMinimapMarker(graphics, position.x(), position.y(), position.outside());
    }

    if (routeTarget == null) return;
    String tracked = RoutePresentationAuthority.resolveDistance(true, dimension, playerX,
        minecraft.player.getY(), playerZ, routeTarget).localizedText();
    // Right-aligns the distance text MAP_INSET pixels from the map's right edge, 12 pixels above
    // its bottom, on a dark box that reaches the corner.
    int tx = mapRight - MAP_INSET - minecraft.font.width(tracked);
    int ty = mapBottom - 12;
    graphics.fill(tx - 3, ty - 1, mapRight - 1, mapBottom - 1, 0xA8000000);
    graphics.drawString(minecraft.font, tracked, tx, ty, 0xFFFFE4A8, true);
  }

  private static void renderPartyMembers(
      GuiGraphics graphics, Minecraft minecraft, int mapX, int mapY, int mapRight, int mapBottom,
      double playerX, double playerZ
  ) {
    int mapCenter = MAP_SIZE / 2;
    int minX = mapX + 6;
    int maxX = mapRight - 6;
    int minY = mapY + 6;
    int maxY = mapBottom - 6;
    for (PartySnapshotPayload.Member member : PartyMapMarkerRenderer.visibleMembers(minecraft)) {
      // Party members are clamped separately on each axis to a 6-pixel inset. A member 200 blocks
      // east gives rawX = mapX + 54 + 100, which is clamped to mapX + 102 and flagged as outside.
      int rawX = mapX + mapCenter + (int) Math.round((member.x() - playerX) / BLOCKS_PER_PIXEL);
      int rawY = mapY + mapCenter + (int) Math.round((member.z() - playerZ) / BLOCKS_PER_PIXEL);
      boolean outside = rawX < minX || rawX > maxX || rawY < minY || rawY > maxY;
      int x = Math.max(minX, Math.min(maxX, rawX));
      int y = Math.max(minY, Math.min(maxY, rawY));
      PartyMapMarkerRenderer.renderMarker(graphics, x, y, member, outside);
    }
  }

  private static void renderFastTravelLocations(
      GuiGraphics graphics, Minecraft minecraft, int mapX, int mapY, int mapRight, int mapBottom,
      double playerX, double playerZ
  ) {
    int mapCenter = MAP_SIZE / 2;
    // Fast-travel points beyond this 5-pixel inset are skipped rather than clamped to the edge.
    int edgePadding = 5;
    String dimension = minecraft.level.dimension().location().toString();
    for (FastTravelSyncPayload.Entry location : ClientFastTravelState.locations()) {
      if (!location.dimension().equals(dimension)) continue;
      int x = mapX + mapCenter + (int) Math.round((location.x() - playerX) / BLOCKS_PER_PIXEL);
      int y = mapY + mapCenter + (int) Math.round((location.z() - playerZ) / BLOCKS_PER_PIXEL);
      if (x < mapX + edgePadding || x > mapRight - edgePadding || y < mapY + edgePadding || y > mapBottom - edgePadding) continue;
      FastTravelMapMarkerRenderer.renderMinimapMarker(graphics, x, y, location);
    }
  }

  private static void renderNpcMarkers(
      GuiGraphics graphics, Minecraft minecraft, int mapX, int mapY, int mapRight, int mapBottom,
      double playerX, double playerZ
  ) {
    int mapCenter = MAP_SIZE / 2;
    // Uses the same per-axis clamping as the party members, but with a wider 9-pixel inset for the
    // larger NPC icons.
    int minX = mapX + 9;
    int maxX = mapRight - 9;
    int minY = mapY + 9;
    int maxY = mapBottom - 9;
    for (NpcQuestMarkerPayload.Entry entry : NpcMapMarkerRenderer.visibleEntries(minecraft)) {
      int rawX = mapX + mapCenter + (int) Math.round((entry.x() - playerX) / BLOCKS_PER_PIXEL);
      int rawY = mapY + mapCenter + (int) Math.round((entry.z() - playerZ) / BLOCKS_PER_PIXEL);
      boolean outside = rawX < minX || rawX > maxX || rawY < minY || rawY > maxY;
      int x = Math.max(minX, Math.min(maxX, rawX));
      int y = Math.max(minY, Math.min(maxY, rawY));
      NpcMapMarkerRenderer.renderMarker(graphics, minecraft, x, y, entry, outside);
    }
  }

  private static void renderDottedRoute(GuiGraphics graphics, int startX, int startY, int targetX, int targetY) {
    // The route is laid out along a rotated axis: the pose is moved to the start point and turned
    // by rotationDegrees, and each dash is then a horizontal span in pixels along that axis.
    var route = RoutePresentationAuthority.guiRoute(RoutePresentationAuthority.GuiSurface.MINIMAP,
        startX, startY, targetX, targetY);
    // Returns before pushPose, so no pose is ever pushed without a matching pop.
    if (route.dashes().isEmpty()) return;
    var palette = RoutePresentationAuthority.style().palette();
    graphics.pose().pushPose();
    graphics.pose().translate(startX, startY, 0.0D);
    graphics.pose().mulPose(Axis.ZP.rotationDegrees(route.rotationDegrees()));
    for (var dash : route.dashes()) {
      // The outline reaches one pixel past the dash on every side (rows -1 to 2), and the 1-pixel
      // accent line at row 0 is drawn over it.
      graphics.fill(dash.startPixels() - 1, -1, dash.endPixels() + 1, 2, palette.outlineArgb());
      graphics.fill(dash.startPixels(), 0, dash.endPixels(), 1, palette.accentArgb());
    }
    graphics.pose().popPose();
  }

  private static java.util.List<QuestSyncPayload.Marker> trackedMarkers() {
    // Guidance block targets take precedence. Each one is wrapped in a Marker that carries the
    // guidance quest id and the target's world and presentation coordinates and colour.
    List<QuestGuidancePayload.BlockTarget> guidanceTargets = ClientQuestGuidanceState.visibleBlockTargets();
    if (!guidanceTargets.isEmpty()) {
      String questId = ClientQuestGuidanceState.questId();
      return guidanceTargets.stream()
          .map(target -> new QuestSyncPayload.Marker(questId, "", "", target.dimension(), target.x(),
              target.y(), target.z(), target.presentationX(), target.presentationY(), target.presentationZ(),
              target.color(), "ACTIVE", true, false, false, 0))
          .toList();
    }
    // Otherwise only the markers flagged as tracked that belong to the tracked quest are returned.
    // With neither source, the list is empty.
    QuestSyncPayload.Entry trackedQuest = ClientQuestState.trackedQuest().orElse(null);
    if (trackedQuest != null) {
      List<QuestSyncPayload.Marker> trackedMarkers = ClientQuestState.visibleMarkers().stream()
          .filter(QuestSyncPayload.Marker::tracked)
          .filter(marker -> marker.questId().equals(trackedQuest.id()))
          .toList();
      if (!trackedMarkers.isEmpty()) return trackedMarkers;
    }
    return java.util.List.of();
  }

  private static MarkerPosition markerPosition(
      QuestSyncPayload.Marker marker, int mapX, int mapY, int mapRight, int mapBottom, int mapCenter,
      int edgePadding, double playerX, double playerZ
  ) {
    // Works from presentation coordinates rather than the raw x/z, and keeps the unrounded pixel
    // offsets for the direction scaling below.
    double dx = (marker.presentationX() - playerX) / BLOCKS_PER_PIXEL;
    double dy = (marker.presentationZ() - playerZ) / BLOCKS_PER_PIXEL;
    int x = mapX + mapCenter + (int) Math.round(dx);
    int y = mapY + mapCenter + (int) Math.round(dy);
    boolean outside = x < mapX + edgePadding || x > mapRight - edgePadding || y < mapY + edgePadding || y > mapBottom - edgePadding;
    // Out-of-range markers are pulled in along the line from the centre, so they keep their
    // bearing. With a centre of 54 and padding of 9 the limit is 45: dx = 90 and dy = -22.5 give
    // scale = max(2, 0.5) = 2, which places the marker at (+45, -11).
    if (outside) {
      // The floor of 1 keeps the divisor positive even if the padding reaches the map centre.
      double maxX = Math.max(1.0D, mapCenter - edgePadding);
      double maxY = Math.max(1.0D, mapCenter - edgePadding);
      double scale = Math.max(Math.abs(dx) / maxX, Math.abs(dy) / maxY);
      x = mapX + mapCenter + (int) Math.round(dx / scale);
      y = mapY + mapCenter + (int) Math.round(dy / scale);
    }
    return new MarkerPosition(x, y, outside);
  }

  private record MarkerPosition(int x, int y, boolean outside) {
  }

  private static void renderPlayer(GuiGraphics graphics, Minecraft minecraft, int mapCenterX, int mapCenterY) {
    graphics.pose().pushPose();
    graphics.pose().translate(mapCenterX, mapCenterY, 0.0D);
    // Turns the icon about the map centre by the player's yaw plus 180 degrees, so it follows the
    // player's facing while the map stays north-up.
    graphics.pose().mulPose(Axis.ZP.rotationDegrees(minecraft.player.getYRot() + 180.0F));
    // A 12-pixel icon offset by -6 on both axes is centred on the rotation point.
    blitDecoration(graphics, PLAYER_ICON, -6, -6, 12);
    graphics.pose().popPose();
  }

  private static void blitDecoration(GuiGraphics graphics, ResourceLocation texture, int x, int y, int size) {
    graphics.blit(texture, x, y, size, size, 0.0F, 0.0F, MARKER_TEXTURE_SIZE, MARKER_TEXTURE_SIZE,
        MARKER_TEXTURE_SIZE, MARKER_TEXTURE_SIZE);
  }
}
