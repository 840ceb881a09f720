/*
 * Adds three text slots to JourneyMap's minimap information bar: location, game clock and block
 * coordinates. Each slot produces a Component on demand, with the location trimmed to the
 * minimap's width. register hooks these into JourneyMap's slot registry at most once. Separately,
 * refreshLayout keeps the minimap margin in step with the GUI scale. occupiedBottom and
 * reservedBottom report how far down the minimap and its bar reach, so other HUD elements can sit
 * below them.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.mixin.JourneyMapDisplayVarsAccessor;
import com.elneren.megacore.text.SafeTranslation;

import java.util.Locale;

import journeymap.api.v2.common.event.ClientEventRegistry;
import journeymap.client.JourneymapClient;
import journeymap.client.properties.MiniMapProperties;
import journeymap.client.ui.UIManager;
import journeymap.client.ui.minimap.DisplayVars;
import journeymap.client.ui.minimap.MiniMap;
import journeymap.client.ui.theme.Theme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Extends JourneyMap's existing MiniMap information bar with MegaCore-authored content.
 * The API renders both the slot frames and these text components, so no second HUD is drawn.
 */
final class JourneyMapInformation {
    /**
     * Translation keys for the slot labels; each is registered with an English fallback.
     */
    static final String LOCATION = "hud.megacore.minimap.location";
    static final String CLOCK = "hud.megacore.minimap.clock";
    static final String COORDINATES = "hud.megacore.minimap.coordinates";
    static final String BLANK = "jm.theme.labelsource.blank";
    private static boolean registered;

    private JourneyMapInformation() {
    }

    static void register() {
        // The guard keeps a second call from subscribing the slot providers twice.
        if (registered) {
            return;
        }
        registered = true;
        ClientEventRegistry.INFO_SLOT_REGISTRY_EVENT.subscribe("megacore", event -> {
            event.register("megacore", SafeTranslation.componentWithFallback(LOCATION, "Location or biome"), 100L,
                JourneyMapInformation::location);
            event.register("megacore", SafeTranslation.componentWithFallback(CLOCK, "Game time"), 100L,
                JourneyMapInformation::clock);
            event.register("megacore", SafeTranslation.componentWithFallback(
                COORDINATES, "Coordinates X / Y / Z"), 100L, JourneyMapInformation::coordinates);
        });
    }

    private static Component location() {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) {
            return Component.empty();
        }
        String value = locationName(client);
        MiniMapProperties properties = JourneymapClient.getInstance().getActiveMiniMapProperties();
        DisplayVars vars = UIManager.INSTANCE.getMiniMap().getDisplayVars();
        // The live minimap width is preferred, with the configured size used before display
        // variables exist.
        int width = vars == null ? properties.getSize() : vars.minimapWidth;
        // Leave room for the bar's frame and account for its scaled font.
        int textWidth = Math.max(0, (int) ((width - 12) / properties.infoSlotFontScale.get()));
        value = HudSafeLayout.boundedSingleLine(value, 512);
        if (client.font.width(value) > textWidth) {
            // The text is cut to fit the width left after the ellipsis, then the ellipsis is
            // appended.
            value = client.font.plainSubstrByWidth(
                value, Math.max(0, textWidth - client.font.width("…"))) + "…";
        }
        return Component.literal(value);
    }

    /** Location name for the information bar, falling back to the biome. */
    static String locationName(Minecraft client) {
        if (client.level == null || client.player == null) {
            return "";
        }
        String pack = ClientCurrentLocationState.nameKey(
            client.level.dimension().location().toString());
        // When the current location has no name key, the minimap's biome name is shown instead.
        String value = pack.isEmpty() ? UIManager.INSTANCE.getMiniMap().getBiome() : SafeTranslation.string(pack);
        return HudSafeLayout.boundedSingleLine(value, 512);
    }

    private static Component clock() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? Component.empty() : Component.literal(gameTime(level.getDayTime()));
    }

    private static Component coordinates() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return Component.empty();
        }
        BlockPos position = player.blockPosition();
        return Component.literal(coordinates(position.getX(), position.getY(), position.getZ()));
    }

    static String coordinates(int x, int y, int z) {
        return "X " + x + "   Y " + y + "   Z " + z;
    }

    static String gameTime(long dayTime) {
        // Minecraft tick 0 is 06:00.
        long minute = (Math.floorMod(dayTime, 24_000L) * 60L / 1000L + 360L) % 1440L;
        return String.format(Locale.ROOT, "%02d:%02d", minute / 60L, minute % 60L);
    }

    /** Keeps the minimap margin at eight GUI-scaled pixels. */
    static void refreshLayout() {
        Minecraft client = Minecraft.getInstance();
        if (!Boolean.TRUE.equals(JourneymapClient.getInstance().isInitialized())) {
            return;
        }
        MiniMap minimap = UIManager.INSTANCE.getMiniMap();
        if (client.level == null || client.player == null || minimap == null) {
            return;
        }
        DisplayVars vars = minimap.getDisplayVars();
        if (vars == null) {
            return;
        }
        // The spec is reached through a mixin accessor and edited in place.
        Theme.Minimap.MinimapSpec spec = ((JourneyMapDisplayVarsAccessor) vars).megacore$minimapSpec();
        // The margin is an integer pixel count, so round the scaled value up.
        int margin = (int) Math.ceil(8.0 * client.getWindow().getGuiScale());
        if (spec.margin != margin) {
            spec.margin = margin;
            // The display variables are rebuilt only when the margin actually changes.
            minimap.updateDisplayVars(true);
        }
    }

    /**
     * The real bottom edge in rendered GUI pixels, including JourneyMap's moved information bar.
     */
    static int occupiedBottom(int guiHeight, double guiScale) {
        MiniMap minimap = UIManager.INSTANCE.getMiniMap();
        DisplayVars vars = minimap == null ? null : minimap.getDisplayVars();
        if (vars == null) {
            // -1 tells the caller that the minimap has no layout yet.
            return -1;
        }
        Minecraft client = Minecraft.getInstance();
        MinimapInformationLayout.Layout layout = JourneyMapInformationFooter.layout(vars, client);
        if (layout.panel().visible()) {
            // Four pixels below the panel, kept at least eight pixels above the screen bottom.
            return Math.min(guiHeight - 8, layout.panel().bottom() + 4);
        }
        return reservedBottom(
            guiHeight, guiScale, vars.textureY, vars.minimapHeight, 0);
    }

    /** Bottom reserved by the map tile, converted to GUI pixels, plus a ten-pixel gap. */
    static int reservedBottom(int guiHeight, double guiScale, int mapTop, int mapHeight, int below) {
        // Degenerate screen heights or scales fall back to the smallest offset, eight pixels.
        if (guiHeight <= 16 || !Double.isFinite(guiScale) || guiScale <= 0) {
            return 8;
        }
        // The tile's bottom edge is divided by the GUI scale, rounded up, and given a ten-pixel
        // gap, then kept between 8 and guiHeight - 8. For example, top 20, height 200 and scale 2
        // give 120.
        long tileBottom = (long) Math.ceil(((double) mapTop + mapHeight + below) / guiScale) + 10;
        return (int) Math.max(8L, Math.min(guiHeight - 8, tileBottom));
    }
}
