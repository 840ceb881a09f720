/*
 * Every fifth server tick, finds living entities that have sunk below a fixed height in the shared
 * instance dimension or the spider lair dimension. Each one is teleported to an emergency point
 * chosen by that dimension's provider, with its motion and fall distance cleared.
 */
package com.elneren.megabic.quest;

import com.google.common.collect.ImmutableList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Moves living entities that have dropped below the instance interiors back to an emergency
 * destination.
 */
final class DungeonVoidSafetyService {
    private static final int CHECK_INTERVAL_TICKS = 5;
    private static final int SHARED_VOID_RESCUE_Y = 64;
    private static final int SPIDER_VOID_RESCUE_Y = 64;

    private DungeonVoidSafetyService() {}

    static void tick(MinecraftServer server) {
        // floorMod keeps the remainder non-negative, so the check passes on ticks 0, 5, 10 and so
        // on.
        if (Math.floorMod(server.getTickCount(), CHECK_INTERVAL_TICKS) != 0) {
            return;
        }
        rescue(
                server.getLevel(InstancedDungeonBuildService.INSTANCE_DIMENSION),
                SHARED_VOID_RESCUE_Y,
                false);
        rescue(
                server.getLevel(SpiderLairLocationProvider.SPIDER_LAIR_DIMENSION),
                SPIDER_VOID_RESCUE_Y,
                true);
    }

    private static void rescue(
            @Nullable ServerLevel level,
            int minimumY,
            boolean spiderLairDestination
    ) {
        // A dimension that is not loaded is skipped.
        if (level == null) {
            return;
        }
        // Walks a copied snapshot, so teleports made during the loop do not change the collection
        // being iterated.
        for (Entity entity : ImmutableList.copyOf(level.getAllEntities())) {
            if (!(entity instanceof LivingEntity living)
                    || !living.isAlive()
                    || living.getY() >= minimumY) {
                continue;
            }
            BlockPos destination = spiderLairDestination
                    ? SpiderLairLocationProvider.emergencyDestination(entity)
                    : InstancedDungeonBuildService.emergencyDestination(entity);
            // Adding 0.5 on x and z lands the entity in the middle of the destination block.
            living.teleportTo(
                    destination.getX() + 0.5D,
                    destination.getY(),
                    destination.getZ() + 0.5D);
            // Zeroing velocity and fall distance stops the fall from carrying on or from dealing
            // damage on landing.
            living.setDeltaMovement(Vec3.ZERO);
            living.fallDistance = 0.0F;
            if (living instanceof ServerPlayer player) {
                player.displayClientMessage(
                        Component.translatable("message.megabic.instance_void_rescue"),
                        true);
            }
        }
    }
}
