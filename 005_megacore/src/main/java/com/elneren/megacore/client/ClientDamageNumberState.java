/*
 * Keeps a bounded, time-limited list of floating damage numbers for the client level in view.
 * apply checks each payload against the current level's dimension and wipes the list when the
 * level object changes, then expires old entries and enforces the per-entity and total caps before
 * appending. active is polled with a game time and returns a copy, so callers never touch the
 * shared list. Entries stay in insertion order, which puts the oldest at the front.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.combat.DamageNumberDiagnostics;
import com.elneren.megacore.network.DamageNumberPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

public final class ClientDamageNumberState {
    public static final int LIFETIME_TICKS = 30;
    public static final int MAX_PER_ENTITY = 4;
    public static final int MAX_TOTAL = 96;

    private static final List<Entry> ENTRIES = new ArrayList<>();
    private static ClientLevel activeLevel;
    private static long nextSequence;

    private ClientDamageNumberState() {
    }

    public static void apply(DamageNumberPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Vec3 payloadOrigin = new Vec3(payload.x(), payload.y(), payload.z());
        // A missing level or a payload for another dimension is logged as skipped and dropped
        // rather than stored.
        if (level == null || !payload.isValidFor(level.dimension().location())) {
            DamageNumberDiagnostics.sample("receive-skip", payload.dimension(), payload.entityId(),
                payload.hitId(), payload.damage(), payloadOrigin, "wrong-world-or-invalid-payload");
            return;
        }
        // A different level object resets the entries left from the old level and the sequence
        // counter.
        if (activeLevel != level) {
            clear();
            activeLevel = level;
        }
        long gameTime = level.getGameTime();
        // Expiry runs before the caps, so entries already past their lifetime do not count towards
        // them.
        removeExpired(gameTime);
        trimEntity(payload.entityId());
        // At 96 entries the front, oldest, entry is removed, so the size stays at MAX_TOTAL after
        // the add.
        if (ENTRIES.size() >= MAX_TOTAL) {
            ENTRIES.removeFirst();
        }
        ENTRIES.add(new Entry(payload.entityId(), payload.damage(), payload.x(), payload.y(), payload.z(),
            gameTime, nextSequence++, payload.weakPoint(), payload.hitId(), payload.critical()));
        DamageNumberDiagnostics.sample("received", payload.dimension(), payload.entityId(),
            payload.hitId(), payload.damage(), payloadOrigin, "accepted:"
                + (payload.critical() ? "critical" : payload.weakPoint() ? "weak-point" : "normal"));
    }

    public static List<Entry> active(ClientLevel level, long gameTime) {
        // On a level change this call returns nothing and adopts the new level, and later calls
        // see the entries added for it.
        if (activeLevel != level) {
            clear();
            activeLevel = level;
            return List.of();
        }
        removeExpired(gameTime);
        return List.copyOf(ENTRIES);
    }

    public static void clear() {
        ENTRIES.clear();
        activeLevel = null;
        nextSequence = 0L;
    }

    private static void removeExpired(long gameTime) {
        // Example: an entry created at game time 100 is still kept at 129 and removed from 130,
        // since 130 - 100 = 30 reaches LIFETIME_TICKS.
        ENTRIES.removeIf(entry -> gameTime - entry.createdGameTime() >= LIFETIME_TICKS);
    }

    // Drops the oldest entry of this entity once it already shows the maximum number.
    private static void trimEntity(int entityId) {
        int count = 0;
        for (Entry entry : ENTRIES) {
            if (entry.entityId() == entityId) {
                count++;
            }
        }
        if (count < MAX_PER_ENTITY) {
            return;
        }
        // Entries are appended in time order, so the first match is this entity's oldest.
        for (int i = 0; i < ENTRIES.size(); i++) {
            if (ENTRIES.get(i).entityId() == entityId) {
                ENTRIES.remove(i);
                return;
            }
        }
    }

    public record Entry(int entityId, float damage, double x, double y, double z,
                        long createdGameTime, long sequence, boolean weakPoint, long hitId,
                        boolean critical) {
        /**
         * The shorter constructors set hitId to 0 and critical to false.
         */
        public Entry(int entityId, float damage, double x, double y, double z, long createdGameTime,
            long sequence, boolean weakPoint) {
            this(entityId, damage, x, y, z, createdGameTime, sequence, weakPoint, 0L, false);
        }

        public Entry(int entityId, float damage, double x, double y, double z, long createdGameTime,
            long sequence, boolean weakPoint, long hitId) {
            this(entityId, damage, x, y, z, createdGameTime, sequence, weakPoint, hitId, false);
        }
    }
}
