/*
 * Draws a full-screen world map that can be panned and zoomed. It layers terrain tiles, a dashed
 * route to the target quest marker, party members, NPC quest markers, quest markers, fast-travel
 * locations and the player arrow inside a clipped map rectangle. One pair of center world
 * coordinates plus a blocks-per-pixel scale drives every conversion between world X/Z and screen
 * pixels, so drawing, hit-testing, panning and zooming all agree. Clicks select a fast-travel
 * location (which shows a side panel with a travel button), recenter on a marker, or start a drag,
 * and scrolling zooms around the cursor. Quest, fast-travel, party and NPC data are read from
 * client state holders each frame, while locate and travel requests leave as network payloads.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.FastTravelRequestPayload;
import com.elneren.megacore.network.FastTravelSyncPayload;
import com.elneren.megacore.network.LocateQuestTargetPayload;
import com.elneren.megacore.network.NpcQuestMarkerPayload;
import com.elneren.megacore.network.PartySnapshotPayload;
import com.elneren.megacore.network.QuestSyncPayload;
import com.elneren.megacore.quest.QuestMarkerText;
import com.elneren.megacore.text.SafeTranslation;
import com.elneren.megacore.travel.TravelItems;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public final class QuestAtlasScreen extends Screen {
    /**
     * Vanilla player map decoration, drawn through blitMapDecoration, which samples it as an 8x8
     * source.
     */
    private static final ResourceLocation PLAYER_ICON = ResourceLocation.withDefaultNamespace("textures/map/decorations/player.png");
    /**
     * Used both as the sampled UV region and as the full texture size, so the whole texture is
     * stretched to the requested size.
     */
    private static final int MARKER_TEXTURE_SIZE = 8;
    /**
     * Left edge of the bottom info text; it sits right of the route button, which ends at 104 + 88
     * = 192.
     */
    private static final int BOTTOM_INFO_X = 204;
    /**
     * The travel button is this width minus 12 and is placed 6 px inside the panel, which leaves a
     * 6 px margin on each side.
     */
    private static final int FAST_TRAVEL_PANEL_WIDTH = 164;
    private static final int FAST_TRAVEL_PANEL_HEIGHT = 72;
    private static final int FAST_TRAVEL_PANEL_MARGIN = 5;
    /**
     * Zoom clamp used by scrolling; framePlayerAndMarker applies its own lower bound of 2.0
     * instead of this minimum.
     */
    private static final double MIN_BLOCKS_PER_PIXEL = 0.75D;
    private static final double MAX_BLOCKS_PER_PIXEL = 32.0D;

    /**
     * Quest the view is focused on; reassigned by the target button, marker clicks and framing, so
     * it can differ from the constructor argument.
     */
    private String focusQuestId;
    /**
     * Read only in init, where it decides whether a locate request goes out immediately.
     */
    private final boolean locateOnOpen;
    /**
     * World X and Z shown at the map's center pixel; together with blocksPerPixel they define the
     * whole world-to-screen transform.
     */
    private double centerX;
    private double centerZ;
    private double blocksPerPixel = 1.0D;
    /**
     * init can run more than once, for example when the window is resized, so this keeps the
     * user's pan and zoom from being reset.
     */
    private boolean mapInitialized;
    /**
     * Blocks repeated locate requests; only the ten-second timeout in render clears it again.
     */
    private boolean locateSent;
    /**
     * True while a locate answer is awaited; render polls for the marker and shows "searching" on
     * the target button.
     */
    private boolean waitingForTarget;
    private long locateRequestStarted;
    /**
     * Set only when a left click lands on empty map, so drags that start on a marker or widget do
     * not pan.
     */
    private boolean dragging;
    private Button targetButton;
    private Button fastTravelButton;
    /**
     * Location whose panel is shown; null hides the panel and the travel button.
     */
    private String selectedFastTravelId;

    public QuestAtlasScreen() {
        // Opens without a focused quest and without sending a locate request.
        this(null, false);
    }

    public QuestAtlasScreen(String focusQuestId, boolean locateOnOpen) {
        super(SafeTranslation.component("screen.megacore.atlas.title"));
        this.focusQuestId = focusQuestId;
        this.locateOnOpen = locateOnOpen;
    }

    /**
     * On the first call the map centers on the player, then on the focused quest's visible active
     * marker if there is one. Widgets are rebuilt on every call.
     */
    @Override
    protected void init() {
        if (!mapInitialized) {
            centerOnPlayer();
            markerForFocusedQuest().ifPresent(this::centerOnMarker);
            mapInitialized = true;
        }
        int buttonY = height - 29;
        addRenderableWidget(Button.builder(SafeTranslation.component("screen.megacore.atlas.player"), button -> centerOnPlayer())
                .bounds(24, buttonY, 74, 20)
                .build());
        targetButton = addRenderableWidget(Button.builder(SafeTranslation.component("screen.megacore.atlas.route"), button -> handleTargetButton())
                .bounds(104, buttonY, 88, 20)
                .build());
        // Created hidden at 0,0; renderFastTravelSelectionPanel moves it beside the panel and
        // makes it visible each frame.
        fastTravelButton = addRenderableWidget(Button.builder(SafeTranslation.component("screen.megacore.atlas.travel"),
                        button -> handleFastTravelButton())
                .bounds(0, 0, FAST_TRAVEL_PANEL_WIDTH - 12, 20)
                .build());
        fastTravelButton.visible = false;
        addRenderableWidget(Button.builder(SafeTranslation.component("screen.megacore.atlas.close"), button -> onClose())
                .bounds(width - 86, buttonY, 62, 20)
                .build());
        // The server is asked only when the focused quest has no visible active marker yet.
        if (locateOnOpen && markerForFocusedQuest().isEmpty()) {
            requestTargetLocation();
        }
        // Syncs labels and states now so the first frame already shows the right text.
        refreshTargetButton();
        refreshFastTravelButton();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xE80A0D10);
        renderMap(graphics, mouseX, mouseY);

        if (waitingForTarget) {
            Optional<QuestSyncPayload.Marker> marker = markerForFocusedQuest();
            // When the awaited marker becomes visible, the view is fitted around both the player
            // and the target.
            if (marker.isPresent()) {
                framePlayerAndMarker(marker.get());
                waitingForTarget = false;
            } else if (focusQuestId != null && ClientQuestState.markerForQuest(focusQuestId).isPresent()) {
                waitingForTarget = false;
            } else if (System.currentTimeMillis() - locateRequestStarted > 10_000L) {
                // Give up on the pending locate request so it can be sent again
                waitingForTarget = false;
                locateSent = false;
            }
        }
        // Quest and fast-travel state can change through the network at any time, so button states
        // are recomputed every frame.
        refreshTargetButton();
        refreshFastTravelButton();
        super.render(graphics, mouseX, mouseY, partialTick);
        FastTravelSyncPayload.Entry travelHit = fastTravelLocationAt(mouseX, mouseY).orElse(null);
        // The selected location already shows its details in the panel, so its tooltip is
        // suppressed.
        if (travelHit != null && !travelHit.id().equals(selectedFastTravelId)) {
            graphics.renderTooltip(font, Component.literal(FastTravelMapMarkerRenderer.tooltip(Minecraft.getInstance(), travelHit)), mouseX, mouseY);
            return;
        }
        QuestSyncPayload.Marker hit = markerAt(mouseX, mouseY).orElse(null);
        if (hit != null) {
            graphics.renderTooltip(font, Component.literal(markerTooltip(hit)), mouseX, mouseY);
            return;
        }

        NpcMarkerHit npcHit = npcMarkerAt(mouseX, mouseY).orElse(null);
        if (npcHit != null) {
            graphics.renderTooltip(font, Component.literal(NpcMapMarkerRenderer.tooltip(
                    Minecraft.getInstance(), npcHit.entry())), mouseX, mouseY);
            return;
        }

        partyMemberAt(mouseX, mouseY).ifPresent(partyHit ->
                graphics.renderTooltip(font, Component.literal(PartyMapMarkerRenderer.tooltip(
                        Minecraft.getInstance(), partyHit.member())), mouseX, mouseY));
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Draws the header bar, the dark and gold frame and the unexplored fill. The clipped layers
     * are drawn in a fixed order so later ones appear on top: terrain, vignette, route, party,
     * NPC, quest markers, fast travel, then the player.
     */
    private void renderMap(GuiGraphics graphics, int mouseX, int mouseY) {
        int left = mapLeft();
        int top = mapTop();
        int right = mapRight();
        int bottom = mapBottom();

        graphics.fill(0, 0, width, 29, 0xF0101518);
        graphics.fill(left - 3, top - 3, right + 3, bottom + 3, 0xFF080B0D);
        graphics.fill(left - 1, top - 1, right + 1, bottom + 1, 0xFFB99A5B);
        renderUnexploredSurface(graphics, left, top, right, bottom);
        graphics.drawString(font, title, left, 10, 0xFFFFE8B3, true);
        graphics.drawString(font, SafeTranslation.string("screen.megacore.atlas.explored"), left + 104, 10, 0xFFA7B2AD, false);

        // The dimension id is passed to each layer so markers from other dimensions are filtered
        // out.
        String dimension = currentDimension();
        String dimensionText = shortDimensionName(dimension);
        graphics.drawString(font, dimensionText, right - font.width(dimensionText), 12, 0xFFC4CBC8, false);

        // Clipping keeps terrain tiles and markers from spilling over the frame; the panel is
        // drawn after clipping ends.
        graphics.enableScissor(left, top, right, bottom);
        renderTerrain(graphics);
        renderMapVignette(graphics, left, top, right, bottom);
        renderTrackedRoute(graphics, dimension);
        renderPartyMembers(graphics);
        renderNpcMarkers(graphics);
        renderMarkers(graphics, dimension);
        renderFastTravelLocations(graphics, dimension);
        renderPlayer(graphics, dimension);
        graphics.disableScissor();
        renderFastTravelSelectionPanel(graphics, dimension);

        // Locale.ROOT keeps the decimal point independent of the user's locale.
        String scaleText = SafeTranslation.string("screen.megacore.atlas.scale", String.format(Locale.ROOT, "%.1f", blocksPerPixel));
        graphics.drawString(font, scaleText, BOTTOM_INFO_X, height - 23, 0xFFB5BDB9, false);
        String positionText = playerPositionText();
        String controls = SafeTranslation.string("screen.megacore.atlas.controls");
        // Controls text is right-aligned so it ends 104 px from the right edge, clear of the close
        // button at width - 86.
        int controlsX = width - 104 - font.width(controls);
        int positionX = BOTTOM_INFO_X + font.width(scaleText) + 24;
        // Position text is drawn only if it leaves a 12 px gap before the controls text. With a 60
        // px scale text it starts at 204 + 60 + 24 = 288.
        if (positionX + font.width(positionText) + 12 < controlsX) {
            graphics.drawString(font, positionText, positionX, height - 23, 0xFF87928D, false);
        }
        // Controls text is dropped on narrow windows where it would overlap the scale text.
        if (controlsX > BOTTOM_INFO_X + font.width(scaleText) + 12) {
            graphics.drawString(font, controls, controlsX, height - 23, 0xFF727B78, false);
        }
    }

    /**
     * Fills the base color, then draws 24 px tinted bands every 48 px whose tint alternates by
     * parity. It then adds 2 px specks every 79 px at a row picked by floorMod(x * 37, height);
     * for example, x = 41 and height 200 give row 1517 mod 200 = 117.
     */
    private void renderUnexploredSurface(GuiGraphics graphics, int left, int top, int right, int bottom) {
        graphics.fill(left, top, right, bottom, 0xFF283234);
        for (int y = top; y < bottom; y += 48) {
            int band = ((y - top) / 48) & 1;
            graphics.fill(left, y, right, Math.min(bottom, y + 24), band == 0 ? 0x10101818 : 0x0C102018);
        }
        for (int x = left + 17; x < right; x += 79) {
            // Math.max(1, ...) avoids a modulo by zero or by a negative value when the map has no
            // height.
            int y = top + Math.floorMod(x * 37, Math.max(1, bottom - top));
            graphics.fill(x, y, Math.min(right, x + 2), Math.min(bottom, y + 2), 0x224D5A56);
        }
    }

    /**
     * Asks ClientTerrainMap for tiles covering the world rectangle under the map and draws each
     * tile, which spans 256 blocks, scaled to its on-screen size. At 2 blocks per pixel a tile
     * covers 128 px. Closer zoom gets a brighter tint, and the color is reset afterwards so later
     * layers are not tinted.
     */
    private void renderTerrain(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        List<ClientTerrainMap.RenderTile> tiles = ClientTerrainMap.visibleTiles(
                minecraft, worldX(mapLeft()), worldZ(mapTop()), worldX(mapRight()), worldZ(mapBottom()), blocksPerPixel);
        float brightness = blocksPerPixel >= 6.0D ? 1.06F : blocksPerPixel >= 3.0D ? 1.12F : 1.18F;
        graphics.setColor(brightness, brightness, brightness, 1.0F);
        for (ClientTerrainMap.RenderTile tile : tiles) {
            int left = screenX(tile.minBlockX());
            int top = screenY(tile.minBlockZ());
            int right = screenX(tile.minBlockX() + 256);
            int bottom = screenY(tile.minBlockZ() + 256);
            // Rounding at far zoom could collapse a tile to zero width, so each side is kept at
            // least 1 px.
            int tileWidth = Math.max(1, right - left);
            int tileHeight = Math.max(1, bottom - top);
            graphics.blit(tile.texture(), left, top, tileWidth, tileHeight,
                    0.0F, 0.0F, tile.textureSize(), tile.textureSize(), tile.textureSize(), tile.textureSize());
        }
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Four 5 px translucent dark strips along the inner edges; the corners overlap and come out
     * darker.
     */
    private void renderMapVignette(GuiGraphics graphics, int left, int top, int right, int bottom) {
        graphics.fill(left, top, right, top + 5, 0x38000000);
        graphics.fill(left, bottom - 5, right, bottom, 0x38000000);
        graphics.fill(left, top, left + 5, bottom, 0x38000000);
        graphics.fill(right - 5, top, right, bottom, 0x38000000);
    }

    /**
     * Only drawn when a player exists and the route marker is in the shown dimension.
     * RoutePresentationAuthority returns a rotation and dash segments measured along a local x
     * axis. Translating to the player and rotating lays each dash along the line to the target.
     */
    private void renderTrackedRoute(GuiGraphics graphics, String dimension) {
        Minecraft minecraft = Minecraft.getInstance();
        QuestSyncPayload.Marker marker = routeMarker().orElse(null);
        if (minecraft.player == null || marker == null || !marker.dimension().equals(dimension)) {
            return;
        }
        double playerX = screenX(minecraft.player.getX());
        double playerY = screenY(minecraft.player.getZ());
        double targetX = screenX(marker.presentationX());
        double targetY = screenY(marker.presentationZ());
        RoutePresentationAuthority.GuiRoutePlan route = RoutePresentationAuthority.guiRoute(
                RoutePresentationAuthority.GuiSurface.ATLAS, playerX, playerY, targetX, targetY);
        if (route.dashes().isEmpty()) {
            return;
        }
        RoutePresentationAuthority.Palette palette = RoutePresentationAuthority.style().palette();
        graphics.pose().pushPose();
        graphics.pose().translate(playerX, playerY, 0.0D);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(route.rotationDegrees()));
        for (RoutePresentationAuthority.DashSegment dash : route.dashes()) {
            // The outline is drawn first and 1 px larger on each side, then the accent is drawn
            // over it, which gives each dash a border.
            graphics.fill(dash.startPixels() - 1, -1, dash.endPixels() + 1, 2, palette.outlineArgb());
            graphics.fill(dash.startPixels(), 0, dash.endPixels(), 1, palette.accentArgb());
        }
        graphics.pose().popPose();
    }

    /**
     * Only markers of the tracked quest are drawn, and only when ACTIVE and in this dimension. A
     * marker within 12 px of the edge counts as outside: it is skipped unless focused or tracked,
     * otherwise it is pinned to the edge and drawn in its outside style. Labels appear only for
     * focused or tracked markers.
     */
    private void renderMarkers(GuiGraphics graphics, String dimension) {
        List<QuestSyncPayload.Marker> trackedTargets = ClientQuestState.trackedQuest()
                .map(quest -> ClientQuestState.visibleMarkersForQuest(quest.id()))
                .orElse(List.of());
        for (QuestSyncPayload.Marker marker : trackedTargets) {
            if (!"ACTIVE".equals(marker.status()) || !marker.dimension().equals(dimension)) {
                continue;
            }
            int x = screenX(marker.presentationX());
            int y = screenY(marker.presentationZ());
            boolean focused = marker.questId().equals(focusQuestId);
            boolean outside = x < mapLeft() + 12 || x > mapRight() - 12 || y < mapTop() + 12 || y > mapBottom() - 12;
            if (outside && !focused && !marker.tracked()) {
                continue;
            }
            if (outside) {
                x = Math.max(mapLeft() + 12, Math.min(mapRight() - 12, x));
                y = Math.max(mapTop() + 12, Math.min(mapBottom() - 12, y));
            }
            QuestMapMarkerRenderer.renderAtlasMarker(graphics, x, y, outside);
            String label = QuestMarkerText.localizedString(marker.name());
            if (!focused && !marker.tracked()) {
                continue;
            }
            // The label starts 10 px right of the marker but is pulled left so it ends 8 px inside
            // the map edge.
            int labelX = Math.min(x + 10, mapRight() - font.width(label) - 8);
            graphics.fill(labelX - 3, y - 7, labelX + font.width(label) + 4, y + 7, 0xD0101415);
            graphics.drawString(font, label, labelX, y - 5, 0xFFFFE4A8, true);
        }
    }

    /**
     * Unlike quest markers, fast-travel locations within 8 px of the edge are skipped rather than
     * pinned to the border.
     */
    private void renderFastTravelLocations(GuiGraphics graphics, String dimension) {
        for (FastTravelSyncPayload.Entry location : ClientFastTravelState.locations()) {
            if (!location.dimension().equals(dimension)) {
                continue;
            }
            FastTravelMarkerHit hit = fastTravelMarker(location);
            int x = hit.x();
            int y = hit.y();
            if (x < mapLeft() + 8 || x > mapRight() - 8 || y < mapTop() + 8 || y > mapBottom() - 8) {
                continue;
            }
            boolean selected = location.id().equals(selectedFastTravelId);
            FastTravelMapMarkerRenderer.renderAtlasMarker(graphics, x, y, location, selected);
        }
    }

    /**
     * Controls the travel button every frame: it is hidden when no panel applies and otherwise
     * placed 26 px above the panel bottom. Three nested fills produce a 2 px dark border, a 1 px
     * gold line and the panel body.
     */
    private void renderFastTravelSelectionPanel(GuiGraphics graphics, String dimension) {
        FastTravelPanel panel = fastTravelPanel(dimension).orElse(null);
        if (panel == null || fastTravelButton == null) {
            if (fastTravelButton != null) {
                fastTravelButton.visible = false;
            }
            return;
        }

        fastTravelButton.visible = true;
        fastTravelButton.setPosition(panel.x() + 6, panel.y() + FAST_TRAVEL_PANEL_HEIGHT - 26);

        graphics.fill(panel.x() - 2, panel.y() - 2, panel.x() + FAST_TRAVEL_PANEL_WIDTH + 2, panel.y() + FAST_TRAVEL_PANEL_HEIGHT + 2, 0xE8080B0D);
        graphics.fill(panel.x() - 1, panel.y() - 1, panel.x() + FAST_TRAVEL_PANEL_WIDTH + 1, panel.y() + FAST_TRAVEL_PANEL_HEIGHT + 1, 0xFFB99A5B);
        graphics.fill(panel.x(), panel.y(), panel.x() + FAST_TRAVEL_PANEL_WIDTH, panel.y() + FAST_TRAVEL_PANEL_HEIGHT, 0xF0161C1E);

        FastTravelMapMarkerRenderer.renderAtlasMarker(graphics, panel.x() + 13, panel.y() + 14, panel.location(), true);
        // The name is trimmed to the width left beside the 13 px icon column.
        String title = font.plainSubstrByWidth(ClientFastTravelState.localizedName(panel.location()), FAST_TRAVEL_PANEL_WIDTH - 34);
        graphics.drawString(font, title, panel.x() + 27, panel.y() + 6, 0xFFFFD16A, true);
        graphics.drawString(font, Component.translatableWithFallback(
                "screen.megacore.fast_travel.distance_m",
                "Unlocked location · %s m",
                panel.distance()), panel.x() + 27, panel.y() + 18, 0xFFB6C0BC, false);
        graphics.drawString(font, Component.translatable("screen.megacore.fast_travel.cost"), panel.x() + 27, panel.y() + 30, 0xFF7EDDE3, false);
    }

    /**
     * The arrow is rotated by yaw + 180 so it points where the player faces, and it is centered by
     * drawing the 14 px icon at -7,-7.
     */
    private void renderPlayer(GuiGraphics graphics, String dimension) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || !currentDimension().equals(dimension)) {
            return;
        }
        int x = screenX(minecraft.player.getX());
        int y = screenY(minecraft.player.getZ());
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0D);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(minecraft.player.getYRot() + 180.0F));
        blitMapDecoration(graphics, PLAYER_ICON, -7, -7, 14);
        graphics.pose().popPose();
    }

    /**
     * Party members are always drawn; partyMarker pins those off the map to its edge and flags
     * them as outside.
     */
    private void renderPartyMembers(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        for (PartySnapshotPayload.Member member : PartyMapMarkerRenderer.visibleMembers(minecraft)) {
            PartyMarkerHit hit = partyMarker(member);
            PartyMapMarkerRenderer.renderMarker(graphics, hit.x(), hit.y(), member, hit.outside());
        }
    }

    /**
     * NPC markers within 9 px of the edge are skipped, matching the area that npcMarkerAt can hit.
     */
    private void renderNpcMarkers(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        for (NpcQuestMarkerPayload.Entry entry : NpcMapMarkerRenderer.visibleEntries(minecraft)) {
            int x = screenX(entry.x());
            int y = screenY(entry.z());
            if (x < mapLeft() + 9 || x > mapRight() - 9 || y < mapTop() + 9 || y > mapBottom() - 9) {
                continue;
            }
            NpcMapMarkerRenderer.renderMarker(graphics, minecraft, x, y, entry, false);
        }
    }

    /**
     * Stretches the full 8x8 source texture to a size x size square.
     */
    private static void blitMapDecoration(GuiGraphics graphics, ResourceLocation texture, int x, int y, int size) {
        graphics.blit(texture, x, y, size, size, 0.0F, 0.0F, MARKER_TEXTURE_SIZE, MARKER_TEXTURE_SIZE,
                MARKER_TEXTURE_SIZE, MARKER_TEXTURE_SIZE);
    }

    /**
     * Targets the quest from targetQuestId and focuses on it. A visible marker frames player and
     * target, and no known marker sends a locate request. A marker that is known but not visible
     * does nothing, which matches the "arrived" label.
     */
    private void handleTargetButton() {
        String questId = targetQuestId();
        if (questId == null) {
            return;
        }
        focusQuestId = questId;
        Optional<QuestSyncPayload.Marker> marker = ClientQuestState.visibleMarkerForQuest(questId);
        if (marker.isPresent()) {
            framePlayerAndMarker(marker.get());
        } else if (ClientQuestState.markerForQuest(questId).isEmpty()) {
            requestTargetLocation();
        }
    }

    /**
     * Does nothing when a request is already pending, the marker is already known, or the quest is
     * missing or not locatable. The flags are set before sending so render starts polling and the
     * ten-second timeout has a start time.
     */
    private void requestTargetLocation() {
        String questId = targetQuestId();
        if (questId == null || locateSent || ClientQuestState.markerForQuest(questId).isPresent()) {
            return;
        }
        QuestSyncPayload.Entry entry = ClientQuestState.find(questId).orElse(null);
        if (entry == null || !entry.locatable()) {
            return;
        }
        locateSent = true;
        waitingForTarget = true;
        locateRequestStarted = System.currentTimeMillis();
        PacketDistributor.sendToServer(new LocateQuestTargetPayload(questId));
    }

    /**
     * The button is active for a locatable active quest whose marker is either unknown (so it can
     * be searched) or visible (so it can be framed). The label priority is searching, then route,
     * then arrived (known but hidden), then find.
     */
    private void refreshTargetButton() {
        if (targetButton == null) {
            return;
        }
        String questId = targetQuestId();
        QuestSyncPayload.Entry entry = questId == null ? null : ClientQuestState.find(questId).orElse(null);
        boolean markerKnown = questId != null && ClientQuestState.markerForQuest(questId).isPresent();
        boolean markerVisible = questId != null && ClientQuestState.visibleMarkerForQuest(questId).isPresent();
        targetButton.active = entry != null && entry.locatable() && ClientQuestState.isActive(entry)
                && (!markerKnown || markerVisible);
        if (waitingForTarget) {
            targetButton.setMessage(SafeTranslation.component("screen.megacore.atlas.searching"));
        } else if (markerVisible) {
            targetButton.setMessage(SafeTranslation.component("screen.megacore.atlas.route"));
        } else if (markerKnown) {
            targetButton.setMessage(SafeTranslation.component("screen.megacore.atlas.arrived"));
        } else {
            targetButton.setMessage(SafeTranslation.component("screen.megacore.atlas.find"));
        }
    }

    /**
     * Looks the selection up again because the synced entry may have changed since it was clicked.
     * The screen closes right after the request is sent.
     */
    private void handleFastTravelButton() {
        FastTravelSyncPayload.Entry selected = selectedFastTravelId == null
                ? null
                : ClientFastTravelState.find(selectedFastTravelId).orElse(null);
        if (selected == null || !selected.unlocked()) {
            return;
        }
        PacketDistributor.sendToServer(new FastTravelRequestPayload(selected.id()));
        onClose();
    }

    /**
     * The button is active only with an unlocked selection and a teleport stone. It is hidden when
     * nothing is selected, but only the panel render makes it visible again. The label is locked,
     * then confirm, then missing stone.
     */
    private void refreshFastTravelButton() {
        if (fastTravelButton == null) {
            return;
        }
        FastTravelSyncPayload.Entry selected = selectedFastTravelId == null
                ? null
                : ClientFastTravelState.find(selectedFastTravelId).orElse(null);
        boolean hasStone = hasTeleportStone();
        fastTravelButton.active = selected != null && selected.unlocked() && hasStone;
        if (selected == null) {
            fastTravelButton.visible = false;
        }
        fastTravelButton.setMessage(selected != null && !selected.unlocked()
                ? SafeTranslation.component("screen.megacore.atlas.travel_locked")
                : hasStone
                ? SafeTranslation.componentWithFallback("screen.megacore.fast_travel.confirm", SafeTranslation.string("screen.megacore.atlas.travel"))
                : SafeTranslation.component("screen.megacore.fast_travel.missing_stone"));
    }

    /**
     * Players with instant-build ability count as having a stone; otherwise every inventory slot
     * is scanned for the teleport stone item.
     */
    private boolean hasTeleportStone() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return false;
        }
        if (minecraft.player.getAbilities().instabuild) {
            return true;
        }
        for (int slot = 0; slot < minecraft.player.getInventory().getContainerSize(); slot++) {
            if (minecraft.player.getInventory().getItem(slot).is(TravelItems.TELEPORT_STONE_1.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the target in this order: the focused quest if it is still active, then the tracked
     * quest, then the quest of the first ACTIVE marker, otherwise null.
     */
    private String targetQuestId() {
        if (focusQuestId != null && ClientQuestState.find(focusQuestId).filter(ClientQuestState::isActive).isPresent()) {
            return focusQuestId;
        }
        String tracked = ClientQuestState.trackedQuest().map(QuestSyncPayload.Entry::id).orElse(null);
        if (tracked != null) {
            return tracked;
        }
        return ClientQuestState.markers().stream()
                .filter(marker -> "ACTIVE".equals(marker.status()))
                .map(QuestSyncPayload.Marker::questId)
                .findFirst()
                .orElse(null);
    }

    /**
     * The route follows targetQuestId, so it can point at the tracked quest even when nothing is
     * focused.
     */
    private Optional<QuestSyncPayload.Marker> routeMarker() {
        String questId = targetQuestId();
        return questId == null
                ? Optional.empty()
                : ClientQuestState.visibleMarkerForQuest(questId)
                .filter(marker -> "ACTIVE".equals(marker.status()));
    }

    /**
     * Unlike routeMarker, this has no fallback: without a focused quest it is empty.
     */
    private Optional<QuestSyncPayload.Marker> markerForFocusedQuest() {
        return focusQuestId == null
                ? Optional.empty()
                : ClientQuestState.visibleMarkerForQuest(focusQuestId)
                .filter(marker -> "ACTIVE".equals(marker.status()));
    }

    /**
     * Without a player the center is left unchanged, which is 0,0 on first open.
     */
    private void centerOnPlayer() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            centerX = minecraft.player.getX();
            centerZ = minecraft.player.getZ();
        }
    }

    /**
     * Also moves the focus to the marker's quest, so clicking a marker retargets the route button.
     */
    private void centerOnMarker(QuestSyncPayload.Marker marker) {
        centerX = marker.presentationX();
        centerZ = marker.presentationZ();
        focusQuestId = marker.questId();
    }

    /**
     * Across dimensions it only centers on the marker. Otherwise it centers on the midpoint and
     * picks a scale so the separation fits 72% of the map span on each axis. For example, dx 1000
     * on a 400 px map gives 1000 / 288 ≈ 3.47, and dz 300 on a 250 px map gives 300 / 180 ≈ 1.67,
     * so the scale is 3.47, clamped to 2.0..32.
     */
    private void framePlayerAndMarker(QuestSyncPayload.Marker marker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || !currentDimension().equals(marker.dimension())) {
            centerOnMarker(marker);
            return;
        }
        centerX = (minecraft.player.getX() + marker.presentationX()) / 2.0D;
        centerZ = (minecraft.player.getZ() + marker.presentationZ()) / 2.0D;
        // The denominators are at least 160 and 100 px, so small windows do not force an extreme
        // scale.
        double requiredXScale = Math.abs(minecraft.player.getX() - marker.presentationX()) / Math.max(160.0D, (mapRight() - mapLeft()) * 0.72D);
        double requiredZScale = Math.abs(minecraft.player.getZ() - marker.presentationZ()) / Math.max(100.0D, (mapBottom() - mapTop()) * 0.72D);
        blocksPerPixel = Math.max(2.0D, Math.min(MAX_BLOCKS_PER_PIXEL, Math.max(requiredXScale, requiredZScale)));
        focusQuestId = marker.questId();
    }

    /**
     * Hit box is 7 px around the unclamped marker position, so markers pinned to the edge are not
     * hoverable where they are drawn. The first match in list order wins.
     */
    private Optional<QuestSyncPayload.Marker> markerAt(double mouseX, double mouseY) {
        if (!isOverMap(mouseX, mouseY)) {
            return Optional.empty();
        }
        String dimension = currentDimension();
        return ClientQuestState.trackedQuest().stream()
                .flatMap(quest -> ClientQuestState.visibleMarkersForQuest(quest.id()).stream())
                .filter(marker -> "ACTIVE".equals(marker.status()))
                .filter(marker -> marker.dimension().equals(dimension))
                .filter(marker -> Math.abs(mouseX - screenX(marker.presentationX())) <= 7.0D)
                .filter(marker -> Math.abs(mouseY - screenY(marker.presentationZ())) <= 7.0D)
                .findFirst();
    }

    private Optional<FastTravelSyncPayload.Entry> fastTravelLocationAt(double mouseX, double mouseY) {
        if (!isOverMap(mouseX, mouseY)) {
            return Optional.empty();
        }
        String dimension = currentDimension();
        // Tested against the raw, unclamped projected position within 8 px, in list order.
        return ClientFastTravelState.locations().stream()
                .filter(location -> location.dimension().equals(dimension))
                .map(this::fastTravelMarker)
                .filter(hit -> Math.abs(mouseX - hit.x()) <= 8.0D)
                .filter(hit -> Math.abs(mouseY - hit.y()) <= 8.0D)
                .map(FastTravelMarkerHit::location)
                .findFirst();
    }

    private FastTravelMarkerHit fastTravelMarker(FastTravelSyncPayload.Entry location) {
        return new FastTravelMarkerHit(location, screenX(location.x()), screenY(location.z()));
    }

    /**
     * The panel goes 14 px right of the marker, flips to the left if it would pass the right
     * margin, then is clamped inside the map with a 5 px margin. For example, mapRight 400 and a
     * marker at x 300 give 314 + 164 > 395, so x = 300 - 164 - 14 = 122. It is empty when the
     * selection is missing, in another dimension or near the edge.
     */
    private Optional<FastTravelPanel> fastTravelPanel(String dimension) {
        FastTravelSyncPayload.Entry location = selectedFastTravelId == null
                ? null
                : ClientFastTravelState.find(selectedFastTravelId).orElse(null);
        if (location == null || !location.dimension().equals(dimension)) {
            return Optional.empty();
        }
        FastTravelMarkerHit hit = fastTravelMarker(location);
        if (hit.x() < mapLeft() + 8 || hit.x() > mapRight() - 8 || hit.y() < mapTop() + 8 || hit.y() > mapBottom() - 8) {
            return Optional.empty();
        }
        int x = hit.x() + 14;
        if (x + FAST_TRAVEL_PANEL_WIDTH > mapRight() - FAST_TRAVEL_PANEL_MARGIN) {
            x = hit.x() - FAST_TRAVEL_PANEL_WIDTH - 14;
        }
        x = Math.max(mapLeft() + FAST_TRAVEL_PANEL_MARGIN, Math.min(mapRight() - FAST_TRAVEL_PANEL_WIDTH - FAST_TRAVEL_PANEL_MARGIN, x));
        int y = Math.max(mapTop() + FAST_TRAVEL_PANEL_MARGIN, Math.min(mapBottom() - FAST_TRAVEL_PANEL_HEIGHT - FAST_TRAVEL_PANEL_MARGIN, hit.y() - 14));
        return Optional.of(new FastTravelPanel(location, x, y, fastTravelDistance(location)));
    }

    /**
     * Horizontal distance only, ignoring Y, rounded to whole blocks; 0 without a player.
     */
    private int fastTravelDistance(FastTravelSyncPayload.Entry location) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return 0;
        }
        return (int) Math.round(Math.hypot(minecraft.player.getX() - location.x(), minecraft.player.getZ() - location.z()));
    }

    /**
     * Uses the edge-pinned positions, so off-map party indicators can be hovered and clicked.
     */
    private Optional<PartyMarkerHit> partyMemberAt(double mouseX, double mouseY) {
        if (!isOverMap(mouseX, mouseY)) {
            return Optional.empty();
        }
        return PartyMapMarkerRenderer.visibleMembers(Minecraft.getInstance()).stream()
                .map(this::partyMarker)
                .filter(hit -> Math.abs(mouseX - hit.x()) <= 6.0D)
                .filter(hit -> Math.abs(mouseY - hit.y()) <= 6.0D)
                .findFirst();
    }


    /**
     * Positions within 9 px of the edge are rejected, because renderNpcMarkers does not draw them
     * there.
     */
    private Optional<NpcMarkerHit> npcMarkerAt(double mouseX, double mouseY) {
        if (!isOverMap(mouseX, mouseY)) {
            return Optional.empty();
        }
        return NpcMapMarkerRenderer.visibleEntries(Minecraft.getInstance()).stream()
                .map(entry -> new NpcMarkerHit(entry, screenX(entry.x()), screenY(entry.z())))
                .filter(hit -> hit.x() >= mapLeft() + 9)
                .filter(hit -> hit.x() <= mapRight() - 9)
                .filter(hit -> hit.y() >= mapTop() + 9)
                .filter(hit -> hit.y() <= mapBottom() - 9)
                .filter(hit -> Math.abs(mouseX - hit.x()) <= 9.0D)
                .filter(hit -> Math.abs(mouseY - hit.y()) <= 9.0D)
                .findFirst();
    }

    /**
     * Clamps the projected position to a 6 px inset and records whether clamping happened, so the
     * renderer can draw an off-map indicator.
     */
    private PartyMarkerHit partyMarker(PartySnapshotPayload.Member member) {
        int rawX = screenX(member.x());
        int rawY = screenY(member.z());
        int minimumX = mapLeft() + 6;
        int maximumX = mapRight() - 6;
        int minimumY = mapTop() + 6;
        int maximumY = mapBottom() - 6;
        boolean outside = rawX < minimumX || rawX > maximumX || rawY < minimumY || rawY > maximumY;
        int x = Math.max(minimumX, Math.min(maximumX, rawX));
        int y = Math.max(minimumY, Math.min(maximumY, rawY));
        return new PartyMarkerHit(member, x, y, outside);
    }

    /**
     * Builds "name — distance (X, Z)", where the distance text comes from the horizontal distance
     * and the height of the marker relative to the player. Without a player only the name is
     * shown.
     */
    private String markerTooltip(QuestSyncPayload.Marker marker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return QuestMarkerText.localizedString(marker.name());
        }
        double dx = minecraft.player.getX() - marker.presentationX();
        double dz = minecraft.player.getZ() - marker.presentationZ();
        String distance = RoutePresentationAuthority.distance(
                Math.hypot(dx, dz),
                marker.presentationY() - minecraft.player.getY()).localizedText();
        return QuestMarkerText.localizedString(marker.name()) + " — " + distance + " (X " + marker.presentationX() + ", Z " + marker.presentationZ() + ")";
    }

    private String playerPositionText() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return "";
        }
        // Flooring matches block coordinates for negative values: -0.5 shows as -1, not 0.
        return "X " + (int) Math.floor(minecraft.player.getX()) + "  Z " + (int) Math.floor(minecraft.player.getZ());
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0 && isOverFastTravelPanel(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && isOverMap(mouseX, mouseY)) {
            Optional<FastTravelSyncPayload.Entry> travelLocation = fastTravelLocationAt(mouseX, mouseY);
            if (travelLocation.isPresent()) {
                selectedFastTravelId = travelLocation.get().id();
                refreshFastTravelButton();
                return true;
            }
            Optional<QuestSyncPayload.Marker> marker = markerAt(mouseX, mouseY);
            if (marker.isPresent()) {
                selectedFastTravelId = null;
                refreshFastTravelButton();
                centerOnMarker(marker.get());
                return true;
            }
            Optional<NpcMarkerHit> npcMarker = npcMarkerAt(mouseX, mouseY);
            if (npcMarker.isPresent()) {
                selectedFastTravelId = null;
                refreshFastTravelButton();
                centerX = npcMarker.get().entry().x();
                centerZ = npcMarker.get().entry().z();
                return true;
            }
            Optional<PartyMarkerHit> partyMember = partyMemberAt(mouseX, mouseY);
            if (partyMember.isPresent()) {
                selectedFastTravelId = null;
                refreshFastTravelButton();
                centerX = partyMember.get().member().x();
                centerZ = partyMember.get().member().z();
            } else {
                selectedFastTravelId = null;
                refreshFastTravelButton();
                dragging = true;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && dragging) {
            // Subtracting makes the map follow the cursor: dragging 10 px right at 4 blocks per
            // pixel moves the center 40 blocks toward -X.
            centerX -= dragX * blocksPerPixel;
            centerZ -= dragY * blocksPerPixel;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Cleared on any release so a drag can never stick.
        dragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scrolling over the panel is consumed so the map behind it does not zoom.
        if (isOverFastTravelPanel(mouseX, mouseY)) {
            return true;
        }
        if (isOverMap(mouseX, mouseY) && verticalAmount != 0.0D) {
            // Zooms around the cursor: the world point under it is remembered, the scale is
            // changed by 0.8 (scroll up, zoom in) or 1.25, and the center is solved so the same
            // point stays under the cursor. For example, 4.0 becomes 3.2 on scroll up.
            double anchoredWorldX = worldX(mouseX);
            double anchoredWorldZ = worldZ(mouseY);
            double factor = verticalAmount > 0.0D ? 0.8D : 1.25D;
            blocksPerPixel = Math.max(MIN_BLOCKS_PER_PIXEL, Math.min(MAX_BLOCKS_PER_PIXEL, blocksPerPixel * factor));
            centerX = anchoredWorldX - (mouseX - mapCenterX()) * blocksPerPixel;
            centerZ = anchoredWorldZ - (mouseY - mapCenterY()) * blocksPerPixel;
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The key that opens the map also closes it.
        if (JourneyMapFrontend.matchesOpenKey(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the atlas is open.
        return false;
    }

    private boolean isOverMap(double mouseX, double mouseY) {
        // Half-open bounds, so the right and bottom edge pixels count as outside.
        return mouseX >= mapLeft() && mouseX < mapRight() && mouseY >= mapTop() && mouseY < mapBottom();
    }

    private boolean isOverFastTravelPanel(double mouseX, double mouseY) {
        FastTravelPanel panel = fastTravelPanel(currentDimension()).orElse(null);
        return panel != null
                && mouseX >= panel.x() - 2 && mouseX < panel.x() + FAST_TRAVEL_PANEL_WIDTH + 2
                && mouseY >= panel.y() - 2 && mouseY < panel.y() + FAST_TRAVEL_PANEL_HEIGHT + 2;
    }

    private int screenX(double worldX) {
        // World to screen: the offset from the center divided by the scale, rounded. With centerX
        // 100 and 2 blocks per pixel, world X 140 lands 20 px right of the map center; worldX and
        // worldZ invert this without rounding.
        return (int) Math.round(mapCenterX() + (worldX - centerX) / blocksPerPixel);
    }

    private int screenY(double worldZ) {
        return (int) Math.round(mapCenterY() + (worldZ - centerZ) / blocksPerPixel);
    }

    private double worldX(double screenX) {
        return centerX + (screenX - mapCenterX()) * blocksPerPixel;
    }

    private double worldZ(double screenY) {
        return centerZ + (screenY - mapCenterY()) * blocksPerPixel;
    }

    private int mapLeft() {
        return 24;
    }

    private int mapRight() {
        return width - 24;
    }

    private int mapTop() {
        return 30;
    }

    /**
     * Leaves room for the bottom button row, which starts at height - 29.
     */
    private int mapBottom() {
        return height - 38;
    }

    private double mapCenterX() {
        return (mapLeft() + mapRight()) / 2.0D;
    }

    private double mapCenterY() {
        return (mapTop() + mapBottom()) / 2.0D;
    }

    private String currentDimension() {
        Minecraft minecraft = Minecraft.getInstance();
        // Falls back to the overworld id when no level is loaded, so dimension comparisons never
        // see null.
        return minecraft.level == null ? "minecraft:overworld" : minecraft.level.dimension().location().toString();
    }

    private String shortDimensionName(String raw) {
        // Known vanilla dimensions get translated names; any other dimension shows its raw id.
        return switch (raw) {
            case "minecraft:overworld" -> SafeTranslation.string("screen.megacore.atlas.overworld");
            case "minecraft:the_nether" -> SafeTranslation.string("screen.megacore.atlas.nether");
            case "minecraft:the_end" -> SafeTranslation.string("screen.megacore.atlas.end");
            default -> raw;
        };
    }


    /**
     * x and y are already edge-clamped screen pixels; outside tells the renderer to draw the
     * off-map style.
     */
    private record PartyMarkerHit(PartySnapshotPayload.Member member, int x, int y, boolean outside) {
    }


    private record NpcMarkerHit(NpcQuestMarkerPayload.Entry entry, int x, int y) {
    }

    /**
     * Holds the raw projected screen position, which is not clamped to the map.
     */
    private record FastTravelMarkerHit(FastTravelSyncPayload.Entry location, int x, int y) {
    }

    /**
     * x and y are the panel's top-left corner after placement; distance is in whole blocks.
     */
    private record FastTravelPanel(FastTravelSyncPayload.Entry location, int x, int y, int distance) {
    }
}
