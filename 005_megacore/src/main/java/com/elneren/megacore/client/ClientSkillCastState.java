/*
 * Tracks the latest cast-visual payload for each entity id on the client, bound to a single client
 * level. apply stores or drops payloads, get reads them back and prunes expired ones, and progress
 * turns elapsed game time into a 0 to 1 fraction. The shared map is emptied whenever the current
 * level changes.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.SkillCastVisualPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public final class ClientSkillCastState {
    /**
     * A newer payload for the same entity id replaces the older one.
     */
    private static final Map<Integer, SkillCastVisualPayload> ACTIVE = new HashMap<>();
    private static ClientLevel world;

    private ClientSkillCastState() {
    }

    public static void apply(SkillCastVisualPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != world) {
            ACTIVE.clear();
            world = level;
        }
        // Payloads for a dimension other than the current level's are dropped, not stored.
        if (level == null || !level.dimension().location().equals(payload.dimension())) {
            return;
        }
        // A phase 2 payload is never stored; it only removes the existing entry when the skill
        // matches and that entry's phase is not 1.
        if (payload.phase() == 2) {
            SkillCastVisualPayload previous = ACTIVE.get(payload.entityId());
            if (previous != null && previous.phase() != 1 && previous.skill().equals(payload.skill())) {
                ACTIVE.remove(payload.entityId());
            }
            return;
        }
        ACTIVE.put(payload.entityId(), payload);
    }

    public static SkillCastVisualPayload get(Entity entity) {
        // If the entity belongs to a different level, the whole map is discarded.
        if (entity.level() != world) {
            clear();
            return null;
        }
        SkillCastVisualPayload state = ACTIVE.get(entity.getId());
        if (state == null) {
            return null;
        }
        long age = Math.max(0, world.getGameTime() - state.startedAt());
        if (expired(state, age, entity.isAlive())) {
            ACTIVE.remove(entity.getId());
            return null;
        }
        return state;
    }

    public static boolean expired(SkillCastVisualPayload state, long age, boolean alive) {
        // Mode 0 entries expire five ticks after their duration ends, so a duration of 20 expires
        // at age 26. Other modes last until the entity dies.
        return !alive
            || state.mode() == 0 && age > state.duration() + 5;
    }

    public static float progress(Entity entity, SkillCastVisualPayload state, float partialTick) {
        // Worked example: start 100, game time 110, partial tick 0.5 and duration 20 give 10.5 /
        // 20 = 0.525. A duration of 0 divides by 1 instead.
        return Math.clamp((entity.level().getGameTime() - state.startedAt() + partialTick) / Math.max(1, state.duration()), 0f, 1f);
    }

    public static void clear() {
        ACTIVE.clear();
        world = null;
    }
}
