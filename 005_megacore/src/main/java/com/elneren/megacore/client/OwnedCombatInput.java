/*
 * Handles the client side of combat input. Four key mappings, for mode toggle, target lock and
 * lock cycling left or right, each become a CombatInputPayload sent to the server with the
 * player's current strafe and forward input. Each client tick drains key presses, dropping them
 * while a screen is open, the player is spectating or a contextual control HUD is active. The same
 * tick can turn the camera toward the locked target. During a battle, attack presses are cancelled
 * and sent as ATTACK actions instead.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.CombatInputPayload;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

public final class OwnedCombatInput {
    private static final KeyMapping MODE = key("combat_mode", InputConstants.KEY_R);
    private static final KeyMapping LOCK = key("combat_lock", InputConstants.KEY_G);
    private static final KeyMapping LEFT = key("combat_lock_left", InputConstants.KEY_LEFT);
    private static final KeyMapping RIGHT = key("combat_lock_right", InputConstants.KEY_RIGHT);
    private OwnedCombatInput() {
    }

    private static KeyMapping key(String name, int code) {
        return new KeyMapping("key.megacore." + name, InputConstants.Type.KEYSYM, code, "key.categories.megacore");
    }

    /**
     * Key mappings register through the given bus's registration event, while tick and interaction
     * listen on the game event bus. Both must be set up before the keys do anything.
     */
    public static void register(IEventBus bus) {
        bus.addListener((RegisterKeyMappingsEvent event) -> {
            for (KeyMapping key : new KeyMapping[]{
                    MODE, LOCK, LEFT, RIGHT
            }) event.register(key);
        });
        NeoForge.EVENT_BUS.addListener(OwnedCombatInput::tick);
        NeoForge.EVENT_BUS.addListener(OwnedCombatInput::interaction);
    }

    /**
     * Clears combat, melee animation and training state. tick calls this whenever there is no
     * player, so the state does not last past the player's absence.
     */
    public static void reset() {
        ClientCombatState.clear();
        ClientMeleeAnimation.clear();
        ClientCombatTraining.clear();
    }

    private static void send(CombatInputPayload.Action action) {
        var player = Minecraft.getInstance().player;
        if (player != null)
            PacketDistributor.sendToServer(new CombatInputPayload(action, player.xxa, player.zza));
    }

    private static void tick(ClientTickEvent.Pre event) {
        var client = Minecraft.getInstance();
        if (client.player == null) {
            reset();
            return;
        }
        // Clicks are drained even when input is unavailable, so presses made behind a screen are
        // thrown away rather than sent later.
        boolean available = client.screen == null && !client.player.isSpectator()
                && ContextualControlHudRegistry.current(client).isEmpty();
        while (MODE.consumeClick()) if (available) send(CombatInputPayload.Action.TOGGLE_MODE);
        while (LOCK.consumeClick()) if (available) send(CombatInputPayload.Action.LOCK);
        while (LEFT.consumeClick()) if (available) send(CombatInputPayload.Action.LOCK_LEFT);
        while (RIGHT.consumeClick()) if (available) send(CombatInputPayload.Action.LOCK_RIGHT);
        var combat = ClientCombatState.get(client.player);
        // A negative target id is treated as having no lock.
        var target = combat != null && combat.targetId() >= 0 && client.level != null
                ? client.level.getEntity(combat.targetId()) : null;
        if (available && target != null && target.isAlive()
                && CombatClientSettings.get().lockTurnsCamera) {
            var delta = target.getBoundingBox().getCenter().subtract(client.player.getEyePosition());
            // atan2(z, x) in degrees minus 90 gives the yaw, where 0 faces +Z: a target straight
            // along +Z gives 90 - 90 = 0. Pitch is negated, so a target above the eyes gives a
            // negative pitch.
            float yaw = (float) (Math.atan2(delta.z, delta.x) * 180D / Math.PI - 90D);
            float pitch = (float) (-Math.atan2(delta.y,
                    Math.sqrt(delta.x * delta.x + delta.z * delta.z)) * 180D / Math.PI);
            // rotLerp takes the shorter way across the ±180° seam, while pitch has no seam and
            // uses plain lerp. turnSmoothing is the fraction of the remaining angle covered each
            // tick: 0.5 halves it every tick.
            client.player.setYRot(Mth.rotLerp(CombatClientSettings.get().turnSmoothing,
                    client.player.getYRot(), yaw));
            client.player.setXRot(Mth.lerp(CombatClientSettings.get().turnSmoothing,
                    client.player.getXRot(), pitch));
        }
    }

    private static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        var client = Minecraft.getInstance();
        if (client.player == null || client.screen != null || !ClientCombatState.battle()
                || ContextualControlHudRegistry.current(client).isPresent()) return;
        // Only attack presses are intercepted. Cancelling the event and turning off the swing
        // stops the local attack and arm swing, and the ATTACK action is sent in their place.
        if (event.isAttack()) {
            event.setCanceled(true);
            event.setSwingHand(false);
            send(CombatInputPayload.Action.ATTACK);
        }
    }
}
