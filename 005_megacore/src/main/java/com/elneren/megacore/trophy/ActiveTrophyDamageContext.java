/*
 * Tracks, per thread, which player and trophy stack an active trophy effect is running for, so
 * damage code called during that effect can recognise it and find the weapon. run installs a
 * frame, and isActiveFor and weaponFor read it.
 */
package com.elneren.megacore.trophy;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;

public final class ActiveTrophyDamageContext {
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    private ActiveTrophyDamageContext() {
    }

    /**
     * Saves the outer frame and restores it afterwards, even if the action throws, so nested runs
     * unwind correctly.
     */
    public static void run(ServerPlayer player, ItemStack trophy, Runnable action) {
        Frame previous = ACTIVE.get();
        ACTIVE.set(new Frame(player.getUUID(), trophy));
        try {
            action.run();
        } finally {
            if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
        }
    }

    public static boolean isActiveFor(DamageSource source) {
        Frame frame = ACTIVE.get();
        return frame != null
                && source.getEntity() instanceof ServerPlayer player
                && frame.playerId().equals(player.getUUID());
    }

    public static Optional<ItemStack> weaponFor(DamageSource source) {
        return isActiveFor(source) ? Optional.of(ACTIVE.get().trophy()) : Optional.empty();
    }

    private record Frame(UUID playerId, ItemStack trophy) {
    }
}
