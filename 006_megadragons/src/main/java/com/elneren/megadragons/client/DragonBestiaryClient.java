/*
 * Client-side store and setup for the dragon bestiary. register adds screens, the incubator
 * renderer, mount hints, a quest journal tab and a logout listener. A snapshot payload passed to
 * apply sets two static fields, which the bestiary screen reads through package-private getters.
 * Logging out resets both fields to zero, so a later session starts empty until a new snapshot
 * arrives.
 */
package com.elneren.megadragons.client;

import com.elneren.megacore.client.QuestJournalExtensionRegistry;
import com.elneren.megadragons.content.MegaDragonContent;
import com.elneren.megadragons.network.DragonBestiarySnapshotPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class DragonBestiaryClient {
    /**
     * Holds only bits 0 to 5, because apply masks the payload value.
     */
    private static int encounteredMask;
    /**
     * Always within 0 to 6 after apply.
     */
    private static int defeatedCount;

    private DragonBestiaryClient() {
    }

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(DragonBestiaryClient::registerMenuScreens);
        modEventBus.addListener(DragonBestiaryClient::registerRenderers);
        DragonMountControlHints.register();
        QuestJournalExtensionRegistry.register(
                ResourceLocation.fromNamespaceAndPath("megadragons", "bestiary"),
                Component.translatable("screen.megadragons.bestiary.tab"),
                DragonBestiaryClient::available,
                DragonBestiaryScreen::new);
        // Logout is a game event, so this listener goes on the NeoForge game bus rather than the
        // mod bus passed in.
        NeoForge.EVENT_BUS.addListener(DragonBestiaryClient::onLogout);
    }

    private static void registerMenuScreens(RegisterMenuScreensEvent event) {
        event.register(MegaDragonContent.DRAGON_INCUBATOR_MENU.get(), (menu, inventory, title) ->
                new DragonIncubatorScreen(menu, inventory, title));
        event.register(MegaDragonContent.DRAGON_ROOST_MENU.get(), (menu, inventory, title) ->
                new DragonRoostScreen(menu, inventory, title));
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(MegaDragonContent.DRAGON_INCUBATOR_BLOCK_ENTITY.get(),
                DragonIncubatorRenderer::new);
    }

    public static void apply(DragonBestiarySnapshotPayload payload) {
        // The mask drops everything above bit 5; for example, a payload value of 0x7f is stored as
        // 0x3f.
        encounteredMask = payload.encounteredMask() & 0x3f;
        // Out-of-range counts are pinned to the ends: -2 becomes 0 and 9 becomes 6.
        defeatedCount = Math.clamp(payload.defeatedCount(), 0, 6);
    }

    public static void open() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player the client is not in a world, so nothing opens.
        if (minecraft.player == null) {
            return;
        }
        // Prevents a second bestiary from opening on top of one already shown.
        if (minecraft.screen instanceof DragonBestiaryScreen) {
            return;
        }
        // The current screen, which may be null, is passed to the new screen's constructor.
        minecraft.setScreen(new DragonBestiaryScreen(minecraft.screen));
    }

    /**
     * The journal tab uses this as its availability check; it returns true in every case.
     */
    public static boolean available() {
        return true;
    }

    static int encounteredMask() {
        return encounteredMask;
    }

    static int defeatedCount() {
        return defeatedCount;
    }

    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        encounteredMask = 0;
        defeatedCount = 0;
    }
}
