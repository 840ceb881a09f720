/*
 * Lets external policies grant a player collection rights at a workstation with a declared owner.
 * Collection is granted when any registered policy accepts, and never when the owner id is null or
 * no policy is registered.
 */
package com.elneren.megacompanions.api;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

import net.minecraft.server.level.ServerPlayer;

/** External policies queried only for a declared workstation owner. */
public final class WorkerStationAccessRegistry {
    private static final List<BiPredicate<UUID, ServerPlayer>> POLICIES =
            new CopyOnWriteArrayList<>();

    private WorkerStationAccessRegistry() {}

    /**
     * A null policy throws here, at registration, instead of failing later inside mayCollect.
     */
    public static void register(BiPredicate<UUID, ServerPlayer> policy) {
        POLICIES.add(Objects.requireNonNull(policy));
    }

    public static boolean mayCollect(UUID ownerId, ServerPlayer player) {
        return ownerId != null && POLICIES.stream().anyMatch(policy -> policy.test(ownerId, player));
    }
}
