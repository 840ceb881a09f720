/*
 * Client mirror of each entity's active-trophy cooldown and active time, keyed by entity id. apply
 * writes entries from server sync and tick counts them down. The local-player readers look up the
 * player's own entity id, while isActive answers for any id. Entries stay until clear is called.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.ActiveTrophySyncPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public final class ClientActiveTrophyState {
    private static final Map<Integer, Entry> ENTRIES = new HashMap<>();

    private ClientActiveTrophyState() {
    }

    /**
     * Remaining counts are clamped to at least 0 and totals to at least 1, so readyProgress never
     * divides by zero. An unparseable item id is stored as null. A later payload for the same
     * entity replaces its entry.
     */
    public static void apply(ActiveTrophySyncPayload payload) {
        ResourceLocation itemId = ResourceLocation.tryParse(payload.itemId());
        ENTRIES.put(payload.entityId(), new Entry(
                itemId,
                Math.max(0, payload.remainingCooldownTicks()),
                Math.max(1, payload.cooldownTicks()),
                Math.max(0, payload.remainingActiveTicks()),
                Math.max(1, payload.activeTicks())));
    }

    /**
     * This has to run once per client tick for the counts to follow the server. Counts stop at
     * zero, and entries are never removed here.
     */
    public static void tick() {
        ENTRIES.replaceAll((id, entry) -> entry.tick());
    }

    public static boolean isActive(int entityId) {
        Entry entry = ENTRIES.get(entityId);
        return entry != null && entry.remainingActiveTicks() > 0;
    }

    public static ResourceLocation itemId() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return null;
        }
        Entry entry = ENTRIES.get(client.player.getId());
        return entry == null ? null : entry.itemId();
    }

    public static int remainingCooldownTicks() {
        Entry entry = local();
        return entry == null ? 0 : entry.remainingCooldownTicks();
    }

    /**
     * With 25 of 100 cooldown ticks left this returns 0.75. With no entry it returns 1.0, meaning
     * ready.
     */
    public static float readyProgress() {
        Entry entry = local();
        return entry == null
                ? 1.0F
                : 1.0F - Math.min(1.0F, entry.remainingCooldownTicks() / (float) entry.cooldownTicks());
    }

    public static boolean isReady() {
        return remainingCooldownTicks() <= 0;
    }

    public static void clear() {
        ENTRIES.clear();
    }

    private static Entry local() {
        Minecraft client = Minecraft.getInstance();
        return client.player == null ? null : ENTRIES.get(client.player.getId());
    }

    private record Entry(
            ResourceLocation itemId,
            int remainingCooldownTicks,
            int cooldownTicks,
            int remainingActiveTicks,
            int activeTicks) {
        /**
         * Returns a new record because records are immutable. Both counts are floored at zero.
         */
        private Entry tick() {
            return new Entry(itemId, Math.max(0, remainingCooldownTicks - 1), cooldownTicks,
                    Math.max(0, remainingActiveTicks - 1), activeTicks);
        }
    }
}
