/*
 * Client entry points for NPCs. On the mod bus it registers the survivor NPC renderer and a skin
 * reload listener; at runtime it opens a dialogue screen from a server payload or closes it when
 * the server asks.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.OpenNpcDialoguePayload;
import com.elneren.megacore.npc.NpcContent;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

public final class NpcClient {
    private NpcClient() {
    }

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(NpcClient::registerRenderers);
        modEventBus.addListener((RegisterClientReloadListenersEvent event) -> event.registerReloadListener(new NpcSkinResources()));
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(NpcContent.SURVIVOR_NPC.get(), SurvivorNpcRenderer::new);
    }

    public static void openDialogue(OpenNpcDialoguePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(new NpcDialogueScreen(payload));
    }

    public static void dismissDialogue(String reasonKey) {
        Minecraft minecraft = Minecraft.getInstance();
        // Closing only when a dialogue screen is showing leaves any other screen alone if the
        // dismissal arrives late.
        if (minecraft.screen instanceof NpcDialogueScreen dialogueScreen) {
            dialogueScreen.closeFromServer(reasonKey);
        }
    }
}
