/*
 * Sends progress payloads for workshop devices to players within 24 blocks and throttles repeats.
 * observe keeps the last snapshot for each device and assigns a new operation number when the key
 * changes, a run starts, or progress drops. complete shows a ready state and, for 15 ticks, blocks
 * non-running updates from replacing it. Every payload goes through WorkshopHints.decorate for
 * each player before it is sent.
 */
package com.elneren.megamalum;

import com.sammy.malum.common.block.curiosities.spirit_altar.SpiritAltarBlockEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.network.PacketDistributor;

/** Throttled server-to-player progress updates for Malum workshop devices. */
public final class WorkshopProgress {
    /**
     * Payloads that have not changed are only sent on ticks where game time modulo 5 is 0.
     */
    public static final int PERIOD = 5;
    public static final int EXPIRY = 30;
    /**
     * Compared as a squared distance, 24 × 24 = 576.
     */
    public static final double RANGE = 24;

    private WorkshopProgress() {
    }

    /**
     * Returns 0 for non-finite or non-positive inputs and caps the value at 0.99, so only complete
     * reports a full 1; 30 of 40 gives 0.75, and 50 of 40 gives 0.99.
     */
    public static float fraction(float progress, float time) {
        if (!Float.isFinite(progress) || !Float.isFinite(time) || time <= 0) {
            return 0;
        }
        return Math.clamp(progress / time, 0, 0.99F);
    }

    /** Estimates altar progress from the extra inputs already supplied and the altar's progress counter. */
    public static float altar(SpiritAltarBlockEntity altar) {
        return altar(altar, altar.speed);
    }

    /**
     * Counts extra inputs that the extras inventory fully covers, drawing from a copy of the slot
     * counts so one stack cannot cover two requirements. Example: two requirements for 2 of the
     * same item and one slot of 3; the first takes 2 and the second finds only 1, so completed is
     * 1.
     */
    public static float altar(SpiritAltarBlockEntity altar, float speed) {
        if (altar.recipe == null) {
            return 0;
        }
        int completed = 0;
        int[] remaining = new int[altar.extrasInventory.getSlots()];
        for (int i = 0; i < remaining.length; i++) {
            remaining[i] = altar.extrasInventory.getStackInSlot(i).getCount();
        }
        for (SizedIngredient required : altar.recipe.extraInputs) {
            int needed = required.count();
            for (int i = 0; i < remaining.length && needed > 0; i++) {
                if (required.ingredient()
                        .test(altar.extrasInventory.getStackInSlot(i))) {
                    int used = Math.min(needed, remaining[i]);
                    needed -= used;
                    remaining[i] -= used;
                }
            }
            if (needed == 0) {
                completed++;
            }
        }
        return altarFraction(
            completed,
            altar.recipe.extraInputs.size(),
            altar.progress,
            speed
        );
    }

    public static float altarFraction(
        int completed, int extras, int progress, float speed
    ) {
        return WorkshopTiming.altarFraction(completed, extras, progress, speed);
    }

    /**
     * The last observed snapshot for a device, used to detect restarts and changes.
     */
    private record Last(
            String key,
            float progress,
            long operation,
            String state,
            boolean running
    ) {
    }

    /**
     * Weak keys let an entry disappear once its block entity is no longer referenced elsewhere.
     * nextOperation is one counter shared by all devices, so every new operation gets a higher
     * number.
     */
    private static final Map<BlockEntity, Last> LAST = new WeakHashMap<>();
    private static long nextOperation;

    private static final Map<BlockEntity, Long> READY_UNTIL = new WeakHashMap<>();

    /**
     * Clears the snapshot so the next observe starts a new operation, keeps the ready state for 15
     * ticks and sends progress 1 with a new operation number.
     */
    public static void complete(
            ServerLevel level,
            BlockEntity device,
            ItemStack result,
            Vec3 anchor
    ) {
        LAST.remove(device);
        READY_UNTIL.put(device, level.getGameTime() + 15);
        broadcast(level, device, new WorkshopProgressPayload(
                level.dimension().location(),
                device.getBlockPos(),
                true,
                1,
                (float) (anchor.y - device.getBlockPos().getY() + 0.5),
                false,
                "workshop.megamalum.ready",
                result.copy(),
                0,
                ++nextOperation
        ), anchor);
    }

    /**
     * An inactive device gets a cleared payload with operation 0; an active one goes through
     * observe with state "working" and key "legacy".
     */
    public static void send(
            ServerLevel level,
            BlockEntity device,
            boolean active,
            float progress,
            Vec3 anchor
    ) {
        if (!active) {
            LAST.remove(device);
            broadcast(level, device, new WorkshopProgressPayload(
                    level.dimension().location(),
                    device.getBlockPos(),
                    false,
                    0,
                    0.5F,
                    false,
                    "",
                    ItemStack.EMPTY,
                    0,
                    0
            ), anchor);
            return;
        }
        observe(
                level,
                device,
                "working",
                true,
                progress,
                0,
                ItemStack.EMPTY,
                anchor,
                "legacy"
        );
    }

    public static void observe(
            ServerLevel level,
            BlockEntity device,
            String state,
            boolean running,
            float progress,
            float remainingTicks,
            ItemStack result,
            Vec3 anchor,
            String key
    ) {
        // During the ready window, non-running updates are dropped; a running update ends the
        // window at once.
        if (!running && level.getGameTime() < READY_UNTIL.getOrDefault(device, 0L)) {
            return;
        }
        READY_UNTIL.remove(device);

        Last previous = LAST.get(device);
        // A progress drop counts as a restart only when it exceeds 0.01: going from 0.8 to 0.1
        // while running starts a new operation, but going from 0.8 to 0.795 does not.
        boolean started = previous == null
                || !previous.key().equals(key)
                || (running && !previous.running())
                || (running && progress + 0.01F < previous.progress());
        long operation = started ? ++nextOperation : previous.operation();
        boolean changed = started
                || !previous.state().equals(state)
                || previous.running() != running;
        LAST.put(device, new Last(
                key,
                progress,
                operation,
                state,
                running
        ));
        // The snapshot is stored before this throttle check, so a skipped tick still updates what
        // the next call compares against.
        if (!changed && level.getGameTime() % PERIOD != 0) {
            return;
        }

        // progress is treated as a fraction already, so fraction(progress, 1) only clamps it to
        // 0.99.
        broadcast(level, device, new WorkshopProgressPayload(
                level.dimension().location(),
                device.getBlockPos(),
                true,
                fraction(progress, 1),
                (float) (anchor.y - device.getBlockPos().getY() + 0.5),
                running,
                "workshop.megamalum." + state,
                result.copy(),
                Math.max(0, remainingTicks),
                operation
        ), anchor);
    }

    private static void broadcast(
            ServerLevel level,
            BlockEntity device,
            WorkshopProgressPayload payload,
            Vec3 anchor
    ) {
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(anchor) <= RANGE * RANGE) {
                PacketDistributor.sendToPlayer(
                        player,
                        WorkshopHints.decorate(payload, device, player)
                );
            }
        }
    }

}
