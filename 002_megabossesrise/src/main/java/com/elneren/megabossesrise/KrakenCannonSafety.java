/*
 * Decides whether damage a player deals to the cannon they are riding should be cancelled during
 * the overworld kraken ship battle, and shows a rate-limited action-bar hint when it is. protect
 * gathers the world state and leaves the final rule to protects; lastHint is static state shared
 * by every call until reset clears it.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.location.AuthoredLocationRecord;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/** Stops a player riding a cannon from damaging it while the ship battle is running. */
public final class KrakenCannonSafety {
    private static final Map<UUID, Long> lastHint = new HashMap<>();

    private KrakenCannonSafety() {}

    static void reset() { lastHint.clear(); }

    static boolean protects(boolean activeShipBattle, UUID rider, UUID attacker) {
        // A null rider never protects, and the attacker must have the same UUID, so damage from
        // anyone else goes through.
        return activeShipBattle && rider != null && rider.equals(attacker);
    }

    public static boolean protect(Entity cannon, DamageSource source) {
        if (!(cannon.level() instanceof ServerLevel level) || level != level.getServer().overworld()
                || !(source.getEntity() instanceof ServerPlayer player) || player.getVehicle() != cannon) return false;
        AuthoredLocationRecord ship = KrakenQuest.site(level.getServer(), KrakenQuest.SHIP);
        var data = KrakenWorldData.get(level);
        // 16384 is 128 squared, so the cannon must be within 128 blocks of the spawner anchor's
        // center.
        boolean battle = ship != null && data.battleStarted && !data.defeated && data.boss != null && cannon.distanceToSqr(ship.requireAnchor(KrakenQuest.SPAWNER).getCenter()) <= 16384.0;
        if (!protects(battle, player.getUUID(), source.getEntity().getUUID())) return false;
        long now = level.getGameTime();
        // A player with no entry defaults to now minus 80, so the first hint shows at once; after
        // a hint at tick 100, the next can show at tick 180.
        if (now - lastHint.getOrDefault(player.getUUID(), now - 80L) >= 80L) {
            player.displayClientMessage(Component.translatable("quest.megabossesrise.cannon_fire", Component.keybind("key.use")), true);
            lastHint.put(player.getUUID(), now);
        }
        return true;
    }
}
