/*
 * Enforces world rules from server events. At startup it locks vanilla difficulty and turns
 * keepInventory on once, logging each change. After every server tick it re-applies the difficulty
 * lock and warns when a change had to be reverted.
 */
package com.elneren.megacore.world;

import com.elneren.megacore.MegaCore;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class WorldRuleEvents {

    private WorldRuleEvents() {}

    public static void register() {
        var bus = NeoForge.EVENT_BUS;
        bus.addListener(WorldRuleEvents::onServerStarted);
        bus.addListener(WorldRuleEvents::onServerTick);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        var server = event.getServer();
        // The policy returns true only when it changed something, so this log appears only when
        // the difficulty or its lock actually differed.
        if (WorldRulePolicy.enforceVanillaDifficultyBaseline(server)) {
            MegaCore.LOGGER.info("Locked vanilla difficulty to NORMAL as the campaign combat baseline");
        }
        // Applied once at startup only; operators may still change it later with vanilla /gamerule.
        if (WorldRulePolicy.enableKeepInventory(server.getGameRules(), server)) {
            MegaCore.LOGGER.info("Enabled persistent pack rule keepInventory=true for this world");
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        // Checked every tick so any difficulty change is reverted right away.
        if (WorldRulePolicy.enforceVanillaDifficultyBaseline(event.getServer())) {
            MegaCore.LOGGER.warn("Restored vanilla difficulty NORMAL; use /megacore difficulty instead");
        }
    }
}
