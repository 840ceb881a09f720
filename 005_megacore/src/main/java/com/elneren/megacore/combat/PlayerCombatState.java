/*
 * Keeps a per-player combat timer, stored in persistent data as the overworld game time of the
 * last PvE hit. Any positive damage between a player and a Mob, in either direction, refreshes it,
 * and remainingTicks counts down from TIMEOUT_TICKS. A player's death clears it at once, while a
 * mob kill clears it only after the server tick confirms the death stood. Adding or clearing the
 * marker requests a party sync.
 */
package com.elneren.megacore.combat;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.party.PartyService;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Tracks recent PvE combat of players, which blocks fast travel. */
public final class PlayerCombatState {
    private static final String LAST_HIT = "megacore:fast_travel_last_combat_tick";
    /**
     * 5 seconds at 20 ticks per second gives 100 ticks.
     */
    public static final int TIMEOUT_TICKS = 5 * 20;
    /**
     * At most one pending kill per player; a later kill replaces an earlier one.
     */
    private static final Map<ServerPlayer, LivingDeathEvent> PENDING_KILLS = new IdentityHashMap<>();

    private PlayerCombatState() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(PlayerCombatState::onDamageApplied);
        NeoForge.EVENT_BUS.addListener(PlayerCombatState::onDeath);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, PlayerCombatState::onServerTick);
        NeoForge.EVENT_BUS.addListener(PlayerCombatState::onServerStopped);
    }

    private static void onDamageApplied(LivingDamageEvent.Post event) {
        // Damage that ends at zero neither starts nor refreshes combat.
        if (event.getNewDamage() <= 0.0F) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player && event.getSource().getEntity() instanceof Mob) {
            markHit(player);
        }
        if (event.getEntity() instanceof Mob && event.getSource().getEntity() instanceof ServerPlayer player) {
            markHit(player);
        }
    }

    private static void markHit(ServerPlayer player) {
        if (!player.isAlive() || player.isDeadOrDying()) {
            return;
        }
        // A fresh hit drops any pending kill, so the player stays in combat even if a mob died
        // earlier in the same tick.
        PENDING_KILLS.remove(player);
        // Checked before the new time is written, since afterwards the remaining ticks would be
        // positive.
        boolean entered = remainingTicks(player) == 0;
        // Overworld time gives one clock for players in any dimension.
        player.getPersistentData().putLong(LAST_HIT, player.getServer().overworld().getGameTime());
        PartyService.requestSync(player.getServer());
        if (entered) {
            MegaCore.LOGGER.debug("Player combat entered after PvE damage: {}", player.getUUID());
        }
    }

    private static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        } else if (event.getEntity() instanceof Mob && event.getSource().getEntity() instanceof ServerPlayer player) {
            // Not cleared yet; the kill is settled after the tick so a cancelled death is ignored.
            PENDING_KILLS.put(player, event);
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        // Kills are settled after the tick, so cancelled deaths don't end combat.
        Iterator<Map.Entry<ServerPlayer, LivingDeathEvent>> iterator = PENDING_KILLS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ServerPlayer, LivingDeathEvent> entry = iterator.next();
            ServerPlayer player = entry.getKey();
            // Entries belonging to another server instance are left for that server.
            if (player.getServer() != event.getServer()) {
                continue;
            }
            LivingDeathEvent death = entry.getValue();
            // Removed before the check, so each entry is settled once whatever the outcome.
            iterator.remove();
            if (!death.isCanceled() && death.getEntity().isDeadOrDying()) {
                clear(player);
            }
        }
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        PENDING_KILLS.keySet().removeIf(player -> player.getServer() == event.getServer());
    }

    private static void clear(ServerPlayer player) {
        // A sync is requested only if a marker was actually removed.
        boolean wasMarked = player.getPersistentData().contains(LAST_HIT);
        player.getPersistentData().remove(LAST_HIT);
        if (wasMarked) {
            PartyService.requestSync(player.getServer());
        }
    }

    public static int remainingTicks(ServerPlayer player) {
        if (!player.isAlive() || player.isDeadOrDying() || !player.getPersistentData().contains(LAST_HIT)) {
            return 0;
        }
        return remainingTicks(player.getServer().overworld().getGameTime(), player.getPersistentData().getLong(LAST_HIT));
    }

    /**
     * With lastHit 1000: now 1030 gives 100 - 30 = 70; now 1100 or later gives 0; now before 1000
     * also gives 0.
     */
    public static int remainingTicks(long now, long lastHit) {
        long elapsed = now - lastHit;
        return elapsed < 0 || elapsed >= TIMEOUT_TICKS ? 0 : TIMEOUT_TICKS - (int) elapsed;
    }

    public static boolean blocksTravel(boolean creative, int remainingTicks) {
        return !creative && remainingTicks > 0;
    }
}
