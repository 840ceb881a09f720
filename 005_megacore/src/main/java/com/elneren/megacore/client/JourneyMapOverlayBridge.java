/*
 * Projects client-side MegaCore state (tracked quest, quest guidance targets, NPC quest markers,
 * party members, portals and fast-travel locations) into JourneyMap marker overlays on the minimap
 * and fullscreen map, and draws a dashed quest route on the fullscreen map. tick compares the
 * current inputs with values cached after the last successful rebuild. It calls buildMarkers only
 * when something changed or the idle timer ran out. Route work is gated separately by routePlan,
 * routeWorkDue and per-surface hash signatures. Ordinary markers and route dashes are held in two
 * registries keyed by surface, kind, dimension and logical id. initialize must supply the API
 * before tick does anything, reset clears the overlays and caches, and fast-travel markers carry a
 * listener whose popup entry sends a travel request to the server.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.location.AuthoredLocationKind;
import com.elneren.megacore.network.FastTravelRequestPayload;
import com.elneren.megacore.network.FastTravelSyncPayload;
import com.elneren.megacore.network.NpcQuestMarkerPayload;
import com.elneren.megacore.network.PartySnapshotPayload;
import com.elneren.megacore.network.QuestGuidancePayload;
import com.elneren.megacore.network.QuestSyncPayload;
import com.elneren.megacore.npc.NpcQuestMarker;
import com.elneren.megacore.quest.QuestMarkerText;
import com.elneren.megacore.quest.QuestPortalEndpoint;
import com.elneren.megacore.text.SafeTranslation;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import journeymap.api.client.impl.ModPopupMenuImpl;
import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.display.Context;
import journeymap.api.v2.client.display.IOverlayListener;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.fullscreen.ModPopupMenu;
import journeymap.api.v2.client.model.MapImage;
import journeymap.api.v2.client.model.TextProperties;
import journeymap.api.v2.client.util.UIState;
import journeymap.client.ui.fullscreen.Fullscreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/** Reconciles authoritative MegaCore projections into JourneyMap overlays. */
final class JourneyMapOverlayBridge {
    /**
     * Translation key that buildRoute resolves through SafeTranslation as the group name of every
     * route dash; package-visible, unlike the other constants here.
     */
    static final String ROUTE_OVERLAY_GROUP = "map.megacore.group.route";
    private static final ResourceLocation ACTION_MARKER_ATLAS = ResourceLocation.fromNamespaceAndPath(
            "megacore",
            "textures/gui/npc_quest_markers.png");
    /**
     * Diamond icon drawn for party members, and also the fallback that validIcon returns when a
     * quest target's icon texture does not parse as a resource location.
     */
    private static final ResourceLocation PARTY_ICON = journeyMapIcon(
            "textures/waypoint/icon/00_markers/jwi07diamond_full.png");
    private static final ResourceLocation PLAYER_BACKGROUND = journeyMapIcon("ui/img/marker-player-bg-160.png");
    private static final ResourceLocation PLAYER_FOREGROUND = journeyMapIcon("ui/img/marker-player-160.png");
    /**
     * Resolved once when the class loads, so a different dash path reported by the route metrics
     * later in the session is not picked up.
     */
    private static final ResourceLocation ROUTE_DASH_ICON = journeyMapIcon(
            RoutePresentationAuthority.journeyMapMetrics().dashIconPath());
    /**
     * Horizontal strip of fast-travel sprites, one FAST_TRAVEL_SPRITE_SIZE square per
     * AuthoredLocationKind column, all in row 0 (see fastTravelImage).
     */
    private static final ResourceLocation FAST_TRAVEL_MARKERS = ResourceLocation.fromNamespaceAndPath(
            "megacore",
            "textures/gui/fast_travel_markers.png");
    private static final int SPRITE_SIZE = 128;
    /**
     * Idle interval for the periodic marker rebuild. tick post-decrements the counter only when no
     * other change was detected, so on an idle stretch the values 10 down to 1 fail the test and
     * the eleventh tick, reading 0, rebuilds.
     */
    private static final int REFRESH_TICKS = 10;
    /**
     * Only the fullscreen map receives route dashes; routePlan, routeWorkDue and
     * reconcileRoutePlan all iterate this array, so adding a surface here extends all three at
     * once.
     */
    private static final Context.UI[] API_ROUTE_SURFACES = { Context.UI.Fullscreen };
    private static final int FAST_TRAVEL_SPRITE_SIZE = 64;
    /**
     * Offset handed to JourneyMapScreenSpaceTextProperties for fullscreen location labels; it is a
     * pixel count, not a block distance.
     */
    private static final int FULLSCREEN_LOCATION_LABEL_OFFSET_PIXELS = 40;
    private static final int PLAYER_TEXTURE_SIZE = 160;
    private static final int FULLSCREEN_PLAYER_SIZE = 36;
    /**
     * The background and foreground layers sit one display order apart, so the two halves of the
     * fullscreen player marker stay next to each other in the ordering and both sit above
     * FAST_TRAVEL_DISPLAY_ORDER.
     */
    private static final int FULLSCREEN_PLAYER_BACKGROUND_ORDER = 1699;
    private static final int FULLSCREEN_PLAYER_FOREGROUND_ORDER = 1700;
    private static final int MINIMAP_PLAYER_SIZE = 32;
    private static final int MINIMAP_PLAYER_BACKGROUND_ORDER = 550;
    private static final int MINIMAP_PLAYER_FOREGROUND_ORDER = 551;
    /**
     * Minimap orders run upward as locations 600, party 700, tracked quest 1000 and block or
     * entity targets 1050; NPC orders come from MinimapMarkerLayout instead.
     */
    private static final int MINIMAP_LOCATION_DISPLAY_ORDER = 600;
    private static final int MINIMAP_PARTY_DISPLAY_ORDER = 700;
    private static final int MINIMAP_QUEST_SIZE = 21;
    private static final int MINIMAP_QUEST_DISPLAY_ORDER = 1000;
    private static final int MINIMAP_WORLD_TARGET_DISPLAY_ORDER = 1050;
    private static final int FULLSCREEN_QUEST_SIZE = 24;
    private static final int FAST_TRAVEL_DISPLAY_ORDER = 1600;
    /**
     * Label color for a location that shares the tracked quest's anchor; the icon itself gets the
     * separate 0xFFF0B0 tint.
     */
    private static final int TURN_IN_COLOR = 0xF4C145;
    private static final int MINIMAP_NPC_SIZE = 19;
    private static final int PARTY_COLOR = 0x56B4D3;
    private static final int PLAYER_COLOR = 0x315CFF;
    /**
     * Party icon tint used when member.alive() is false; living members use PARTY_COLOR.
     */
    private static final int DEAD_PARTY_COLOR = 0x777777;

    /** Shared stable-ID mutation engine for ordinary JourneyMap surfaces. */
    private static final JourneyMapMarkerRegistry markerRegistry = new JourneyMapMarkerRegistry();
    /** Separate stable-ID engine so a route rebuild can never clear portal markers. */
    private static final JourneyMapMarkerRegistry routeMarkerRegistry = new JourneyMapMarkerRegistry();
    /**
     * Turns the dimension, target identity, fullscreen activity and usable viewports into a
     * per-surface decision; this class acts only on its CLEAR and RECONCILE actions.
     */
    private static final JourneyMapRouteLifecycle routeLifecycle = new JourneyMapRouteLifecycle();
    /**
     * Hash of the inputs each surface's route was last built from. An absent entry means no route
     * is recorded, so the next RECONCILE decision rebuilds unconditionally.
     */
    private static final Map<Context.UI, Integer> routeSignatures = new EnumMap<>(Context.UI.class);
    /**
     * Cleared only by reset, not by initialize.
     */
    private static final MinimapMarkerLayout minimapMarkerLayout = new MinimapMarkerLayout();
    /**
     * Null until initialize runs. tick returns at once while it is null, and routePlan uses it
     * without a check, so route work must stay behind that early return.
     */
    private static IClientAPI api;
    private static int ticksUntilRefresh;
    /**
     * Starts at -1, so the first tick refreshes unless JourneyMapDungeonLayer.layerRevision() is
     * also -1.
     */
    private static int lastLayerRevision = -1;
    /**
     * Last-seen inputs from the most recent successful rebuild. The null starting values make the
     * NPC, entity-target and player comparisons report a change on the first tick, while a null
     * tracked marker still compares equal to null.
     */
    private static QuestSyncPayload.Marker lastTrackedMarker;
    private static List<QuestGuidancePayload.EntityTarget> lastEntityTargets;
    private static List<NpcQuestMarkerPayload.Entry> lastNpcMarkerEntries;
    private static BlockPos lastPlayerMarkerPosition;
    /**
     * Integer.MIN_VALUE lies outside the 0..359 range that playerMarkerRotation returns, so the
     * first real rotation always counts as a change.
     */
    private static int lastPlayerMarkerRotation = Integer.MIN_VALUE;
    private static String lastMarkerDimension;
    /**
     * Limits the warning in requestJourneyMapDrawRefresh to one log entry until initialize or
     * reset clears this flag.
     */
    private static boolean routeUiRefreshFailureLogged;
    /**
     * Compared by reference with Language.getInstance(), so any replacement of the global language
     * instance counts as a language change.
     */
    private static Language markerLanguage;

    private JourneyMapOverlayBridge() { }

    static void initialize(IClientAPI clientApi) {
        // Stores the API and clears the caches and route signatures, so the next tick rebuilds
        // markers and rebuilds the route whenever the plan says to reconcile. It leaves the marker
        // registries, the NPC layout and lastLayerRevision untouched.
        api = clientApi;
        routeLifecycle.reset();
        routeSignatures.clear();
        ticksUntilRefresh = 0;
        lastTrackedMarker = null;
        lastEntityTargets = null;
        lastNpcMarkerEntries = null;
        lastPlayerMarkerPosition = null;
        lastPlayerMarkerRotation = Integer.MIN_VALUE;
        lastMarkerDimension = null;
        routeUiRefreshFailureLogged = false;
    }

    static void tick(Minecraft minecraft) {
        // Nothing runs before initialize or while no player or level exists, so every later step
        // can use api, player and level directly.
        if (api == null || minecraft.player == null || minecraft.level == null) {
            return;
        }
        // Setting the timer to 0 forces a marker rebuild on this tick, so translated titles and
        // labels use the new language.
        if (markerLanguage != Language.getInstance()) {
            markerLanguage = Language.getInstance();
            ticksUntilRefresh = 0;
            // Route labels are language-dependent while their collision-free registry identity is not.
            routeSignatures.clear();
        }

        // Serialized dimension id, used in every registry key and compared with the dimension
        // strings carried by payloads.
        String currentDimension = minecraft.level.dimension().location().toString();
        List<NpcQuestMarkerPayload.Entry> visibleNpcEntries =
                NpcQuestMarkerVisibility.visibleMapEntries(minecraft);
        BlockPos playerMarkerPosition = minecraft.player.blockPosition().immutable();
        int playerMarkerRotation = playerMarkerRotation(minecraft.player.getYRot());
        // Each change flag compares a fresh value with what was recorded after the last successful
        // rebuild. If a rebuild throws, the NPC, player, tracked and entity flags stay set and the
        // rebuild is tried again on the next tick.
        boolean npcMarkerSetChanged = !visibleNpcEntries.equals(lastNpcMarkerEntries);
        boolean playerMarkerChanged = !playerMarkerPosition.equals(lastPlayerMarkerPosition)
                || playerMarkerRotation != lastPlayerMarkerRotation
                || !currentDimension.equals(lastMarkerDimension);
        // Null when no quest is tracked, when its visible marker is not ACTIVE, or when the marker
        // lies in another dimension. This one value drives the tracked marker, the fullscreen
        // suppression check and the route.
        QuestSyncPayload.Marker tracked = trackedMarker(currentDimension);
        boolean trackedMarkerChanged = !Objects.equals(tracked, lastTrackedMarker);
        List<QuestGuidancePayload.EntityTarget> entityTargets = ClientQuestGuidanceState.trackedEntityTargets();
        boolean entityTargetSetChanged = !entityTargets.equals(lastEntityTargets);
        // Computed on every tick, because the fullscreen UI state (map center, display bounds,
        // block size) can change without any marker input changing, and routeWorkDue needs to see
        // that.
        JourneyMapRouteLifecycle.Plan routePlan = routePlan(minecraft.level.dimension(), tracked);
        boolean routeWorkDue = routeWorkDue(currentDimension, tracked, playerMarkerPosition, routePlan);
        // The timer decrement comes last in the || chain, so it counts down only on ticks where
        // nothing earlier already triggered a refresh.
        boolean markerRefreshDue = lastLayerRevision != JourneyMapDungeonLayer.layerRevision()
                || npcMarkerSetChanged
                || playerMarkerChanged
                || trackedMarkerChanged
                || entityTargetSetChanged
                || ticksUntilRefresh-- <= 0;
        if (!markerRefreshDue && !routeWorkDue) {
            return;
        }

        if (markerRefreshDue) {
            // The timer and the layer revision are stored before the build. After a failed build,
            // these two triggers wait for the next change or the next timer run-out rather than
            // firing again at once.
            ticksUntilRefresh = REFRESH_TICKS;
            lastLayerRevision = JourneyMapDungeonLayer.layerRevision();
            try {
                // The complete desired list is rebuilt from scratch and handed to markerRegistry
                // as a whole; the keys built by desiredMarker are what identify each entry from
                // one rebuild to the next.
                markerRegistry.reconcile(api, buildMarkers(
                        minecraft,
                        currentDimension,
                        visibleNpcEntries,
                        entityTargets,
                        tracked,
                        playerMarkerPosition,
                        playerMarkerRotation));
                // Caches are updated only after reconcile returns, and List.copyOf snapshots the
                // lists so the next comparison is made against their contents at this moment.
                lastNpcMarkerEntries = List.copyOf(visibleNpcEntries);
                lastPlayerMarkerPosition = playerMarkerPosition;
                lastPlayerMarkerRotation = playerMarkerRotation;
                lastMarkerDimension = currentDimension;
                lastTrackedMarker = tracked;
                lastEntityTargets = List.copyOf(entityTargets);
                // Logs only when the NPC set changed, not on every periodic rebuild.
                if (npcMarkerSetChanged) {
                    MegaCore.LOGGER.info(
                            "JourneyMap minimap NPC projection active: {}",
                            visibleNpcEntries.stream().map(entry -> entry.marker() + "#" + entry.entityId()).toList());
                }
            } catch (Exception exception) {
                MegaCore.LOGGER.error("Could not reconcile MegaCore JourneyMap markers", exception);
            }
        }
        // Route work does not depend on the marker rebuild: it can run on ticks where markers were
        // skipped, and a marker failure caught above does not stop it.
        if (routeWorkDue) {
            reconcileRoutePlan(minecraft, currentDimension, tracked, playerMarkerPosition, routePlan);
        }
    }

    static void reset() {
        // Clears both registries through the current api before the caches are reset; unlike
        // initialize, this also resets the NPC layout.
        markerRegistry.clear(api);
        routeMarkerRegistry.clear(api);
        routeLifecycle.reset();
        routeSignatures.clear();
        minimapMarkerLayout.reset();
        ticksUntilRefresh = 0;
        lastTrackedMarker = null;
        lastEntityTargets = null;
        lastNpcMarkerEntries = null;
        lastPlayerMarkerPosition = null;
        lastPlayerMarkerRotation = Integer.MIN_VALUE;
        lastMarkerDimension = null;
        routeUiRefreshFailureLogged = false;
    }

    /**
     * Builds the complete desired overlay list for one rebuild, in this order: portals, the three
     * player layers, quest targets, NPCs, party members and fast-travel locations. Quest targets
     * follow a strict precedence: visible block targets win over entity targets, which win over
     * the tracked marker, so only one of the three branches ever adds markers. Entries whose
     * dimension string does not parse are skipped, not treated as errors.
     */
    private static List<JourneyMapMarkerRegistry.Desired> buildMarkers(
            Minecraft minecraft,
            String currentDimension,
            List<NpcQuestMarkerPayload.Entry> visibleNpcEntries,
            List<QuestGuidancePayload.EntityTarget> entityTargets,
            QuestSyncPayload.Marker tracked,
            BlockPos playerMarkerPosition,
            int playerMarkerRotation) {
        List<JourneyMapMarkerRegistry.Desired> overlays = new ArrayList<>();
        // Read once and reused both for the tracked-location check and for the location markers at
        // the end.
        List<FastTravelSyncPayload.Entry> locations = ClientFastTravelState.locations();
        // The fullscreen quest target is left out when a location marker shares its anchor.
        boolean trackedAtLocation = tracked != null
                && hasLocationAt(locations, tracked.dimension(), tracked.x(), tracked.z());

        // Block targets visible now; when the list is not empty, they take the quest-target slot
        // on their own.
        List<QuestGuidancePayload.BlockTarget> worldTargets =
                ClientQuestGuidanceState.visibleBlockTargets();

        // A portal is kept only if its target is in the current dimension and its presentation
        // coordinates pass the dungeon layer's visibility test; the marker itself is placed at the
        // target position, not the presentation one.
        for (QuestPortalEndpoint portal : JourneyMapPortalMarkers.markers()) {
            if (!portal.target().dimension().toString().equals(currentDimension)
                    || !JourneyMapDungeonLayer.visiblePortal(portal.presentationX(), portal.presentationY(), portal.presentationZ())) {
                continue;
            }
            BlockPos position = new BlockPos(
                    portal.target().x(), portal.target().y(), portal.target().z());
            // One marker per surface from the same data, each active on its own UI only; the 14x24
            // display size stays close to the 256x448 texture's aspect.
            for (Context.UI surface : List.of(Context.UI.Minimap, Context.UI.Fullscreen)) {
                MarkerOverlay marker = marker(
                        position,
                        minecraft.level.dimension(),
                        new MapImage(
                                QuestTargetMarkerRenderer.texture(QuestTargetMarkerRenderer.Style.PORTAL),
                                256,
                                448),
                        0xFFFFFF,
                        SafeTranslation.string("map.megacore.portal"),
                        "",
                        14,
                        24,
                        0,
                        650,
                        surface);
                // Replaces the default label style, so the label is positioned at the portal's
                // presentation X/Z rather than at the target block.
                marker.setTextProperties(new JourneyMapRouteScreenPosition(
                        portal.presentationX(), portal.presentationZ()));
                // The logical id joins the portal block text with the packed target position, so
                // two portals sharing a target, or one portal with two targets, still get distinct
                // keys.
                overlays.add(desiredMarker(
                        surface,
                        "portal",
                        currentDimension,
                        portal.portalBlock() + ":" + position.asLong(),
                        marker));
            }
        }

        // The fullscreen player marker is drawn as a background and a foreground layer.
        overlays.add(desiredMarker(
                Context.UI.Fullscreen,
                "player-background",
                currentDimension,
                minecraft.player.getUUID().toString(),
                fullscreenPlayerMarker(
                        playerMarkerPosition,
                        minecraft.level.dimension(),
                        PLAYER_BACKGROUND,
                        0xFFFFFF,
                        playerMarkerRotation,
                        FULLSCREEN_PLAYER_BACKGROUND_ORDER)));
        // The minimap gets only the foreground layer, at the minimap size and order.
        overlays.add(desiredMarker(
                Context.UI.Fullscreen,
                "player",
                currentDimension,
                minecraft.player.getUUID().toString(),
                fullscreenPlayerMarker(
                        playerMarkerPosition,
                        minecraft.level.dimension(),
                        PLAYER_FOREGROUND,
                        PLAYER_COLOR,
                        playerMarkerRotation,
                        FULLSCREEN_PLAYER_FOREGROUND_ORDER)));
        overlays.add(desiredMarker(
                Context.UI.Minimap,
                "player",
                currentDimension,
                minecraft.player.getUUID().toString(),
                minimapPlayerMarker(
                        playerMarkerPosition,
                        minecraft.level.dimension(),
                        PLAYER_FOREGROUND,
                        PLAYER_COLOR,
                        playerMarkerRotation,
                        MINIMAP_PLAYER_FOREGROUND_ORDER)));

        if (!worldTargets.isEmpty()) {
            for (QuestGuidancePayload.BlockTarget target : worldTargets) {
                // A target whose dimension does not parse is dropped, so one bad entry does not
                // fail the whole rebuild.
                ResourceKey<Level> dimension = dimension(target.dimension());
                if (dimension == null) {
                    continue;
                }
                // A zero RGB falls back to gold: for example, 0xFF000000 masks to 0 and becomes
                // 0xF2C14E, while 0x80336699 keeps 0x336699.
                int color = normalizedColor(target.color(), 0xF2C14E);
                String title = SafeTranslation.string("map.megacore.quest_target");
                // Presentation coordinates are doubles, and BlockPos.containing floors them, so
                // -0.5 lands on block -1.
                BlockPos position = BlockPos.containing(
                        target.presentationX(), target.presentationY(), target.presentationZ());
                // A blank marker id falls back to the coordinates; a target at 10, 64, -5 becomes
                // 10:64:-5, which is then prefixed with the quest id to form the logical id.
                String markerId = target.markerId().isBlank()
                        ? target.x() + ":" + target.y() + ":" + target.z()
                        : target.markerId();
                // A null style means the target draws its own icon texture through imageMarker,
                // tinted by color; any other style uses the renderer texture untinted. The
                // fullscreen copy shows the title as its label, and the minimap copy has an empty
                // label.
                QuestTargetMarkerRenderer.Style targetStyle =
                        QuestWaypointPresentationPolicy.markerStyle(target);
                overlays.add(desiredMarker(
                        Context.UI.Fullscreen,
                        "quest-target",
                        target.dimension(),
                        ClientQuestGuidanceState.questId() + ":" + markerId,
                        targetStyle == null
                                ? imageMarker(
                                        position,
                                        dimension,
                                        validIcon(target.iconTexture()),
                                        color,
                                        title,
                                        title,
                                        FULLSCREEN_QUEST_SIZE,
                                        MINIMAP_WORLD_TARGET_DISPLAY_ORDER,
                                        Context.UI.Fullscreen)
                                : targetMarker(
                                        position,
                                        dimension,
                                        targetStyle,
                                        title,
                                        title,
                                        FULLSCREEN_QUEST_SIZE,
                                        MINIMAP_WORLD_TARGET_DISPLAY_ORDER,
                                        Context.UI.Fullscreen)));
                overlays.add(desiredMarker(
                        Context.UI.Minimap,
                        "quest-target",
                        target.dimension(),
                        ClientQuestGuidanceState.questId() + ":" + markerId,
                        targetStyle == null
                                ? imageMarker(
                                        position,
                                        dimension,
                                        validIcon(target.iconTexture()),
                                        color,
                                        title,
                                        "",
                                        MINIMAP_QUEST_SIZE,
                                        MINIMAP_WORLD_TARGET_DISPLAY_ORDER,
                                        Context.UI.Minimap)
                                : targetMarker(
                                        position,
                                        dimension,
                                        targetStyle,
                                        title,
                                        "",
                                        MINIMAP_QUEST_SIZE,
                                        MINIMAP_WORLD_TARGET_DISPLAY_ORDER,
                                        Context.UI.Minimap)));
            }
        } else if (!entityTargets.isEmpty()) {
            // Entity targets use integer coordinates directly and are keyed by quest id plus
            // entity UUID, so the same entity tracked under two quests gets two distinct keys.
            for (QuestGuidancePayload.EntityTarget target : entityTargets) {
                ResourceKey<Level> dimension = dimension(target.dimension());
                if (dimension == null) {
                    continue;
                }
                BlockPos position = new BlockPos(target.x(), target.y(), target.z());
                // A blank name falls back to the generic quest-target title; any other name is
                // localized through QuestMarkerText.
                String title = target.name().isBlank()
                        ? SafeTranslation.string("map.megacore.quest_target")
                        : QuestMarkerText.localizedString(target.name());
                String markerId = ClientQuestGuidanceState.questId() + ":" + target.entityUuid();
                overlays.add(desiredMarker(
                        Context.UI.Fullscreen,
                        "quest-target",
                        target.dimension(),
                        markerId,
                        targetMarker(
                                position,
                                dimension,
                                QuestTargetMarkerRenderer.Style.ORDINARY,
                                title,
                                title,
                                FULLSCREEN_QUEST_SIZE,
                                MINIMAP_WORLD_TARGET_DISPLAY_ORDER,
                                Context.UI.Fullscreen)));
                overlays.add(desiredMarker(
                        Context.UI.Minimap,
                        "quest-target",
                        target.dimension(),
                        markerId,
                        targetMarker(
                                position,
                                dimension,
                                QuestTargetMarkerRenderer.Style.ORDINARY,
                                title,
                                "",
                                MINIMAP_QUEST_SIZE,
                                MINIMAP_WORLD_TARGET_DISPLAY_ORDER,
                                Context.UI.Minimap)));
            }
        } else if (tracked != null) {
            ResourceKey<Level> dimension = dimension(tracked.dimension());
            if (dimension != null) {
                // The title key switches between turn-in and target wording, while the fullscreen
                // label shows only the localized name.
                BlockPos position = BlockPos.containing(
                        tracked.presentationX(), tracked.presentationY(), tracked.presentationZ());
                String trackedName = QuestMarkerText.localizedString(tracked.name());
                String title = SafeTranslation.component(
                        tracked.turnIn() ? "map.megacore.quest_turn_in" : "map.megacore.quest_target",
                        trackedName).getString();
                // Only the fullscreen copy depends on this test; the minimap copy below is always
                // added and keeps display order 1000, not the 1050 used for block and entity
                // targets.
                if (!trackedAtLocation) {
                    overlays.add(desiredMarker(
                            Context.UI.Fullscreen,
                            "quest-target",
                            tracked.dimension(),
                            tracked.questId(),
                            targetMarker(
                                    position,
                                    dimension,
                                    QuestTargetMarkerRenderer.Style.ORDINARY,
                                    title,
                                    trackedName,
                                    FULLSCREEN_QUEST_SIZE,
                                    MINIMAP_QUEST_DISPLAY_ORDER,
                                    Context.UI.Fullscreen)));
                }
                overlays.add(desiredMarker(
                        Context.UI.Minimap,
                        "quest-target",
                        tracked.dimension(),
                        tracked.questId(),
                        minimapQuestMarker(position, dimension, title)));
            }
        }

        // NPC entries are keyed by their logical identity and arranged to avoid minimap overlap.
        Map<String, NpcQuestMarkerPayload.Entry> minimapNpcEntries = new LinkedHashMap<>();
        // A repeated logical id overwrites the earlier entry but keeps the first insertion
        // position, so each logical NPC yields at most one marker pair.
        for (NpcQuestMarkerIdentity.Identified identified : NpcQuestMarkerIdentity.identify(visibleNpcEntries)) {
            minimapNpcEntries.put(identified.logicalId(), identified.entry());
        }
        List<MinimapMarkerLayout.Npc> layoutNpcs = minimapNpcEntries.entrySet().stream()
                .map(minimapEntry -> new MinimapMarkerLayout.Npc(
                        minimapEntry.getKey(),
                        new MinimapMarkerLayout.WorldAnchor(
                                minimapEntry.getValue().dimension(),
                                minimapEntry.getValue().x(),
                                minimapEntry.getValue().z()),
                        MINIMAP_NPC_SIZE))
                .toList();
        // Each placement is matched back to its entry through the stable id, which is the map key
        // set above; the placement supplies both the icon size and the display order.
        for (MinimapMarkerLayout.Placement placement : minimapMarkerLayout.arrange(layoutNpcs)) {
            NpcQuestMarkerPayload.Entry entry = minimapNpcEntries.get(placement.npc().stableId());
            ResourceKey<Level> dimension = dimension(entry.dimension());
            if (dimension == null) {
                continue;
            }
            String name = SafeTranslation.string(entry.nameKey());
            MarkerOverlay npcMarker = minimapNpcMarker(
                    entry,
                    dimension,
                    name,
                    placement.npc().iconSize(),
                    placement.displayOrder());
            // Visibility is tested one block below the entity's top Y; when the test fails, both
            // the minimap and the fullscreen marker are skipped.
            if (JourneyMapDungeonLayer.visiblePortal(entry.x(), entry.entityTopY() - 1.0, entry.z())) {
                overlays.add(desiredMarker(
                        Context.UI.Minimap,
                        "npc",
                        entry.dimension(),
                        placement.npc().stableId(),
                        npcMarker));
                // Service NPCs use the merchant marker on the fullscreen map.
                MarkerOverlay fullscreenNpc = entry.marker().isServiceMarker()
                        ? fullscreenMerchantMarker(entry, dimension, name, placement.displayOrder())
                        : minimapNpcMarker(
                                entry, dimension, name, FULLSCREEN_QUEST_SIZE, placement.displayOrder());
                // Needed because minimapNpcMarker activates only the minimap; for merchant markers
                // it repeats what fullscreenMerchantMarker already set.
                fullscreenNpc.setActiveUIs(new Context.UI[] { Context.UI.Fullscreen });
                overlays.add(desiredMarker(
                        Context.UI.Fullscreen,
                        "npc",
                        entry.dimension(),
                        placement.npc().stableId(),
                        fullscreenNpc));
            }
        }

        for (PartySnapshotPayload.Member member : ClientPartyState.members()) {
            // The local source is drawn only by the surface-appropriate player decoration.
            if (!member.playerId().equals(minecraft.player.getUUID())) {
                // Evaluated before the dimension is parsed; when it is false, the member still
                // appears on the fullscreen map and only the minimap copy is skipped.
                boolean showOnMinimap = JourneyMapDeclutterPolicy.showMinimapPartyMember(
                        currentDimension,
                        minecraft.player.getX(),
                        minecraft.player.getZ(),
                        member.dimension(),
                        member.x(),
                        member.z(),
                        member.simulated());
                ResourceKey<Level> dimension = dimension(member.dimension());
                if (dimension == null) {
                    continue;
                }
                // Dead members turn grey; desiredMarker later reads this icon color back for the
                // party text properties.
                int color = member.alive() ? PARTY_COLOR : DEAD_PARTY_COLOR;
                for (Context.UI surface : List.of(Context.UI.Minimap, Context.UI.Fullscreen)) {
                    if (surface == Context.UI.Minimap && !showOnMinimap) {
                        continue;
                    }
                    // A NaN or infinite Y is replaced by 0 before flooring, while X and Z are
                    // passed as given. The logical id is the member's UUID string, which
                    // desiredMarker parses back.
                    overlays.add(desiredMarker(
                            surface,
                            "party",
                            member.dimension(),
                            member.playerId().toString(),
                            imageMarker(
                                    BlockPos.containing(
                                            member.x(),
                                            Double.isFinite(member.y()) ? member.y() : 0.0,
                                            member.z()),
                                    dimension,
                                    PARTY_ICON,
                                    color,
                                    SafeTranslation.string("map.megacore.party.member", member.name()),
                                    "",
                                    15,
                                    MINIMAP_PARTY_DISPLAY_ORDER,
                                    surface)));
                }
            }
        }

        // Each location's fullscreen and minimap copies pass separate filters below, so a location
        // can appear on one surface only.
        for (FastTravelSyncPayload.Entry location : locations) {
            ResourceKey<Level> dimension = dimension(location.dimension());
            if (dimension == null) {
                continue;
            }
            BlockPos position = new BlockPos(location.x(), location.y(), location.z());
            int accentColor = fastTravelColor(location.kind());
            String localizedName = ClientFastTravelState.localizedName(location);
            String title = SafeTranslation.string("map.megacore.fast_travel", localizedName);
            // Uses the same anchor test as hasLocationAt, so the location that hides the
            // fullscreen quest target is the one highlighted here in its place.
            boolean trackedLocation = tracked != null && JourneyMapDeclutterPolicy.sameAnchor(
                    location.dimension(), location.x(), location.z(), tracked.dimension(), tracked.x(), tracked.z());
            MarkerOverlay fullscreenMarker = marker(
                    position,
                    dimension,
                    fastTravelImage(location.kind()),
                    trackedLocation ? 0xFFF0B0 : 0xFFFFFF,
                    trackedLocation
                            ? SafeTranslation.string("map.megacore.tracked_location", localizedName)
                            : title,
                    localizedName,
                    JourneyMapLocationIconSizePolicy.size(JourneyMapLocationIconSizePolicy.Surface.FULLSCREEN),
                    FAST_TRAVEL_DISPLAY_ORDER,
                    Context.UI.Fullscreen);
            // These setters run after marker() has applied its defaults and replace them (the
            // group name, blur off, labelStyle), so they must stay after construction.
            fullscreenMarker.setOverlayGroupName(SafeTranslation.string("map.megacore.group.locations"));
            // Location sprites are scaled smoothly.
            fullscreenMarker.getIcon().setBlur(true);
            fullscreenMarker.setTextProperties(screenSpaceLabelStyle(trackedLocation
                    ? TURN_IN_COLOR
                    : accentColor));
            // Locked locations get no listener, so clicking them offers no travel entry.
            if (location.unlocked()) {
                fullscreenMarker.setOverlayListener(new FastTravelListener(location.id()));
            }
            // The fullscreen test also takes Y, while the minimap test below reuses the portal
            // visibility check on the same coordinates.
            if (JourneyMapDungeonLayer.visibleFullscreenLocation(
                    location.dimension(), location.x(), location.y(), location.z())) {
                overlays.add(desiredMarker(
                        Context.UI.Fullscreen,
                        "location",
                        location.dimension(),
                        location.id(),
                        fullscreenMarker));
            }

            if (JourneyMapDeclutterPolicy.showMinimapLocation(currentDimension, location.dimension())
                    && JourneyMapDungeonLayer.visiblePortal(location.x(), location.y(), location.z())) {
                MarkerOverlay minimapMarker = marker(
                        position,
                        dimension,
                        fastTravelImage(location.kind()),
                        0xFFFFFF,
                        title,
                        "",
                        JourneyMapLocationIconSizePolicy.size(JourneyMapLocationIconSizePolicy.Surface.MINIMAP),
                        MINIMAP_LOCATION_DISPLAY_ORDER,
                        Context.UI.Minimap);
                minimapMarker.setOverlayGroupName(SafeTranslation.string("map.megacore.group.locations"));
                minimapMarker.getIcon().setBlur(true);
                overlays.add(desiredMarker(
                        Context.UI.Minimap,
                        "location",
                        location.dimension(),
                        location.id(),
                        minimapMarker));
            }
        }
        return overlays;
    }

    /**
     * Builds outline and accent dash pairs from the player's block center toward the target's
     * presentation X/Z, one set per active surface, and returns an empty list when there is no
     * target or no surface. Both markers of a dash share one logical id and differ only in kind,
     * so their keys never collide.
     */
    private static List<JourneyMapMarkerRegistry.Desired> buildRoute(
            Minecraft minecraft,
            QuestSyncPayload.Marker target,
            BlockPos playerPosition,
            List<RouteSurface> activeRouteSurfaces) {
        if (target == null || activeRouteSurfaces.isEmpty()) {
            return List.of();
        }

        // The +0.5 moves the start to the block center; a player at block x=10 starts the line at
        // 10.5.
        double startX = playerPosition.getX() + 0.5D;
        double startZ = playerPosition.getZ() + 0.5D;
        double targetX = target.presentationX();
        double targetZ = target.presentationZ();
        ResourceKey<Level> dimension = minecraft.level.dimension();
        // Every dash uses the player's block Y, so the height difference to the target plays no
        // part in placement.
        int y = playerPosition.getY();
        // Computed once from start to target and shared by every dash on every surface.
        int rotation = JourneyMapRouteLayout.rotationDegrees(startX, startZ, targetX, targetZ);
        RoutePresentationAuthority.JourneyMapMetrics metrics =
                RoutePresentationAuthority.journeyMapMetrics();
        RoutePresentationAuthority.Palette palette = RoutePresentationAuthority.style().palette();
        List<JourneyMapMarkerRegistry.Desired> overlays = new ArrayList<>();
        String targetName = QuestMarkerText.localizedString(target.name());
        String title = targetName.isBlank()
                ? SafeTranslation.string("map.megacore.quest_route")
                : SafeTranslation.component("map.megacore.quest_route_named", targetName).getString();
        for (RouteSurface routeSurface : activeRouteSurfaces) {
            // The layout receives the surface viewport, and each dash's logical id is derived from
            // the quest id and the dash itself rather than from a list index.
            List<JourneyMapRouteLayout.Dash> route = JourneyMapRouteLayout.between(
                    startX, startZ, targetX, targetZ, routeSurface.viewport());
            for (JourneyMapRouteLayout.Dash routeDash : route) {
                String logicalDashId = JourneyMapRouteLayout.logicalDashId(target.questId(), routeDash);
                BlockPos position = BlockPos.containing(routeDash.x(), y, routeDash.z());
                // The outline is added before the accent, and each takes its own width, height and
                // display order from the metrics.
                MarkerOverlay outline = routeDashMarker(
                        position,
                        routeDash.x(),
                        routeDash.z(),
                        dimension,
                        palette.outlineRgb(),
                        title,
                        metrics.outlineWidthPixels(),
                        metrics.outlineHeightPixels(),
                        rotation,
                        metrics.outlineDisplayOrder(),
                        routeSurface.surface());
                outline.setOverlayGroupName(SafeTranslation.string("map.megacore.group.route"));
                overlays.add(desiredMarker(
                        routeSurface.surface(),
                        "route-outline",
                        dimension.location().toString(),
                        logicalDashId,
                        outline));
                MarkerOverlay core = routeDashMarker(
                        position,
                        routeDash.x(),
                        routeDash.z(),
                        dimension,
                        palette.accentRgb(),
                        title,
                        metrics.accentWidthPixels(),
                        metrics.accentHeightPixels(),
                        rotation,
                        metrics.accentDisplayOrder(),
                        routeSurface.surface());
                core.setOverlayGroupName(SafeTranslation.string("map.megacore.group.route"));
                overlays.add(desiredMarker(
                        routeSurface.surface(),
                        "route-accent",
                        dimension.location().toString(),
                        logicalDashId,
                        core));
            }
        }
        return overlays;
    }

    /**
     * Collects a viewport for each surface whose UI state can host a projected route, then asks
     * routeLifecycle for a plan. The minimap flag is always false and only the fullscreen surface
     * is queried, so the minimap never gets a viewport here.
     */
    private static JourneyMapRouteLifecycle.Plan routePlan(
            ResourceKey<Level> currentDimension, QuestSyncPayload.Marker target) {
        Map<Context.UI, JourneyMapRouteLayout.Viewport> viewports = new EnumMap<>(Context.UI.class);
        UIState fullscreenState = null;
        for (Context.UI surface : API_ROUTE_SURFACES) {
            UIState state = api.getUIState(surface);
            // Fullscreen activity is recorded even when the surface is not usable for projection.
            fullscreenState = state;
            if (!usableRouteState(surface, state, /*minimapEnabled*/ false, currentDimension)) {
                continue;
            }
            Rectangle2D.Double bounds = state.displayBounds;
            // The center gets the same +0.5 block-center shift as the route start; the display
            // bounds and blockSize complete the viewport.
            JourneyMapRouteLayout.Viewport viewport = new JourneyMapRouteLayout.Viewport(
                    state.mapCenter.getX() + 0.5D,
                    state.mapCenter.getZ() + 0.5D,
                    bounds.getMinX(),
                    bounds.getMinY(),
                    bounds.getMaxX(),
                    bounds.getMaxY(),
                    state.blockSize,
                    JourneyMapRouteLayout.ClipShape.RECTANGLE);
            // A viewport that fails its own usability check is dropped, so the lifecycle sees that
            // surface as having no viewport.
            if (viewport.isUsable()) {
                viewports.put(surface, viewport);
            }
        }
        // A null target becomes a null identity, which the lifecycle receives together with the
        // fullscreen active flag.
        JourneyMapRouteLifecycle.TargetIdentity identity = target == null
                ? null
                : new JourneyMapRouteLifecycle.TargetIdentity(target.questId(), target.dimension());
        return routeLifecycle.resolve(
                currentDimension,
                identity,
                false,
                fullscreenState != null && fullscreenState.active,
                viewports);
    }

    private static boolean usableRouteState(
            Context.UI surface,
            UIState state,
            boolean minimapEnabled,
            ResourceKey<Level> currentDimension) {
        // Every condition must hold: a matching dimension, a non-null center and bounds, and a
        // finite block size above 0, which rules out NaN, infinity and 0 as scales.
        return state != null
                && JourneyMapRouteSurfacePolicy.shouldProject(surface, state.active, minimapEnabled)
                && currentDimension.equals(state.dimension)
                && state.mapCenter != null
                && state.displayBounds != null
                && Double.isFinite(state.blockSize)
                && state.blockSize > 0.0D;
    }

    /**
     * Cheap check that mirrors reconcileRoutePlan without changing anything, so tick can skip the
     * route pass entirely. A CLEAR is due only while route markers or a signature remain, a
     * RECONCILE is due when the stored signature is absent or different, and any other action
     * never makes work due.
     */
    private static boolean routeWorkDue(
            String currentDimension,
            QuestSyncPayload.Marker target,
            BlockPos playerPosition,
            JourneyMapRouteLifecycle.Plan plan) {
        for (Context.UI surface : API_ROUTE_SURFACES) {
            JourneyMapRouteLifecycle.SurfaceDecision decision = plan.decision(surface);
            switch (decision.action()) {
                case CLEAR -> {
                    if (routeMarkerRegistry.size(surface) > 0 || routeSignatures.containsKey(surface)) {
                        return true;
                    }
                }
                case RECONCILE -> {
                    int signature = routeSignature(
                            currentDimension, target, playerPosition, surface, decision.viewport());
                    if (!Objects.equals(routeSignatures.get(surface), signature)) {
                        return true;
                    }
                }
                default -> { }
            }
        }
        return false;
    }

    private static void reconcileRoutePlan(
            Minecraft minecraft,
            String currentDimension,
            QuestSyncPayload.Marker target,
            BlockPos playerPosition,
            JourneyMapRouteLifecycle.Plan plan) {
        // Each surface runs in its own try, so an exception is logged and the loop continues; the
        // signature is stored only after success, so a failed surface is tried again on the next
        // tick.
        for (Context.UI surface : API_ROUTE_SURFACES) {
            JourneyMapRouteLifecycle.SurfaceDecision decision = plan.decision(surface);
            try {
                switch (decision.action()) {
                    case CLEAR -> {
                        // Only a surface that still holds route markers needs clearing.
                        if (routeMarkerRegistry.size(surface) > 0) {
                            routeMarkerRegistry.reconcileSurface(api, surface, List.of());
                        }
                        // The signature is dropped even when no markers were held, so a later
                        // RECONCILE always rebuilds.
                        routeSignatures.remove(surface);
                    }
                    case RECONCILE -> {
                        int signature = routeSignature(
                                currentDimension, target, playerPosition, surface, decision.viewport());
                        // The same test that routeWorkDue made; it is repeated because another
                        // surface may be the one that made work due.
                        if (Objects.equals(routeSignatures.get(surface), signature)) {
                            break;
                        }
                        routeMarkerRegistry.reconcileSurface(
                                api,
                                surface,
                                buildRoute(
                                        minecraft,
                                        target,
                                        playerPosition,
                                        List.of(new RouteSurface(surface, decision.viewport()))));
                        // The signature is recorded and a draw refresh requested only after a
                        // rebuild, never after a clear.
                        routeSignatures.put(surface, signature);
                        requestJourneyMapDrawRefresh(surface);
                    }
                    default -> { }
                }
            } catch (Exception exception) {
                MegaCore.LOGGER.error(
                        "Could not reconcile MegaCore JourneyMap route surface {}",
                        surface,
                        exception);
            }
        }
    }

    /**
     * Hashes the inputs that shape the route: dimension, player block X and Z, target, surface and
     * viewport. Player Y is left out, so climbing alone does not rebuild, and a language change is
     * handled by clearing routeSignatures rather than by hashing the language.
     */
    private static int routeSignature(
            String currentDimension,
            QuestSyncPayload.Marker target,
            BlockPos playerPosition,
            Context.UI surface,
            JourneyMapRouteLayout.Viewport viewport) {
        return Objects.hash(currentDimension, playerPosition.getX(), playerPosition.getZ(),
                target, surface, viewport);
    }

    /**
     * Only the fullscreen surface has a refresh call. LinkageError is caught together with
     * RuntimeException, so an unavailable or incompatible JourneyMap class is logged once rather
     * than thrown out of the route pass.
     */
    private static void requestJourneyMapDrawRefresh(Context.UI surface) {
        try {
            if (surface == Context.UI.Fullscreen) {
                Fullscreen.state().requireRefresh();
            }
        } catch (LinkageError | RuntimeException exception) {
            if (!routeUiRefreshFailureLogged) {
                routeUiRefreshFailureLogged = true;
                MegaCore.LOGGER.warn(
                        "Could not request JourneyMap route draw-list refresh for {}", surface, exception);
            }
        }
    }

    /**
     * Builds an NPC marker from the entry's presentation icon: the atlas region and tint come from
     * NpcQuestMarkerPresentation, the width is derived from the requested height, and the marker
     * sits at the entity's top Y. It is active on the minimap only, but buildMarkers and
     * fullscreenMerchantMarker reuse it for the fullscreen map and then change the active UIs.
     */
    static MarkerOverlay minimapNpcMarker(
            NpcQuestMarkerPayload.Entry entry,
            ResourceKey<Level> dimension,
            String name,
            int iconSize,
            int displayOrder) {
        NpcQuestMarker state = entry.marker();
        NpcQuestMarkerPresentation.Icon icon = NpcQuestMarkerPresentation.resolve(state);
        String title = NpcMapMarkerRenderer.mapTitle(state, name);
        BlockPos position = BlockPos.containing(
                entry.x(), entry.entityTopY(), entry.z());
        MarkerOverlay marker = marker(
                position,
                dimension,
                new MapImage(
                        icon.texture(),
                        icon.sourceX(),
                        icon.sourceY(),
                        icon.sourceWidth(),
                        icon.sourceHeight(),
                        icon.journeyMapColor(),
                        1F),
                icon.journeyMapColor(),
                title,
                "",
                icon.widthForHeight(iconSize),
                iconSize,
                0,
                displayOrder,
                Context.UI.Minimap);
        // Blur follows the icon's presentation setting.
        marker.getIcon().setBlur(icon.journeyMapBlur());
        return marker;
    }

    static MarkerOverlay fullscreenMerchantMarker(
            NpcQuestMarkerPayload.Entry entry,
            ResourceKey<Level> dimension,
            String name,
            int displayOrder) {
        NpcQuestMarker state = entry.marker();
        // buildMarkers calls this only after checking isServiceMarker, so the exception is reached
        // only by a caller that skipped that check.
        if (!state.isServiceMarker()) {
            throw new IllegalArgumentException("Expected merchant service");
        }
        MarkerOverlay marker = minimapNpcMarker(
                entry,
                dimension,
                name,
                FULLSCREEN_QUEST_SIZE,
                displayOrder);
        marker.setActiveUIs(new Context.UI[] { Context.UI.Fullscreen });
        marker.setOverlayGroupName(
                SafeTranslation.string("map.megacore.group.merchants"));
        return marker;
    }

    static MarkerOverlay minimapQuestMarker(BlockPos position, ResourceKey<Level> dimension, String title) {
        return targetMarker(
                position,
                dimension,
                QuestTargetMarkerRenderer.Style.ORDINARY,
                title,
                "",
                MINIMAP_QUEST_SIZE,
                MINIMAP_QUEST_DISPLAY_ORDER,
                Context.UI.Minimap);
    }

    /**
     * Converts a player's vanilla Y rotation into JourneyMap's opposite clockwise marker rotation.
     * Non-finite yaw values map to 0.
     */
    static int playerMarkerRotation(float yawDegrees) {
        // Yaw 90.0 rounds to -90 and floorMod gives 270; yaw -45.4 gives 45; yaw 359.6 rounds to
        // -360 and gives 0, so the result is always in 0..359.
        return Float.isFinite(yawDegrees) ? Math.floorMod(Math.round(-yawDegrees), 360) : 0;
    }

    /** Builds the minimap player marker. */
    static MarkerOverlay minimapPlayerMarker(
            BlockPos position,
            ResourceKey<Level> dimension,
            ResourceLocation image,
            int color,
            int rotation,
            int displayOrder) {
        return playerMarker(
                position,
                dimension,
                image,
                color,
                rotation,
                MINIMAP_PLAYER_SIZE,
                displayOrder,
                Context.UI.Minimap);
    }

    /** Builds one layer of the fullscreen player marker. */
    static MarkerOverlay fullscreenPlayerMarker(
            BlockPos position,
            ResourceKey<Level> dimension,
            ResourceLocation image,
            int color,
            int rotation,
            int displayOrder) {
        return playerMarker(
                position,
                dimension,
                image,
                color,
                rotation,
                FULLSCREEN_PLAYER_SIZE,
                displayOrder,
                Context.UI.Fullscreen);
    }

    /**
     * The texture is declared as a full 160x160 image and drawn square at the given size with an
     * empty title and label.
     */
    private static MarkerOverlay playerMarker(
            BlockPos position,
            ResourceKey<Level> dimension,
            ResourceLocation image,
            int color,
            int rotation,
            int size,
            int displayOrder,
            Context.UI activeUi) {
        return marker(
                position,
                dimension,
                new MapImage(image, PLAYER_TEXTURE_SIZE, PLAYER_TEXTURE_SIZE),
                color,
                "",
                "",
                size,
                size,
                rotation,
                displayOrder,
                activeUi);
    }

    private static MarkerOverlay spriteMarker(
            BlockPos position,
            ResourceKey<Level> dimension,
            int spriteColumn,
            int spriteRow,
            int color,
            String title,
            String label,
            int size,
            int displayOrder,
            Context.UI... activeUis) {
        return marker(
                position,
                dimension,
                new MapImage(
                        ACTION_MARKER_ATLAS,
                        spriteColumn * SPRITE_SIZE,
                        spriteRow * SPRITE_SIZE,
                        SPRITE_SIZE,
                        SPRITE_SIZE,
                        color,
                        1F),
                color,
                title,
                label,
                size,
                displayOrder,
                activeUis);
    }

    /**
     * A malformed texture string falls back to the party diamond instead of failing the rebuild.
     */
    private static ResourceLocation validIcon(String iconTexture) {
        ResourceLocation icon = ResourceLocation.tryParse(iconTexture);
        return icon == null ? PARTY_ICON : icon;
    }

    /**
     * Uses the renderer's 256x448 texture, untinted white, with the width derived from the height
     * through QuestTargetMarkerRenderer.scaledWidth.
     */
    private static MarkerOverlay targetMarker(
            BlockPos position,
            ResourceKey<Level> dimension,
            QuestTargetMarkerRenderer.Style style,
            String title,
            String label,
            int height,
            int displayOrder,
            Context.UI... activeUis) {
        return marker(
                position,
                dimension,
                new MapImage(
                        QuestTargetMarkerRenderer.texture(style),
                        256,
                        448),
                0xFFFFFF,
                title,
                label,
                QuestTargetMarkerRenderer.scaledWidth(height),
                height,
                0,
                displayOrder,
                activeUis);
    }

    /**
     * Treats the image as a 16x16 source and draws it square at size, tinted with color.
     */
    private static MarkerOverlay imageMarker(
            BlockPos position,
            ResourceKey<Level> dimension,
            ResourceLocation image,
            int color,
            String title,
            String label,
            int size,
            int displayOrder,
            Context.UI... activeUis) {
        return marker(
                position,
                dimension,
                new MapImage(image, 16, 16),
                color,
                title,
                label,
                size,
                displayOrder,
                activeUis);
    }

    /**
     * Square shortcut: width and height both equal size and rotation is 0.
     */
    private static MarkerOverlay marker(
            BlockPos position,
            ResourceKey<Level> dimension,
            MapImage icon,
            int color,
            String title,
            String label,
            int size,
            int displayOrder,
            Context.UI... activeUis) {
        return marker(
                position,
                dimension,
                icon,
                color,
                title,
                label,
                size,
                size,
                0,
                displayOrder,
                activeUis);
    }

    /**
     * Unlike the square helpers, it takes a separate width and height and the shared route
     * rotation; the label stays empty and only the title carries the route text.
     */
    private static MarkerOverlay routeDashMarker(
            BlockPos position,
            double exactWorldX,
            double exactWorldZ,
            ResourceKey<Level> dimension,
            int color,
            String title,
            int width,
            int height,
            int rotation,
            int displayOrder,
            Context.UI... activeUis) {
        MarkerOverlay marker = marker(
                position,
                dimension,
                new MapImage(ROUTE_DASH_ICON, 16, 16),
                color,
                title,
                "",
                width,
                height,
                rotation,
                displayOrder,
                activeUis);
        // Preserve the public block grouping while anchoring the visible label to the continuous
        // world coordinate of this rendered dash.
        marker.setTextProperties(routeDashStyle(exactWorldX, exactWorldZ, color));
        return marker;
    }

    /**
     * Every overlay passes through here. The icon is tinted, made fully opaque, sized, rotated and
     * center-anchored with blur off, and the overlay gets the megacore mod id, the MegaCore group,
     * a label style in the same color and the given active UIs. Callers that want a different
     * group, blur or text style must set it after this returns, since these defaults are always
     * applied.
     */
    private static MarkerOverlay marker(
            BlockPos position,
            ResourceKey<Level> dimension,
            MapImage icon,
            int color,
            String title,
            String label,
            int width,
            int height,
            int rotation,
            int displayOrder,
            Context.UI... activeUis) {
        icon.setColor(color)
                .setOpacity(1F)
                .setDisplayWidth(width)
                .setDisplayHeight(height)
                .setRotation(rotation)
                .centerAnchors()
                .setBlur(false);
        MarkerOverlay overlay = new MarkerOverlay("megacore", position, icon);
        overlay.setDimension(dimension)
                .setOverlayGroupName("MegaCore")
                .setTitle(title)
                .setLabel(label)
                .setTextProperties(labelStyle(color))
                .setDisplayOrder(displayOrder)
                .setActiveUIs(activeUis);
        return overlay;
    }

    /** Default label style: colored text on a dark translucent background, shown on the fullscreen map. */
    private static TextProperties labelStyle(int color) {
        // The text takes the icon's tint, so the label and icon colors move together.
        return new TextProperties()
                .setColor(color)
                .setOpacity(1F)
                .setBackgroundColor(0x17130E)
                .setBackgroundOpacity(0.78F)
                .setFontShadow(true)
                .setScale(0.85F)
                .setActiveUIs(new Context.UI[] { Context.UI.Fullscreen });
    }

    /** Label style anchored to the dash's exact world coordinate. */
    private static TextProperties routeDashStyle(double worldX, double worldZ, int color) {
        // Same visual settings as labelStyle, but built on JourneyMapRouteScreenPosition so the
        // text is placed at the given world X/Z.
        return new JourneyMapRouteScreenPosition(worldX, worldZ)
                .setColor(color)
                .setOpacity(1F)
                .setBackgroundColor(0x17130E)
                .setBackgroundOpacity(0.78F)
                .setFontShadow(true)
                .setScale(0.85F)
                .setActiveUIs(new Context.UI[] { Context.UI.Fullscreen });
    }

    /** Label style drawn at a fixed screen-space offset from the location marker. */
    private static TextProperties screenSpaceLabelStyle(int color) {
        return new JourneyMapScreenSpaceTextProperties(FULLSCREEN_LOCATION_LABEL_OFFSET_PIXELS)
                .setColor(color)
                .setOpacity(1F)
                .setBackgroundColor(0x17130E)
                .setBackgroundOpacity(0.78F)
                .setFontShadow(true)
                .setScale(0.85F)
                .setActiveUIs(new Context.UI[] { Context.UI.Fullscreen });
    }

    /**
     * Chains the optional lookups: no tracked quest, no visible marker, a status other than the
     * exact string ACTIVE, or another dimension each yield null.
     */
    private static QuestSyncPayload.Marker trackedMarker(String currentDimension) {
        return ClientQuestState.trackedQuest()
                .flatMap(quest -> ClientQuestState.visibleMarkerForQuest(quest.id()))
                .filter(marker -> "ACTIVE".equals(marker.status()))
                .filter(marker -> currentDimension.equals(marker.dimension()))
                .orElse(null);
    }

    private static ResourceKey<Level> dimension(String serialized) {
        // A malformed id yields null, and every caller treats null as a reason to skip that entry.
        ResourceLocation id = ResourceLocation.tryParse(serialized);
        return id == null ? null : ResourceKey.create(Registries.DIMENSION, id);
    }

    private static int normalizedColor(int color, int fallback) {
        // Alpha bits are dropped before the zero test, so fully transparent black still counts as
        // zero.
        int rgb = color & 0xFFFFFF;
        return rgb == 0 ? fallback : rgb;
    }

    private static int fastTravelColor(AuthoredLocationKind kind) {
        // A switch expression over the enum with no default: adding an AuthoredLocationKind
        // constant stops compilation here and in fastTravelSpriteColumn until both get a case.
        return switch (kind) {
            case HOME -> 0xE8D89C;
            case TOWER -> 0xB9A16A;
            case RIFT -> 0xA779D5;
            case MINE -> 0xD5AB7B;
            case DUNGEON -> 0xC45B50;
            case DRAGON_LAIR -> 0xD8793D;
            case LANDMARK -> 0x6E9DB8;
        };
    }

    private static int fastTravelSpriteColumn(AuthoredLocationKind kind) {
        return switch (kind) {
            case HOME -> 0;
            case TOWER -> 1;
            case RIFT -> 2;
            case MINE -> 3;
            case DUNGEON -> 4;
            case DRAGON_LAIR -> 5;
            case LANDMARK -> 6;
        };
    }

    private static MapImage fastTravelImage(AuthoredLocationKind kind) {
        // DUNGEON is column 4, so its source region starts at x=256, y=0 and spans 64x64.
        return new MapImage(
                FAST_TRAVEL_MARKERS,
                fastTravelSpriteColumn(kind) * FAST_TRAVEL_SPRITE_SIZE,
                0,
                FAST_TRAVEL_SPRITE_SIZE,
                FAST_TRAVEL_SPRITE_SIZE,
                0xFFFFFF,
                1F);
    }

    private static boolean hasLocationAt(
            List<FastTravelSyncPayload.Entry> locations,
            String markerDimension,
            double markerX,
            double markerZ) {
        // Returns false for an empty list; it uses the same sameAnchor test as the per-location
        // highlight in buildMarkers.
        return locations.stream().anyMatch(location -> JourneyMapDeclutterPolicy.sameAnchor(
                location.dimension(), location.x(), location.z(), markerDimension, markerX, markerZ));
    }

    /**
     * Wraps a marker with its registry key. For the player, player-background and party kinds it
     * first replaces the text properties with a JourneyMapPlayerMarker and parses logicalId as a
     * UUID, so those kinds must use a UUID string or UUID.fromString throws. The flag is true on
     * the minimap and for every party marker; party markers pass their own icon tint, and players
     * always pass PLAYER_COLOR.
     */
    private static JourneyMapMarkerRegistry.Desired desiredMarker(
            Context.UI surface,
            String kind,
            String dimension,
            String logicalId,
            MarkerOverlay marker) {
        if (kind.equals("player") || kind.equals("player-background") || kind.equals("party")) {
            marker.setTextProperties(new JourneyMapPlayerMarker(
                    UUID.fromString(logicalId),
                    surface == Context.UI.Minimap || kind.equals("party"),
                    kind.equals("party") ? marker.getIcon().getColor() : PLAYER_COLOR));
        }
        return new JourneyMapMarkerRegistry.Desired(
                new JourneyMapMarkerRegistry.Key(surface, kind, dimension, logicalId),
                marker);
    }

    private static ResourceLocation journeyMapIcon(String path) {
        return ResourceLocation.fromNamespaceAndPath("journeymap", path);
    }

    private static void openFastTravelPopup(BlockPos blockPosition, String locationId) {
        // The pattern match both checks and binds the screen; a click that arrives while any other
        // screen is open is logged and ignored.
        if (!(Minecraft.getInstance().screen instanceof Fullscreen fullscreen)) {
            MegaCore.LOGGER.warn("Fast-travel marker click occurred outside JourneyMap fullscreen");
            return;
        }

        // Wrap the fullscreen popup so the fast-travel entry can be added before it is shown.
        ModPopupMenu popupMenu = new ModPopupMenuImpl(fullscreen.popupMenu);
        addFastTravelAction(popupMenu, locationId);
        // Shows the wrapped menu, with the travel entry already added, at the clicked block
        // position.
        fullscreen.popupMenu.displayOptions(blockPosition, popupMenu);
    }

    private static void addFastTravelAction(ModPopupMenu popupMenu, String locationId) {
        // The label falls back to the map travel-action text when the screen key has no
        // translation; clicking sends a FastTravelRequestPayload that carries only the location id
        // to the server.
        popupMenu.addMenuItem(
                SafeTranslation.stringWithFallback(
                        "screen.megacore.fast_travel.popup",
                        SafeTranslation.string("map.megacore.travel_action")),
                button -> PacketDistributor.sendToServer(
                        new FastTravelRequestPayload(locationId)));
    }

    /**
     * Pairs a surface with the viewport its dashes are laid out in; reconcileRoutePlan always
     * passes a one-element list of these.
     */
    private record RouteSurface(
            Context.UI surface, JourneyMapRouteLayout.Viewport viewport) {
    }

    /**
     * Attached only to fullscreen location markers whose location is unlocked, and holds nothing
     * but the location id.
     */
    private record FastTravelListener(String locationId) implements IOverlayListener {
        @Override
        public boolean onMouseClick(
                UIState uiState, Point2D.Double mousePosition, BlockPos blockPosition, int button, boolean doubleClick) {
            if (button == 0 && !doubleClick) {
                // A single left click opens the fast-travel popup directly.
                openFastTravelPopup(blockPosition, locationId);
                return false;
            }
            // A left double click and a right click both return false; any other button returns
            // true.
            return button != 0 && button != 1;
        }

        @Override
        public void onOverlayMenuPopup(UIState uiState, Point2D.Double mousePosition, BlockPos blockPosition, ModPopupMenu popupMenu) {
            // Adds the same travel entry to the popup menu JourneyMap builds for this overlay, so
            // the popup path and the left-click path offer the same action.
            addFastTravelAction(popupMenu, locationId);
        }
    }
}
