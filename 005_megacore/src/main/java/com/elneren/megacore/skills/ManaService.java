/*
 * Keeps each player's mana pool attachment up to date on the server and mirrors it to clients.
 * Listeners rebuild capacity on load, clone and respawn; clone also refills the pool. A per-tick
 * handler regenerates mana every 10 ticks. Every change goes through update, which writes the
 * attachment and sends a sync payload to the player and anyone tracking them. Creative
 * (instabuild) players always read as full. Players with the forbidden_strength training can pay a
 * mana shortfall with health.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.combat.CombatSkillDefinition;
import com.elneren.megacore.combat.CombatTrainingService;
import com.elneren.megacore.network.ManaSyncPayload;
import com.elneren.megacore.rpg.RpgAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Facade for the shared player mana pool. */
public final class ManaService {
    public static final float BASE_MAXIMUM = 10.0F;
    public static final float BASE_REGENERATION_PER_SECOND = 1.0F;
    public static final int REGENERATION_INTERVAL_TICKS = 10;

    private ManaService() { }

    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener((PlayerEvent.LoadFromFile event) -> {
            if (event.getEntity() instanceof ServerPlayer player) { reconcile(player); synchronize(player); }
        });
        bus.addListener((PlayerEvent.Clone event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                reconcile(player);
                update(player, pool(player).full());
                synchronize(player);
            }
        });
        bus.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) { reconcile(player); synchronize(player); }
        });
        // When a player starts seeing another player, only that viewer gets the tracked player's
        // current pool.
        bus.addListener((PlayerEvent.StartTracking event) -> {
            if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof Player tracked
                    && viewer.connection != null) {
                PacketDistributor.sendToPlayer(viewer, new ManaSyncPayload(tracked.getId(), pool(tracked)));
            }
        });
        bus.addListener(ManaService::onTick);
    }

    public static ManaPool pool(Player player) { return player.getData(RpgAttachments.MANA); }
    public static float current(Player player) {
        ManaPool pool = pool(player);
        // Creative players are reported at their maximum whatever the stored value.
        return player.getAbilities().instabuild ? pool.maximum() : pool.current();
    }
    public static float maximum(Player player) { return pool(player).maximum(); }
    public static boolean has(Player player, float amount) {
        return player.getAbilities().instabuild || pool(player).canSpend(amount) || healthCanCover(player, amount);
    }

    /**
     * The shortage is the cost minus current mana. Example: cost 3 with 1.5 stored gives 1.5,
     * allowed only when health is above 1.5, so the payment never drops health to zero.
     */
    private static boolean healthCanCover(Player player, float amount) {
        float shortage = (ManaPool.units(amount) - pool(player).currentUnits()) / (float) ManaPool.UNITS_PER_MANA;
        return shortage > 0
                && CombatTrainingService.has(player, "forbidden_strength")
                && player.isAlive() && player.getHealth() > shortage;
    }

    public static boolean tryConsume(ServerPlayer player, float amount) {
        if (player.getAbilities().instabuild) return true;
        ManaPool pool = pool(player);
        if (!pool.canSpend(amount)) {
            if (!healthCanCover(player, amount)) return false;
            float shortage = (ManaPool.units(amount) - pool.currentUnits()) / (float) ManaPool.UNITS_PER_MANA;
            // Health covers exactly the shortfall, and the pool is emptied to 0.
            player.setHealth(player.getHealth() - shortage);
            update(player, pool.withCurrent(0.0F));
            return true;
        }
        update(player, pool.spend(amount));
        return true;
    }

    public static void setCurrent(Player player, float amount) {
        ManaPool pool = pool(player);
        // Negative amounts become 0, and withCurrent trims amounts above the maximum.
        update(player, player.getAbilities().instabuild ? pool.full() : pool.withCurrent(Math.max(0.0F, amount)));
    }

    /** Rebuilds capacity from the base value plus talent and training bonuses. */
    public static void reconcile(ServerPlayer player) {
        // The talent bonus is floored at zero; the training bonus is added as returned.
        float maximum = BASE_MAXIMUM
                + Math.max(0, ClassTalentService.talentBonus(player, ClassTalentStat.STAMINA_CAPACITY))
                + CombatTrainingService.bonus(player, CombatSkillDefinition::capacity);
        ManaPool pool = pool(player).withMaximum(maximum);
        update(player, player.getAbilities().instabuild ? pool.full() : pool);
    }

    public static float regenerationPerSecond(int talentPercent) {
        // Example: talentPercent 50 gives 1.0 × 1.5 = 1.5 mana per second.
        return BASE_REGENERATION_PER_SECOND * (1.0F + Math.max(0, talentPercent) / 100.0F);
    }

    private static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) return;
        // Creative players are topped up every tick; others regenerate only on ticks divisible by
        // 10.
        if (!player.getAbilities().instabuild && player.tickCount % REGENERATION_INTERVAL_TICKS != 0) return;
        ManaPool pool = pool(player);
        // The per-second rate times 10/20 gives half a second's worth per interval; 1.5 per second
        // adds 0.75.
        ManaPool updated = player.getAbilities().instabuild ? pool.full() : pool.regenerate(
                (regenerationPerSecond(ClassTalentService.talentBonus(player, ClassTalentStat.STAMINA_REGEN))
                        + CombatTrainingService.bonus(player, CombatSkillDefinition::regeneration))
                        * REGENERATION_INTERVAL_TICKS / 20.0F);
        update(player, updated);
    }

    private static void update(Player player, ManaPool updated) {
        // An unchanged pool skips both the write and the network packet.
        if (updated.equals(pool(player))) return;
        player.setData(RpgAttachments.MANA, updated);
        if (player instanceof ServerPlayer server) synchronize(server);
    }

    private static void synchronize(ServerPlayer player) {
        // Players without a connection get no sync packet.
        if (player.connection != null) PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player, new ManaSyncPayload(player.getId(), pool(player)));
    }
}
