/*
 * Runs on each server player's post-tick, at most every fifth tick, to find the block the player
 * is aiming at within six blocks. It follows a multiblock component to its core and, when that
 * core is a spirit catalyzer, passes a readiness message key and a point 1.5 blocks above the core
 * to WorkshopProgress.observe.
 */
package com.elneren.megamalum;

import com.sammy.malum.common.block.curiosities.spirit_catalyzer.SpiritCatalyzerCoreBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import team.lodestar.lodestone.systems.multiblock.MultiBlockComponentEntity;

/**
 * Reports whether the spirit catalyzer the player is looking at is fueled. Looking at any part of the multiblock
 * resolves to its core.
 */
@EventBusSubscriber(modid = "megamalum")
public final class CatalyzerStatus {
    private CatalyzerStatus() {}

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Client-side players are skipped, and the modulo limits the raycast to ticks 0, 5, 10 and
        // so on of each player's own tick counter.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 5 != 0) {
            return;
        }
        // Reach is six blocks at partial tick 0, and fluids are ignored.
        if (!(player.pick(6, 0, false) instanceof BlockHitResult hit)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        BlockPos position = hit.getBlockPos();
        // Both chunk checks keep the lookup off unloaded chunks: one for the block that was hit,
        // one for the core it points to.
        if (!level.hasChunkAt(position)) {
            return;
        }
        BlockEntity block = level.getBlockEntity(position);
        if (block instanceof MultiBlockComponentEntity component && component.corePos != null
                && level.hasChunkAt(component.corePos)) {
            block = level.getBlockEntity(component.corePos);
        }
        if (!(block instanceof SpiritCatalyzerCoreBlockEntity core)) {
            return;
        }
        // A catalyzer counts as ready while it is still burning or while inventory slot 0 holds
        // anything.
        boolean ready = core.burnTicks > 0 || !core.inventory.getStackInSlot(0).isEmpty();
        WorkshopProgress.observe(level, core, ready ? "catalyzer_ready" : "catalyzer_fuel", false, 0, 0,
                ItemStack.EMPTY, core.getBlockPos().getCenter().add(0, 1.5, 0), "catalyzer");
    }
}
