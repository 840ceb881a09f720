/*
 * Lets Creative players have wild hostile mobs attack them as if they were Survival players; this
 * is on by default and players can opt out. State is three static UUID-keyed collections:
 * opt-outs, forced mob-to-player bindings made when the player hits a mob, and natural targets the
 * mob chose itself. Each server tick checks forced bindings with CreativeAggroPolicy, clears those
 * that fail and re-applies the rest to both the goal target and the Brain memory. Entity ticks
 * record natural targets so an opt-out can clear them. All state is dropped on server start and
 * stop.
 */
package com.elneren.megacore.combat;

import com.elneren.megacore.MegaCore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.jetbrains.annotations.Nullable;

public final class CreativeAggroService {
    /**
     * Membership means the player opted out. Entries are dropped on logout or on leaving Creative,
     * so an opt-out lasts only while the player stays online in Creative.
     */
    private static final Set<UUID> DISABLED_PLAYERS = new HashSet<>();
    /**
     * Mob UUID to player UUID; one player per mob, and a later bind by another player replaces the
     * entry.
     */
    private static final Map<UUID, UUID> FORCED_TARGETS = new HashMap<>();
    /**
     * Mob UUID to the test player it chose on its own; read only by releasePlayerTargets and
     * pruned each tick.
     */
    private static final Map<UUID, UUID> NATURAL_TARGETS = new HashMap<>();

    private CreativeAggroService() {}

    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(CreativeAggroCommands::register);
        // Runs at HIGHEST priority, ahead of normal-priority listeners for these events.
        bus.addListener(EventPriority.HIGHEST, CreativeAggroService::onAttackEntity);
        bus.addListener(EventPriority.HIGHEST, CreativeAggroService::onIncomingDamage);
        bus.addListener(CreativeAggroService::onPlayerLogout);
        bus.addListener(CreativeAggroService::onServerStarted);
        bus.addListener(CreativeAggroService::onServerStopped);
        bus.addListener(CreativeAggroService::onServerTick);
        bus.addListener(CreativeAggroService::onEntityTick);
    }

    public static boolean isEnabled(ServerPlayer player) {
        // Aggro is on for any Creative non-spectator unless they opted out; the server-side game
        // mode is read.
        return player.gameMode.isCreative()
                && !player.isSpectator()
                && !DISABLED_PLAYERS.contains(player.getUUID());
    }

    public static boolean enable(ServerPlayer player) {
        return DISABLED_PLAYERS.remove(player.getUUID());
    }

    public static boolean disable(ServerPlayer player) {
        boolean changed = DISABLED_PLAYERS.add(player.getUUID());
        releasePlayerTargets(player.getServer(), player.getUUID());
        return changed;
    }

    public static boolean isCombatTestPlayer(Player player) {
        return player instanceof ServerPlayer serverPlayer
                && isEnabled(serverPlayer)
                && player.isAlive();
    }

    /**
     * Whether the current wild hostile actor may treat this Creative tester
     * like a Survival player when picking its target.
     */
    public static boolean shouldTreatAsSurvivalForAi(Player player) {
        // False whenever no Mob is the current WildHostileCombatPolicy actor, and false when a
        // Survival player already targeted by that mob takes priority.
        return isCombatTestPlayer(player)
                && WildHostileCombatPolicy.actor() instanceof Mob mob
                && isEligible(mob)
                && mob.isAlive()
                && mob.level() == player.level()
                && mob.distanceToSqr(player) <= CreativeAggroPolicy.MAX_DISTANCE_SQUARED
                && !hasSurvivalPlayerPriority(mob, (ServerPlayer) player);
    }

    public static boolean isForcedTarget(Mob mob, Player player) {
        // No binding makes get return null, and equals(null) is false.
        return player.getUUID().equals(FORCED_TARGETS.get(mob.getUUID()));
    }

    private static void onAttackEntity(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getTarget() instanceof Mob mob) {
            tryBind(player, mob);
        }
    }

    /**
     * The source entity is the damage owner, so projectiles from the player also bind the hit mob.
     */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        Entity attacker = event.getSource().getEntity();
        if (attacker instanceof ServerPlayer player
                && event.getEntity() instanceof Mob mob) {
            tryBind(player, mob);
        }
    }

    private static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DISABLED_PLAYERS.remove(player.getUUID());
            releasePlayerTargets(player.getServer(), player.getUUID());
        }
    }

    private static void onServerStarted(ServerStartedEvent event) {
        clearRuntimeState();
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        clearRuntimeState();
    }

    /**
     * Order matters: expired opt-outs are released first, then natural entries whose mob is not
     * loaded in any level are pruned, then each forced binding is rechecked. The explicit iterator
     * allows removal during the loop.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        clearExpiredOverrides(server);
        NATURAL_TARGETS.entrySet().removeIf(entry -> findMob(server, entry.getKey()) == null);
        Iterator<Map.Entry<UUID, UUID>> iterator =
                FORCED_TARGETS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, UUID> binding = iterator.next();
            Mob mob = findMob(server, binding.getKey());
            ServerPlayer player = server.getPlayerList().getPlayer(binding.getValue());
            // With player null this still reports any other Survival target, though hold is false
            // anyway.
            boolean survivalPriority = mob != null
                    && hasSurvivalPlayerPriority(mob, player);
            boolean hold = mob != null
                    && player != null
                    && isEligible(mob)
                    && CreativeAggroPolicy.shouldHold(
                    isEnabled(player),
                    player.gameMode.isCreative(),
                    player.isSpectator(),
                    player.isAlive(),
                    mob.isAlive(),
                    mob.level() == player.level(),
                    mob.distanceToSqr(player),
                    survivalPriority);
            if (!hold) {
                // clearForcedTarget does nothing if the mob or player is gone, but the entry is
                // still removed.
                clearForcedTarget(mob, player);
                iterator.remove();
                continue;
            }
            // Re-applied every tick, so any target change by the mob's own AI is overwritten on
            // the next server tick.
            enforceTarget(mob, player);
        }
    }

    private static void onEntityTick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof Mob mob && !mob.level().isClientSide) {
            // Fall back to the Brain's attack target when the goal target is not a player.
            LivingEntity target = mob.getTarget();
            // Brain-driven mobs may leave the goal target unset while their ATTACK_TARGET memory
            // holds the player.
            if (!(target instanceof Player)) {
                target = brainTarget(mob);
            }
            if (target instanceof ServerPlayer player
                    && isCombatTestPlayer(player)
                    && isEligible(mob)) {
                NATURAL_TARGETS.put(mob.getUUID(), player.getUUID());
            } else {
                NATURAL_TARGETS.remove(mob.getUUID());
            }
        }
    }

    /**
     * Refuses to bind while the mob already targets another live Survival player. Callers ignore
     * the result.
     */
    private static boolean tryBind(ServerPlayer player, Mob mob) {
        if (!isCombatTestPlayer(player)
                || !mob.isAlive()
                || mob.level() != player.level()
                || !isEligible(mob)
                || hasSurvivalPlayerPriority(mob, player)) {
            return false;
        }
        UUID previous = FORCED_TARGETS.put(mob.getUUID(), player.getUUID());
        enforceTarget(mob, player);
        // put returns the previous player, so only a new or changed binding is logged and repeated
        // hits stay quiet.
        if (!player.getUUID().equals(previous)) {
            MegaCore.LOGGER.info("Creative aggro bound {} ({}) to player {}",
                    mob.getDisplayName().getString(), mob.getUUID(),
                    player.getGameProfile().getName());
        }
        return true;
    }

    private static boolean isEligible(Mob mob) {
        return WildHostileCombatPolicy.wildHostile(mob);
    }

    private static void enforceTarget(Mob mob, ServerPlayer player) {
        // Compared first so the setter is not called each tick when nothing changed.
        if (mob.getTarget() != player) {
            mob.setTarget(player);
        }
        // Keep the goal target and the Brain's attack target memory in sync.
        if (mob.getBrain().checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED)
                && mob.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null) != player) {
            mob.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, player);
        }
    }

    /**
     * True when the goal target or Brain target is a different live, non-spectator, non-Creative
     * player; with forcedPlayer null, any such player counts.
     */
    private static boolean hasSurvivalPlayerPriority(Mob mob,
                                                     @Nullable ServerPlayer forcedPlayer) {
        if (isOtherSurvivalPlayer(mob.getTarget(), forcedPlayer)) {
            return true;
        }
        return isOtherSurvivalPlayer(brainTarget(mob), forcedPlayer);
    }

    private static @Nullable LivingEntity brainTarget(Mob mob) {
        Optional<LivingEntity> memory =
                mob.getBrain().getMemoryInternal(MemoryModuleType.ATTACK_TARGET);
        // The Optional itself is null when the Brain has not registered ATTACK_TARGET, which is
        // why both cases become null.
        return memory == null ? null : memory.orElse(null);
    }

    private static boolean isOtherSurvivalPlayer(@Nullable LivingEntity target,
                                                 @Nullable ServerPlayer forcedPlayer) {
        return target instanceof ServerPlayer player
                && player != forcedPlayer
                && player.isAlive()
                && !player.isSpectator()
                && !player.gameMode.isCreative();
    }

    /**
     * Example: a player opts out, then switches to Survival; the entry is removed, so returning to
     * Creative turns aggro back on.
     */
    private static void clearExpiredOverrides(MinecraftServer server) {
        Iterator<UUID> iterator = DISABLED_PLAYERS.iterator();
        while (iterator.hasNext()) {
            UUID playerId = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player == null) {
                iterator.remove();
                releasePlayerTargets(server, playerId);
                continue;
            }
            if (!player.gameMode.isCreative() || player.isSpectator()) {
                iterator.remove();
                releasePlayerTargets(server, playerId);
            }
        }
    }

    /**
     * Natural and forced entries for the player are both cleared, and the mob's own targeting of
     * that player is reset in each case.
     */
    private static void releasePlayerTargets(MinecraftServer server, UUID playerId) {
        NATURAL_TARGETS.entrySet().removeIf(entry -> {
            if (!playerId.equals(entry.getValue())) {
                return false;
            }
            clearForcedTarget(findMob(server, entry.getKey()),
                    server.getPlayerList().getPlayer(playerId));
            return true;
        });
        Iterator<Map.Entry<UUID, UUID>> iterator =
                FORCED_TARGETS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, UUID> binding = iterator.next();
            if (!playerId.equals(binding.getValue())) continue;
            Mob mob = findMob(server, binding.getKey());
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            clearForcedTarget(mob, player);
            iterator.remove();
        }
    }

    /**
     * Only values pointing at this player are cleared, so a mob's aim at anyone else is left
     * alone. Last-hurt-by is cleared too, since vanilla's HurtByTargetGoal retargets from it.
     */
    private static void clearForcedTarget(@Nullable Mob mob,
                                          @Nullable ServerPlayer player) {
        if (mob == null || player == null) return;
        if (mob.getTarget() == player) {
            mob.setTarget(null);
        }
        if (brainTarget(mob) == player) {
            mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        }
        if (mob.getLastHurtByMob() == player) {
            mob.setLastHurtByMob(null);
        }
    }

    /**
     * Searches every level in turn, and the server tick calls this for each map entry.
     */
    private static @Nullable Mob findMob(MinecraftServer server, UUID mobId) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(mobId);
            if (entity instanceof Mob mob) return mob;
        }
        return null;
    }

    /**
     * The static collections outlive a single server, so clearing on both start and stop keeps a
     * restarted integrated server from inheriting stale UUIDs.
     */
    private static void clearRuntimeState() {
        DISABLED_PLAYERS.clear();
        FORCED_TARGETS.clear();
        NATURAL_TARGETS.clear();
    }
}
