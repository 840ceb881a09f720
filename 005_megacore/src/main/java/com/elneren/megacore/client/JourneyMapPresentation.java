/*
 * Forces a fixed set of JourneyMap settings once and tells the quest HUD where it can start below
 * the minimap. apply waits until JourneyMap is initialized and its core, both minimap and full map
 * property objects exist. It then writes each setting through set, which only touches fields whose
 * value differs and reports whether it did. The configuration is saved and logged only when at
 * least one value changed, and apply then does nothing until reset is called. questHudPreferredTop
 * reads the first minimap's current state to pick a top offset for the HUD.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.MegaCore;

import java.util.Objects;

import journeymap.api.v2.client.event.InfoSlotDisplayEvent;
import journeymap.client.JourneymapClient;
import journeymap.client.properties.CoreProperties;
import journeymap.client.properties.FullMapProperties;
import journeymap.client.properties.InGameMapProperties;
import journeymap.client.properties.MiniMapProperties;
import journeymap.client.task.multi.RenderSpec;
import journeymap.client.ui.minimap.Orientation;
import journeymap.client.ui.minimap.Position;
import journeymap.client.ui.minimap.Shape;
import journeymap.common.properties.config.ConfigField;

import net.minecraft.client.Minecraft;

final class JourneyMapPresentation {
    private static final int MINIMAP_FRAME_ALLOWANCE = 10;
    /**
     * Set once apply gets past its checks, even if nothing changed, so settings the player edits
     * later are left alone until reset.
     */
    private static boolean applied;

    private JourneyMapPresentation() {
    }

    /**
     * Returning early without setting applied lets the caller simply call apply again later until
     * JourneyMap is ready.
     */
    static void apply() {
        if (applied) {
            return;
        }
        JourneymapClient client = JourneymapClient.getInstance();
        if (client == null || !Boolean.TRUE.equals(client.isInitialized())) {
            return;
        }
        CoreProperties core = client.getCoreProperties();
        MiniMapProperties preferred = client.getMiniMapProperties1();
        MiniMapProperties secondary = client.getMiniMapProperties2();
        FullMapProperties fullMap = client.getFullMapProperties();
        // Any missing property object aborts the pass before anything is written or saved.
        if (core == null || preferred == null || secondary == null || fullMap == null) {
            return;
        }
        // Each set call returns true only when it wrote a new value; OR-ing the results leaves one
        // flag saying whether a save is needed.
        boolean changed = false;
        changed |= set(core.themeName, "Victorian");
        changed |= set(core.announceMod, false);
        changed |= set(core.checkUpdates, false);
        changed |= set(core.mappingEnabled, true);
        changed |= set(core.mapOnlyPlayerChunk, false);
        changed |= set(core.renderDelay, 200);
        changed |= set(core.revealShape, RenderSpec.RevealShape.Square);
        changed |= set(core.renderDistanceSurfaceMax, 0);
        changed |= set(core.alwaysMapSurface, true);
        changed |= set(core.alwaysMapCaves, false);
        changed |= set(core.mapTopography, true);
        changed |= set(core.mapBiome, true);
        changed |= set(core.mapWaterBiomeColors, true);
        changed |= set(core.mapTransparency, true);
        changed |= set(core.mapAntialiasing, true);
        changed |= set(core.mapShadows, true);
        changed |= set(core.mapPlants, false);
        changed |= set(core.mapCrops, true);
        changed |= set(core.minimapPresetOverlay, false);
        changed |= set(core.minimapMapTypeOverlay, false);

        changed |= set(preferred.enabled, true);
        // This zoom also feeds the portal marker radius: a minimap size of 256 at zoom 1024 gives
        // 256 * 16 / 1024 = 4 chunks, plus 2.
        changed |= set(preferred.zoomLevel, 1024);
        changed |= set(preferred.shape, Shape.Square);
        changed |= set(preferred.sizePercent, 30);
        changed |= set(preferred.position, Position.TopRight);
        changed |= set(preferred.orientation, Orientation.North);
        changed |= set(preferred.showCompass, true);
        changed |= set(preferred.showReticle, false);
        changed |= set(preferred.frameAlpha, 100);
        changed |= set(preferred.terrainAlpha, 100);
        // All four info slots get the blank label source, so they show nothing; positions are set
        // for slots 1 to 3 only.
        changed |= set(preferred.info1Label, "jm.theme.labelsource.blank");
        changed |= set(preferred.info2Label, "jm.theme.labelsource.blank");
        changed |= set(preferred.info3Label, "jm.theme.labelsource.blank");
        changed |= set(preferred.info4Label, "jm.theme.labelsource.blank");
        changed |= set(preferred.info1LabelPosition, InfoSlotDisplayEvent.Position.Bottom);
        changed |= set(preferred.info2LabelPosition, InfoSlotDisplayEvent.Position.Bottom);
        changed |= set(preferred.info3LabelPosition, InfoSlotDisplayEvent.Position.Bottom);
        changed |= set(preferred.infoSlotAlpha, 0.80f);
        changed |= set(preferred.infoSlotFontScale, 1.50f);
        // Waypoint labels and the player icon are turned off for this map, as for every map passed
        // to setSurfaceMap here.
        changed |= setSurfaceMap(preferred, false, false);
        // Activation goes through isActive and setActive instead of set, so the comparison and the
        // change flag are handled by hand.
        if (!preferred.isActive()) {
            preferred.setActive(true);
            changed = true;
        }

        // The second minimap is disabled and deactivated, leaving the first minimap as the active
        // one.
        changed |= set(secondary.enabled, false);
        changed |= set(secondary.orientation, Orientation.North);
        changed |= setSurfaceMap(secondary, false, false);
        if (secondary.isActive()) {
            secondary.setActive(false);
            changed = true;
        }

        changed |= setSurfaceMap(fullMap, false, false);
        changed |= set(fullMap.pauseGame, false);
        changed |= set(fullMap.minimalMode, false);
        // Marked done whether or not anything changed; after reset, a later call rewrites only the
        // fields that no longer hold these values.
        applied = true;
        if (changed) {
            client.saveConfigProperties();
            MegaCore.LOGGER.info("Applied MegaCore JourneyMap presentation: surface-first maps, authored player layering");
        }
    }

    /**
     * Clears the once-only flag so the next apply call checks every setting again.
     */
    static void reset() {
        applied = false;
    }

    /**
     * Returns a fixed top of 8 when JourneyMap is absent or not initialized, or the first minimap
     * is disabled, inactive or not in the top-right corner; otherwise the result lies below the
     * minimap area.
     */
    static int questHudPreferredTop(int guiHeight, int spacing) {
        JourneymapClient client = JourneymapClient.getInstance();
        if (client == null || !Boolean.TRUE.equals(client.isInitialized())) {
            return 8;
        }
        MiniMapProperties minimap = client.getMiniMapProperties1();
        if (minimap == null || !Boolean.TRUE.equals(minimap.enabled.get()) || !minimap.isActive()
            || minimap.position.get() != Position.TopRight) {
            return 8;
        }
        // The estimate's frame allowance is 10 plus ceil(60 / scale) GUI pixels: at scale 2 that
        // is 10 + 30 = 40, at scale 3 it is 10 + 20 = 30.
        double scale = Minecraft.getInstance().getWindow().getGuiScale();
        int occupiedBottom = JourneyMapInformation.occupiedBottom(guiHeight, scale);
        if (occupiedBottom < 0) {
            // No measured overlay bottom; estimate it from the minimap size plus its frame.
            occupiedBottom = HudSafeLayout.topRightOverlayBottom(
                guiHeight,
                minimap.getSize(),
                scale,
                MINIMAP_FRAME_ALLOWANCE + (int) Math.ceil(60.0 / scale));
        }
        // Negative spacing counts as zero, and the result is capped at guiHeight - 8: with
        // guiHeight 240, occupiedBottom 120 and spacing 4 it is 124, while an occupiedBottom of
        // 236 gives 232.
        return Math.min(guiHeight - 8, occupiedBottom + Math.max(0, spacing));
    }

    /**
     * Applies the same entity and label settings to a minimap or full map: waypoints stay on,
     * while grid, caves, every entity kind and all their name labels are hidden; labels drives
     * waypoint labels and showSelf the player icon, and both callers here pass false.
     */
    private static boolean setSurfaceMap(InGameMapProperties properties, boolean labels, boolean showSelf) {
        boolean changed = false;
        changed |= set(properties.showOffScreenPlayers, false);
        changed |= set(properties.showWaypoints, true);
        changed |= set(properties.showSelf, showSelf);
        changed |= set(properties.showGrid, false);
        changed |= set(properties.showCaves, false);
        changed |= set(properties.showPlayers, false);
        changed |= set(properties.showMobs, false);
        changed |= set(properties.showAnimals, false);
        changed |= set(properties.showAmbientCreatures, false);
        changed |= set(properties.showVillagers, false);
        changed |= set(properties.showPets, false);
        changed |= set(properties.showPlayerNames, false);
        changed |= set(properties.showTeamNames, false);
        changed |= set(properties.showEntityNames, false);
        changed |= set(properties.showHostileNames, false);
        changed |= set(properties.showPassiveNames, false);
        changed |= set(properties.showAmbientNames, false);
        changed |= set(properties.showPetNames, false);
        changed |= set(properties.showNpcNames, false);
        changed |= set(properties.showVillagerNames, false);
        changed |= set(properties.showNoIconNames, false);
        changed |= set(properties.showWaypointLabels, labels);
        return changed;
    }

    /**
     * Objects.equals tolerates null on either side, so a field holding null is written whenever
     * the new value is non-null, and writing is skipped when the values already match.
     */
    private static <T> boolean set(ConfigField<T> field, T value) {
        if (Objects.equals(field.get(), value)) {
            return false;
        }
        field.set(value);
        return true;
    }
}
