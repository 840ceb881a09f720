/*
 * Draws the local player's own body into the world while the camera is in first person during
 * battle. render runs for every level render stage but acts only at AFTER_ENTITIES, and only when
 * enabled() holds. The static drawing flag is true only for the length of that single draw call,
 * and drawing() exposes it so code running inside the draw can tell this pass apart.
 */
package com.elneren.megacore.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class CombatFirstPersonBody {
    private static boolean drawing;
    private CombatFirstPersonBody() {}
    public static boolean drawing() { return drawing; }

    public static boolean enabled() {
        var client = Minecraft.getInstance(); var player = client.player;
        // Requires the player to be the camera entity, first-person view, battle state and the
        // firstPersonBody setting on, and excludes spectators and sleeping players.
        return player != null && client.getCameraEntity() == player && client.options.getCameraType().isFirstPerson()
                && ClientCombatState.battle() && CombatClientSettings.get().firstPersonBody && !player.isSpectator() && !player.isSleeping();
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        var client = Minecraft.getInstance(); var player = client.player;
        if (!enabled()) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        // The dispatcher takes coordinates relative to the camera, so the interpolated camera
        // position is subtracted from the player's position.
        Vec3 position = player.getPosition(partial).subtract(event.getCamera().getPosition());
        EntityRenderDispatcher dispatcher = client.getEntityRenderDispatcher();
        EntityRenderer<? super LocalPlayer> renderer = dispatcher.getRenderer(player);
        // Only a PlayerRenderer exposes the model whose head and hat parts are saved here; any
        // other renderer skips the draw.
        if (!((Object) renderer instanceof PlayerRenderer playerRenderer)) return;
        PlayerModel<AbstractClientPlayer> model = playerRenderer.getModel();
        // Head and hat visibility may be changed while drawing; restore them afterwards
        boolean head = model.head.visible, hat = model.hat.visible;
        // The finally block clears the flag and restores head and hat visibility even if rendering
        // throws.
        drawing = true; try {
            dispatcher.render(player, position.x, position.y, position.z, player.getYRot(), partial,
                    event.getPoseStack(), client.renderBuffers().bufferSource(), dispatcher.getPackedLightCoords(player, partial));
        } finally { drawing = false; model.head.visible = head; model.hat.visible = hat; }
    }
}
