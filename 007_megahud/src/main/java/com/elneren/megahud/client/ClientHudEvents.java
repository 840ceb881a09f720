/*
 * Hooks the HUD into NeoForge. register adds the layer-registration listener to the mod bus and
 * sends game-bus events (rendering, input, tooltips, screens, ticks, logout and shutdown) to
 * static handlers on the other HUD classes. While layers are being registered, nine vanilla GUI
 * layers are swapped for an empty renderer and six custom layers are added above all others, so
 * those custom layers draw in place of the vanilla bars. On logout the static HUD state is cleared
 * so nothing from one session appears in the next. On shutdown the overhead target HUD is closed
 * and damage numbers are cleared.
 */
package com.elneren.megahud.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

public final class ClientHudEvents {
    private ClientHudEvents() {
    }

    /**
     * RegisterGuiLayersEvent is a mod-bus event, so its listener goes on the given bus, while the
     * other handlers are game events on NeoForge.EVENT_BUS. Calling this twice adds every listener
     * twice, so each handler would run twice for each event.
     */
    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(ClientHudEvents::onRegisterGuiLayers);

        NeoForge.EVENT_BUS.addListener(ClientHudEvents::onClientLogout);
        NeoForge.EVENT_BUS.addListener(ClientHudEvents::onGameShuttingDown);
        NeoForge.EVENT_BUS.addListener(TopHudLayout::onRenderGuiPre);
        // HIGHEST priority means TopHudLayout sees the boss-bar event before any listener with a
        // lower priority.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, TopHudLayout::onBossBar);
        NeoForge.EVENT_BUS.addListener(TargetHudState::onInteractionKeyMapping);
        NeoForge.EVENT_BUS.addListener(OverheadTargetHud::onRenderLevelStage);
        NeoForge.EVENT_BUS.addListener(DamageNumberHudLayer::onRenderLevelStage);
        NeoForge.EVENT_BUS.addListener(OverheadTargetHud::onRenderNameTag);
        // LOWEST priority runs these handlers after other listeners of the same events, so they
        // act on whatever those listeners left behind.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, PlayerEffectTooltipEvents::onTooltip);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, PlayerEffectTooltipEvents::onInventoryEffects);
        NeoForge.EVENT_BUS.addListener(PlayerEffectTooltipEvents::onScreenPost);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, WorldLoadingOverlay::onOpening);
        NeoForge.EVENT_BUS.addListener(WorldLoadingOverlay::onScreenPre);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, WorldLoadingOverlay::onScreenPost);
        NeoForge.EVENT_BUS.addListener(WorldLoadingOverlay::onClientTick);
        NeoForge.EVENT_BUS.addListener(PlayerStatusEffectHud::onMouseScrolled);
    }

    /**
     * replaceLayer keeps each vanilla layer's slot but points it at renderNothing, which hides
     * health, armor, food, air, vehicle health, XP, the jump meter and effects.
     */
    private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.replaceLayer(VanillaGuiLayers.JUMP_METER, ClientHudEvents::renderNothing);
        event.replaceLayer(VanillaGuiLayers.EXPERIENCE_BAR, ClientHudEvents::renderNothing);
        event.replaceLayer(VanillaGuiLayers.PLAYER_HEALTH, ClientHudEvents::renderNothing);
        event.replaceLayer(VanillaGuiLayers.ARMOR_LEVEL, ClientHudEvents::renderNothing);
        event.replaceLayer(VanillaGuiLayers.FOOD_LEVEL, ClientHudEvents::renderNothing);
        event.replaceLayer(VanillaGuiLayers.VEHICLE_HEALTH, ClientHudEvents::renderNothing);
        event.replaceLayer(VanillaGuiLayers.AIR_LEVEL, ClientHudEvents::renderNothing);
        event.replaceLayer(VanillaGuiLayers.EXPERIENCE_LEVEL, ClientHudEvents::renderNothing);
        event.replaceLayer(VanillaGuiLayers.EFFECTS, ClientHudEvents::renderNothing);
        // Each registerAboveAll places its layer above every layer already present, so these
        // custom layers draw on top of the vanilla HUD.
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("megahud", "damage_numbers"), DamageNumberHudLayer::render);
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("megahud", "boss_hud"), BossHudLayer::render);
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("megahud", "quest_entity_markers"), QuestEntityMarkerHudLayer::render);
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("megahud", "target_hud"), TargetHudLayer::render);
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("megahud", "player_party_hud"), PlayerPartyHudLayer::render);
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("megahud", "active_trophy_hud"), ActiveTrophyHudLayer::render);
    }

    /**
     * Matches the layer signature but draws nothing. It is the shared replacement for every hidden
     * vanilla layer.
     */
    private static void renderNothing(GuiGraphics graphics, DeltaTracker deltaTracker) {
    }

    /**
     * Resets the static per-session state, so targets, boss bars, damage numbers and effects from
     * the old server are gone when the player next joins.
     */
    private static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        BossHudState.clear();
        OverheadTargetHud.clear();
        DamageNumberHudLayer.clear();
        TargetHudState.clear();
        PlayerStatusEffectHud.clear();
    }

    /**
     * On shutdown OverheadTargetHud gets close instead of clear, and only damage numbers are also
     * cleared. BossHudState, TargetHudState and PlayerStatusEffectHud are left as they are.
     */
    private static void onGameShuttingDown(GameShuttingDownEvent event) {
        OverheadTargetHud.close();
        DamageNumberHudLayer.clear();
    }
}
