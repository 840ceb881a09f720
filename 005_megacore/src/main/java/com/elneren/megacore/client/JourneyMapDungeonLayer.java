/*
 * Runs once per client tick to decide whether the player is underground. While they are, it
 * surveys the floor columns around the player a few at a time and paints them as a texture over
 * JourneyMap's minimap and fullscreen map. tick feeds layer observations to a transition object,
 * sets the minimap zoom, starts or advances a DungeonMapSurvey, and chooses which survey is shown.
 * The render paths copy the shown survey into a DynamicTexture whenever it changes and draw it
 * aligned to the map's block grid. All state is static and shared by tick, the render paths and
 * the marker-visibility queries; tick calls reset itself whenever the client level changes.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.map.MapLayer;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import journeymap.api.v2.client.display.Context;
import journeymap.api.v2.client.util.UIState;
import journeymap.client.JourneymapClient;
import journeymap.client.feature.Feature;
import journeymap.client.feature.FeatureManager;
import journeymap.client.properties.MiniMapProperties;
import journeymap.client.render.JMRenderTypes;
import journeymap.client.render.draw.DrawUtil;
import journeymap.client.render.map.MapRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Draws the surveyed dungeon floor on JourneyMap only while the underground layer is active. */
public final class JourneyMapDungeonLayer {
    private static ClientLevel level;
    /**
     * The survey being advanced each tick; it may still be incomplete.
     */
    private static DungeonMapSurvey survey;
    /**
     * The survey that is drawn and queried. It can lag behind survey until a newer survey
     * completes with mapped columns.
     */
    private static DungeonMapSurvey displayed;
    private static DynamicTexture texture;
    /**
     * Together with uploadedRevision, records which survey and revision the texture holds; -1
     * forces the next render to upload.
     */
    private static DungeonMapSurvey uploaded;
    private static int uploadedRevision = -1;
    /**
     * Counts only ticks on which the level, player and JourneyMap were all ready, so every cadence
     * below is measured in such ticks.
     */
    private static int tick;
    private static int lastSurvey;
    private static int lastUploadTick;
    /**
     * Whether the underground layer is on, as last decided by transition.
     */
    private static boolean active;
    private static final JourneyMapModeTransition transition = new JourneyMapModeTransition();
    /**
     * Insertion-ordered so the oldest remembered marker position is evicted first.
     */
    private static final Map<BlockPos, MapLayer> knownLayers = new LinkedHashMap<>();
    /**
     * Incremented on every enter or leave so callers of layerRevision() can detect a layer switch.
     */
    private static int layerRevision;
    private static boolean firstSurveyLogged;
    private static long surveyStartedNs;
    /**
     * Wall-clock millis of the last warning; both warning paths share it, so together they log at
     * most once per ten seconds.
     */
    private static long lastFailureLog;
    /**
     * Zero never matches a target, so the first updateZoom after reset always writes the zoom.
     */
    private static int appliedZoom;
    /**
     * Grown by the fullscreen path to cover its viewport; only clearSurvey shrinks it back to
     * zero.
     */
    private static int requestedRadius;

    private JourneyMapDungeonLayer() {
    }

    static void tick(Minecraft client) {
        // A level change, including a change to or from null, wipes every survey and
        // classification before the new level is adopted.
        if (client.level != level) {
            reset();
            level = client.level;
        }
        if (level == null || client.player == null) {
            return;
        }
        JourneymapClient host = JourneymapClient.getInstance();
        if (host == null || !Boolean.TRUE.equals(host.isInitialized())) {
            return;
        }
        tick++;
        BlockPos player = client.player.blockPosition();
        // JourneyMapCoverage decides when the player has moved far enough from the shown survey's
        // origin that it no longer applies.
        if (displayed != null && JourneyMapCoverage.discardSurvey(
            displayed.x, displayed.y, displayed.z, player.getX(), player.getY(), player.getZ())) {
            clearSurvey();
        }
        // The layer is classified only every fifth counted tick; transition receives the tick so
        // it can turn these observations into the active flag.
        if (tick % 5 == 0) {
            // Without JourneyMap's cave mapping feature the layer is always treated as surface.
            MapLayer observed = FeatureManager.getInstance().isAllowed(Feature.MapCaves)
                ? MapLayer.at(level, player.above())
                : MapLayer.SURFACE;
            boolean next = transition.update(observed, tick);
            if (active != next) {
                active = next;
                // A survey belongs to the layer it was taken in, so switching layers drops it
                // along with its texture.
                layerRevision++;
                clearSurvey();
                MegaCore.LOGGER.info("Dungeon minimap {}: dimension={}, position={}, classifier=SKY, layer={}, sky={}",
                     active ? "entered" : "left", level.dimension().location(), player, observed,
                     level.getBrightness(LightLayer.SKY, player.above()));
            }
        }
        // Runs even while inactive so that leaving the underground restores the surface zoom.
        updateZoom();
        if (!active) {
            return;
        }
        try {
            int radius = radius();
            // A new survey starts when none exists or a larger radius is needed. A finished survey
            // is also replaced when it is 40 ticks old, the player moved 8 or more blocks on X or
            // Z or 3 on Y, or the radius changed. For example, a survey seeded at x=100 is
            // replaced once the player reaches x=108. An unfinished survey keeps running unless
            // the radius grows.
            if (survey == null || radius > survey.radius
                || (survey.complete()
                    && (tick - lastSurvey >= 40
                        || Math.abs(player.getX() - survey.x) >= 8
                        || Math.abs(player.getZ() - survey.z) >= 8
                        || Math.abs(player.getY() - survey.y) >= 3
                        || survey.radius != radius))) {
                survey = new DungeonMapSurvey(player.getX(), player.getY(), player.getZ(), radius,
                     JourneyMapDungeonLayer::readColumn);
                lastSurvey = tick;
                surveyStartedNs = System.nanoTime();
            }
            // A bounded per-tick budget keeps the render thread interactive.
            survey.advance(512, System.nanoTime() + 2_000_000L);
            // A replacement survey takes over the display only when nothing is shown or it
            // finished with at least one mapped column. This stops a half-built or empty survey
            // from blanking the previous map.
            if (displayed == null || displayed == survey
                || (survey.complete() && survey.mapped() > 0)) {
                displayed = survey;
            }
            // firstSurveyLogged is cleared only by clearSurvey, so this logs the first completed
            // survey after each clear.
            if (survey.complete() && !firstSurveyLogged) {
                firstSurveyLogged = true;
                MegaCore.LOGGER.info("Dungeon minimap survey ready: {} floor columns, radius={}, {} ms",
                     survey.mapped(), survey.radius, (System.nanoTime() - surveyStartedNs) / 1_000_000L);
            }
            if (survey.complete() && survey.mapped() == 0 && System.currentTimeMillis() - lastFailureLog > 10_000L) {
                // No connected floor reached the seed. The previous map, if any, stays displayed.
                lastFailureLog = System.currentTimeMillis();
                MegaCore.LOGGER.warn("Dungeon minimap has no connected seed at {}; retaining underground layer, previousColumns={}",
                     player, displayed == null ? 0 : displayed.mapped());
            }
        } catch (RuntimeException error) {
            // Dropping the survey makes the next tick start over from scratch.
            clearSurvey();
            // A transient chunk/block-state access failure must not abort the other
            // independent MegaCore client integrations.
            if (System.currentTimeMillis() - lastFailureLog > 10_000L) {
                lastFailureLog = System.currentTimeMillis();
                MegaCore.LOGGER.warn("Dungeon minimap survey failed at {}", player, error);
            }
        }
    }

    private static void updateZoom() {
        JourneymapClient host = JourneymapClient.getInstance();
        if (host == null || !Boolean.TRUE.equals(host.isInitialized())) {
            return;
        }
        MiniMapProperties properties = host.getMiniMapProperties1();
        // While underground the zoom is set to the coverage minimum for the minimap size and
        // render distance; otherwise it is set to 1024. The property is written only when the
        // target changes, so a zoom the user picks later stays until the target moves again.
        int target = active ? JourneyMapCoverage.minimumZoom(properties.getSize(), host.getGameRenderDistance()) : 1024;
        if (appliedZoom != target) {
            properties.zoomLevel.set(target);
            appliedZoom = target;
        }
    }

    static int radius() {
        MiniMapProperties properties = JourneymapClient.getInstance().getMiniMapProperties1();
        // The larger of the radius requested by the fullscreen map and the radius the minimap
        // needs at its current size and zoom; this assumes JourneyMap is initialised.
        return Math.max(requestedRadius,
             JourneyMapCoverage.surveyRadius(properties.getSize(), properties.zoomLevel.get()));
    }

    private static LevelChunk loaded(int x, int z) {
        // With load=false the chunk source returns null for chunks that are not loaded, so
        // surveying never loads chunks. The shift turns block coordinates into chunk coordinates;
        // for example, x=-1 gives chunk -1.
        return level.getChunkSource().getChunk(x >> 4, z >> 4, ChunkStatus.FULL, false);
    }

    private static List<DungeonMapSurvey.Span> readColumn(int x, int z, int minY, int maxY) {
        LevelChunk chunk = loaded(x, z);
        if (chunk == null) {
            return List.of();
        }
        // The requested range is clamped to the build height; the maximum is exclusive, hence the
        // minus one.
        int bottom = Math.max(level.getMinBuildHeight(), minY);
        int top = Math.min(level.getMaxBuildHeight() - 1, maxY);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        List<DungeonMapSurvey.Span> spans = DungeonMapSurvey.scanColumn(bottom, top, y -> {
            cursor.set(x, y, z);
            BlockState state = chunk.getBlockState(cursor);
            // Air, leaves and blocks without collision count as open space (-1); every other block
            // reports its map colour to the span scanner.
            return (state.isAir() || state.is(BlockTags.LEAVES)
                    || state.getCollisionShape(level, cursor).isEmpty())
                ? -1
                : state.getMapColor(level, cursor).col;
        });
        // Only spans whose block above the floor classifies as underground are kept, so open-sky
        // floors in the same column are dropped.
        return spans.stream()
            .filter(span -> MapLayer.at(level, new BlockPos(x, span.floorY() + 1, z)) == MapLayer.UNDERGROUND)
            .toList();
    }

    public static void render(GuiGraphics graphics, MultiBufferSource buffers, MapRenderer renderer, Rectangle2D.Double frame) {
        // The minimap path draws with no offset.
        render(graphics, buffers, renderer, frame, 0, 0);
    }

    public static void renderFullscreen(
        GuiGraphics graphics,
        MultiBufferSource buffers,
        MapRenderer renderer,
        double offsetX,
        double offsetY) {
        UIState state = renderer.getUIState();
        // The fullscreen map is drawn only while underground, with the fullscreen UI active, and
        // when it shows the tracked level's dimension.
        if (!active || level == null || state == null || !state.active
            || state.ui != Context.UI.Fullscreen || !level.dimension().equals(state.dimension)) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && state.blockBounds != null) {
            // A larger requested radius makes radius() exceed survey.radius, so the next tick
            // starts a survey that covers the fullscreen viewport.
            requestedRadius = Math.max(requestedRadius, JourneyMapCoverage.fullscreenRadius(
                player.getX(), player.getZ(), state.blockBounds));
        }
        render(graphics, buffers, renderer, state.displayBounds, offsetX, offsetY);
    }

    private static void render(GuiGraphics graphics, MultiBufferSource buffers, MapRenderer renderer,
                               Rectangle2D.Double frame, double offsetX, double offsetY) {
        // The level identity check stops a survey from an earlier level being drawn before tick
        // has reset it.
        if (!active || level != Minecraft.getInstance().level || frame == null) {
            return;
        }
        // Flushing before and after the fill keeps the background in its own batch, underneath the
        // survey texture.
        graphics.flush();
        // Cover JourneyMap's own tiles before drawing the surveyed model.
        VertexConsumer fill = buffers.getBuffer(JMRenderTypes.RECTANGLE_RENDER_TYPE);
        DrawUtil.drawRectangle(graphics, fill, frame.x, frame.y, frame.width, frame.height, 0x191B20, 1);
        graphics.flush();
        // With no mapped columns the frame stays filled, so JourneyMap's tiles remain hidden.
        if (displayed == null || displayed.mapped() == 0) {
            return;
        }
        // A different survey is uploaded at once; new revisions of the same survey are uploaded at
        // most once every four ticks.
        if (uploaded != displayed || (uploadedRevision != displayed.revision() && tick - lastUploadTick >= 4)) {
            upload();
        }
        // The quad starts at the survey's corner block (x minus radius, z minus radius). Its edge
        // is side blocks scaled by zoom/512; for example, side 200 at zoom 1024 gives 400 pixels.
        Point2D.Double corner = renderer.getBlockPixelInGridExact(displayed.x - displayed.radius, displayed.z - displayed.radius);
        double size = displayed.side * renderer.getZoom() / 512D;
        // 770/771: GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
        DrawUtil.drawQuad(graphics, texture, 0xffffff, 1, corner.x + offsetX, corner.y + offsetY, size, size, 0, 0, 1, 1, 0,
            false, true, 770, 771,
            true, false);
        graphics.flush();
    }

    private static void upload() {
        // Each column fills 2×2 texture pixels, so the texture edge is twice the survey side.
        int side = displayed.side * 2;
        if (texture == null || texture.getPixels().getWidth() != side) {
            if (texture != null) {
                // Closing the old texture releases its native image before the replacement is
                // allocated.
                texture.close();
            }
            texture = new DynamicTexture(side, side, false);
            // Without blur or mipmaps each column's pixels stay sharp when scaled.
            texture.setFilter(false, false);
        }
        NativeImage pixels = texture.getPixels();
        for (int z = 0; z < displayed.side; z++) {
            for (int x = 0; x < displayed.side; x++) {
                for (int dz = 0; dz < 2; dz++) {
                    for (int dx = 0; dx < 2; dx++) {
                        int rgb = displayed.rgb(x, z, dx, dz);
                        // NativeImage expects ABGR, so the red and blue channels are swapped.
                        int abgr = 0xff000000 | ((rgb & 0xff) << 16) | (rgb & 0xff00) | ((rgb >> 16) & 0xff);
                        pixels.setPixelRGBA(x * 2 + dx, z * 2 + dz, abgr);
                    }
                }
            }
        }
        texture.upload();
        uploaded = displayed;
        uploadedRevision = displayed.revision();
        lastUploadTick = tick;
    }

    private static void clearSurvey() {
        // Besides dropping all survey references, resetting uploadedRevision to -1 and closing the
        // texture forces a fresh upload once a survey is shown again.
        uploaded = null;
        displayed = null;
        survey = null;
        requestedRadius = 0;
        firstSurveyLogged = false;
        uploadedRevision = -1;
        if (texture != null) {
            texture.close();
            texture = null;
        }
    }

    static void reset() {
        clearSurvey();
        level = null;
        // Unlike clearSurvey, this also forgets the level, the layer decision, the remembered
        // marker layers and the applied zoom.
        layerRevision = 0;
        lastSurvey = 0;
        tick = 0;
        active = false;
        transition.reset();
        knownLayers.clear();
        appliedZoom = 0;
    }

    static boolean visiblePortal(double x, double y, double z) {
        // Portals supply no layer of their own, so only the live classification and the cache
        // decide.
        return visibleMarker(x, y, z, MapLayer.UNKNOWN);
    }

    static boolean visibleFullscreenLocation(String dimension, double x, double y, double z) {
        if (level == null || !level.dimension().location().toString().equals(dimension)) {
            // The classifier only applies to the loaded level. Never suppress a dimension
            // this tracker has not observed directly.
            return true;
        }
        MapLayer layer = markerLayer(x, y, z, MapLayer.UNKNOWN);
        // A position whose layer cannot be determined stays visible only while the map is in
        // surface mode.
        return (layer == MapLayer.UNKNOWN && !active) || visibleMarker(x, y, z, layer);
    }

    static int layerRevision() { return layerRevision; }

    public static boolean activeIn(ResourceKey<Level> dimension) {
        return active && level != null && level.dimension().equals(dimension);
    }

    /** Uses the surveyed floor height of the clicked column, falling back to the player's height. */
    public static BlockPos teleportPosition(BlockPos clicked) {
        // The clicked block is converted to a column index relative to the survey's corner; for
        // example, a survey at x=100 with radius 64 gives column 14 for a click at x=50.
        // Integer.MIN_VALUE means no floor is known.
        int floor = displayed == null ? Integer.MIN_VALUE : displayed.floor(
            clicked.getX() - displayed.x + displayed.radius,
            clicked.getZ() - displayed.z + displayed.radius);
        LocalPlayer player = Minecraft.getInstance().player;
        int y = floor != Integer.MIN_VALUE
            ? floor
            : player == null ? clicked.getY() : player.getBlockY();
        return new BlockPos(clicked.getX(), y, clicked.getZ());
    }

    static boolean visibleMarker(double x, double y, double z, MapLayer authoritative) {
        if (level == null || !Double.isFinite(y)) {
            // A marker cannot be scoped safely until its dimension is loaded.
            return false;
        }
        MapLayer layer = markerLayer(x, y, z, authoritative);
        BlockPos local = BlockPos.containing(x, y, z);
        // The layer decides visibility from the current mode and from whether the shown survey
        // covers the marker's block.
        return layer.visibleIn(active, displayed != null && displayed.contains(local.getX(), local.getY(), local.getZ()));
    }

    private static MapLayer markerLayer(double x, double y, double z, MapLayer authoritative) {
        BlockPos marker = BlockPos.containing(x, y, z);
        // Prefer the live classification, then the caller's layer, then the last layer
        // remembered for this position.
        MapLayer layer = MapLayer.at(level, marker.above());
        if (layer == MapLayer.UNKNOWN) {
            layer = authoritative;
        }
        if (layer == MapLayer.UNKNOWN) {
            layer = knownLayers.getOrDefault(marker, MapLayer.UNKNOWN);
        } else {
            // Each definite classification refreshes the cache. Re-putting an existing key keeps
            // its original insertion order, so eviction follows first sighting.
            knownLayers.put(marker, layer);
            if (knownLayers.size() > 2048) {
                // Removing the first key after each overflowing put keeps the cache at no more
                // than 2048 positions.
                knownLayers.remove(knownLayers.keySet().iterator().next());
            }
        }
        return layer;
    }
}
