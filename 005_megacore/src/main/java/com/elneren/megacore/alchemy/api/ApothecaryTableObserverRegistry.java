/*
 * Keeps callbacks, keyed by owner id, that run after a player's successful brew at an apothecary
 * table on the server. Registration holds the class lock and rejects a second observer for an id
 * already present. Notification copies the map under the same lock, then calls each observer
 * outside it, so an observer may register another without blocking. The new one is called from the
 * next brew onward. A RuntimeException from one observer is logged and the rest still run. Call
 * order is not fixed, because Map.copyOf does not keep insertion order.
 */
package com.elneren.megacore.alchemy.api;

import com.elneren.megacore.MegaCore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Entry points notified after a server-side apothecary-table brew succeeds. */
public final class ApothecaryTableObserverRegistry {

    /** Observer notified after a player's successful apothecary-table brew. */
    @FunctionalInterface
    public interface Observer {
        void onBrew(ServerPlayer player, BlockPos tablePos);
    }

    /**
     * Owner id to observer; read and written only while holding the class lock.
     */
    private static final Map<ResourceLocation, Observer> OBSERVERS = new LinkedHashMap<>();

    private ApothecaryTableObserverRegistry() {}

    public static synchronized void register(ResourceLocation ownerId, Observer observer) {
        Objects.requireNonNull(ownerId, "ownerId");
        Objects.requireNonNull(observer, "observer");
        // putIfAbsent leaves the first observer in place, so a duplicate id throws without
        // replacing it.
        Observer existing = OBSERVERS.putIfAbsent(ownerId, observer);
        if (existing != null) {
            throw new IllegalStateException("Duplicate apothecary-table observer: " + ownerId);
        }
    }

    public static void notifySuccessfulBrew(ServerPlayer player, BlockPos pos) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(pos, "pos");
        Map<ResourceLocation, Observer> snapshot;
        synchronized (ApothecaryTableObserverRegistry.class) {
            snapshot = Map.copyOf(OBSERVERS);
        }
        snapshot.forEach((ownerId, observer) -> {
            try {
                // immutable() gives each observer a fixed position even if the caller passed a
                // mutable one.
                observer.onBrew(player, pos.immutable());
            } catch (RuntimeException exception) {
                // Only RuntimeException is caught; an Error still propagates and skips the
                // remaining observers.
                MegaCore.LOGGER.error(
                        "Apothecary-table observer {} failed for player {} at {}",
                        ownerId, player.getGameProfile().getName(), pos, exception);
            }
        });
    }
}
