/*
 * Caches the combat state the server sends per entity for the current level, and reads the local
 * player's locked target and Epic Fight mode. apply drops all cached entries when the client level
 * changes and also writes an Ender Dragon's phase into its combat state. get and lockedTarget only
 * answer for entities in that same level.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.combat.CombatDragonPhase;
import com.elneren.megacore.network.CombatStatePayload;
import com.elneren.megacore.skills.SkillTargeting;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;

public final class ClientCombatState {
    /**
     * Latest payload per entity id; entries are only removed when the level changes or clear runs.
     */
    private static final Map<Integer, CombatStatePayload> PLAYERS = new HashMap<>();
    private static ClientLevel level;

    private ClientCombatState() {}

    public static void apply(CombatStatePayload payload) {
        ClientLevel current = Minecraft.getInstance().level;
        // The cache is cleared before the dimension check, so ids from a previous level can never
        // match entities in the new one.
        if (level != current) {
            PLAYERS.clear();
            level = current;
        }
        if (current == null
                || !current.dimension().location().equals(payload.dimension())) return;
        PLAYERS.put(payload.entityId(), payload);
        if (current.getEntity(payload.entityId()) instanceof EnderDragon dragon) {
            // Copies the payload's motion into the dragon's Phase field whenever the entity id
            // belongs to an Ender Dragon.
            CombatDragonPhase.state(dragon).putString("Phase", payload.motion());
        }
    }

    public static CombatStatePayload get(Entity entity) {
        // Returns null for entities of another level, even if their id is cached.
        return entity == null || entity.level() != level ? null : PLAYERS.get(entity.getId());
    }

    public static LivingEntity lockedTarget() {
        Minecraft client = Minecraft.getInstance();
        CombatStatePayload state = get(client.player);
        // A negative targetId means the player has no locked target.
        if (state == null || state.targetId() < 0 || client.level == null) return null;
        return SkillTargeting.living(client.level.getEntity(state.targetId()));
    }

    public static boolean battle() {
        LocalPlayer player = Minecraft.getInstance().player;
        LocalPlayerPatch patch = player == null ? null : EpicFightCapabilities.getLocalPlayerPatch(player);
        // False when there is no local player or no Epic Fight player patch.
        return patch != null && patch.isEpicFightMode();
    }

    public static void clear() {
        PLAYERS.clear();
        level = null;
    }
}
