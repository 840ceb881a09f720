/*
 * Tracks bleeds per attacker-target pair in static memory and deals them as pulses from the server
 * tick. apply works out per-pulse damage from the triggering hit, rank and bleed talent, then
 * replaces the pair's state unless a stronger unexpired bleed exists. The tick handler deals each
 * due pulse inside BleedDamageContext, then counts it down or drops it. Deaths, logouts and server
 * stop clear state, and each change to a target resyncs its bleeding marker. register must run
 * once before any pulse is dealt.
 */
package com.elneren.megacore.skills;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Owns persistent, tick-scheduled bleed damage.
 */
public final class BleedingService {
    /**
     * Ticks between pulses; rank 3 gives 5 pulses, so 200 ticks in all.
     */
    public static final int BLEED_INTERVAL_TICKS = 40;
    public static final int MAX_RANK = 3;
    private static final int MAX_BLEED_DAMAGE_BONUS_PERCENT = 50;
    private static final Map<BleedKey, BleedState> BLEEDS = new HashMap<>();
    /**
     * Dead targets are queued here and purged at the start of the next server tick.
     */
    private static final Set<UUID> DEAD_TARGETS = new HashSet<>();
    /**
     * Per-attacker game time before which diagnose logs nothing, limiting logging to one line per
     * 20 ticks.
     */
    private static final Map<UUID, Long> NEXT_DIAGNOSTIC = new HashMap<>();

    private BleedingService() { }

    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(BleedingService::onServerTick);
        bus.addListener(BleedingService::onLivingDeath);
        bus.addListener(BleedingService::onPlayerLogout);
        bus.addListener(BleedingService::onServerStopped);
    }

    /** Schedules pulses for rank 1/2/3 (3/4/5 hits), with rank coefficients 0.10/0.11/0.12. */
    public static boolean apply(ServerPlayer attacker, LivingEntity target,
                                float triggeringPhysicalDamage, int requestedRank) {
        // Rejects dead, self, immune, non-finite or non-positive triggers, and logs the rejection.
        if (!target.isAlive() || target == attacker || isImmune(target)
                || !Float.isFinite(triggeringPhysicalDamage)
                || triggeringPhysicalDamage <= 0F) {
            diagnose(attacker, target, "rejected", triggeringPhysicalDamage,
                    requestedRank);
            return false;
        }
        // Example: rank 2, a 20-damage hit and a 30% talent give 4 pulses of 20 × 0.11 × 1.3 =
        // 2.86 each. Ranks 0 or 7 clamp to 1 or 3, and talent above 50% counts as 50.
        int rank = Math.clamp(requestedRank, 1, MAX_RANK);
        int pulses = pulsesForRank(rank);
        int bleedBonus = Math.min(MAX_BLEED_DAMAGE_BONUS_PERCENT,
                ClassTalentService.talentBonus(attacker,
                        ClassTalentStat.BLEED_DAMAGE));
        float damagePerPulse = triggeringPhysicalDamage
                * coefficientForRank(rank) * (1F + bleedBonus / 100F);
        if (!Float.isFinite(damagePerPulse) || damagePerPulse <= 0F) {
            return false;
        }
        long now = target.level().getGameTime();
        BleedKey key = new BleedKey(attacker.getUUID(), target.getUUID());
        BleedState previous = BLEEDS.get(key);
        // A weaker reapplication loses while the old bleed is unexpired. Within 0.001 it counts as
        // equal, so an equal or stronger hit restarts the full pulse count, with the first pulse
        // 40 ticks after applying.
        if (previous != null && bleedingExpiresAt(previous) > now
                && previous.damagePerPulse() > damagePerPulse + 0.001F) {
            return false;
        }
        BLEEDS.put(key, new BleedState(target.level().dimension(), attacker.getUUID(),
                pulses, damagePerPulse,
                now + BLEED_INTERVAL_TICKS));
        syncBleedingMarker(target.getServer(), target.getUUID());
        diagnose(attacker, target, "applied", triggeringPhysicalDamage, rank);
        return true;
    }

    private static void diagnose(ServerPlayer attacker, LivingEntity target,
                                 String result, float damage, int rank) {
        long now = attacker.level().getGameTime();
        // Defaults to Long.MIN_VALUE so an attacker's first call always logs.
        if (now < NEXT_DIAGNOSTIC.getOrDefault(attacker.getUUID(), Long.MIN_VALUE)) {
            return;
        }
        NEXT_DIAGNOSTIC.put(attacker.getUUID(), now + 20L);
        LogUtils.getLogger().info("[SkillBleed] {} target={} alive={} boss={} "
                        + "tagImmune={} hit={} rank={} marker={}",
                result, BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()),
                target.isAlive(), ActiveSkillEffects.isBoss(target),
                target.getType().is(BleedingTags.IMMUNE), damage, rank,
                bleedingRemainingTicks(target));
    }

    public static boolean isImmune(LivingEntity target) {
        return ActiveSkillEffects.isBoss(target)
                || target.getType().is(BleedingTags.IMMUNE);
    }

    public static int pulsesForRank(int requestedRank) {
        return Math.clamp(requestedRank, 1, MAX_RANK) + 2;
    }

    public static float coefficientForRank(int requestedRank) {
        return switch (Math.clamp(requestedRank, 1, MAX_RANK)) {
            case 1 -> 0.10F;
            case 2 -> 0.11F;
            default -> 0.12F;
        };
    }

    public static int durationTicksForRank(int requestedRank) {
        return pulsesForRank(requestedRank) * BLEED_INTERVAL_TICKS;
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (!DEAD_TARGETS.isEmpty()) {
            BLEEDS.keySet().removeIf(key -> DEAD_TARGETS.contains(key.target()));
            DEAD_TARGETS.clear();
        }
        // Loops over a copy because the loop itself removes and replaces entries in BLEEDS, which
        // the live map's iterator would reject.
        for (var entry : java.util.Map.copyOf(BLEEDS).entrySet()) {
            UUID targetId = entry.getKey().target();
            BleedState bleed = entry.getValue();
            // Skips entries already removed or replaced since the copy was taken.
            if (BLEEDS.get(entry.getKey()) != bleed) continue;
            ServerLevel level = server.getLevel(bleed.dimension());
            ServerPlayer attacker = server.getPlayerList()
                    .getPlayer(bleed.attacker());
            Entity rawTarget = level == null ? null : level.getEntity(targetId);
            // Drops the bleed when the stored dimension is not loaded, the target is missing there
            // or dead, or the attacker is offline.
            if (!(rawTarget instanceof LivingEntity target) || !target.isAlive()
                    || attacker == null) {
                BLEEDS.remove(entry.getKey(), bleed);
                syncBleedingMarker(server, targetId);
                continue;
            }
            long now = level.getGameTime();
            if (now < bleed.nextPulseAt()) continue;
            // Uses indirect magic damage with the attacker as both direct and causing entity.
            // Running it inside BleedDamageContext lets isActiveFor recognise the pulse.
            BleedDamageContext.run(attacker, () -> target.hurt(
                    target.damageSources().indirectMagic(attacker, attacker),
                    bleed.damagePerPulse()));
            level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, target.getX(),
                    target.getY(0.6D), target.getZ(), 4, 0.18D, 0.22D, 0.18D, 0.02D);
            // Example: 3 pulses left becomes 2 with the next pulse at now + 40. With 1 left, or if
            // this pulse killed the target, the entry is removed and the marker resynced. Both
            // calls pass the expected state, so they act only if the entry still holds it.
            if (bleed.pulsesRemaining() > 1 && target.isAlive()) {
                BLEEDS.replace(entry.getKey(), bleed, new BleedState(
                        bleed.dimension(), bleed.attacker(),
                        bleed.pulsesRemaining() - 1, bleed.damagePerPulse(),
                        now + BLEED_INTERVAL_TICKS));
            } else {
                BLEEDS.remove(entry.getKey(), bleed);
                syncBleedingMarker(server, targetId);
            }
        }
    }

    private static void onLivingDeath(LivingDeathEvent event) {
        // A dying player loses every bleed they cause; their UUID is also queued as a target.
        if (event.getEntity() instanceof ServerPlayer player) clearPlayerState(player);
        DEAD_TARGETS.add(event.getEntity().getUUID());
    }

    private static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clearPlayerState(player);
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        BLEEDS.clear();
        DEAD_TARGETS.clear();
        NEXT_DIAGNOSTIC.clear();
    }

    /**
     * Removes every bleed this player causes and resyncs each target that lost one.
     */
    public static void clearPlayerState(ServerPlayer player) {
        UUID playerId = player.getUUID();
        NEXT_DIAGNOSTIC.remove(playerId);
        java.util.Set<UUID> changedTargets = new java.util.HashSet<>();
        BLEEDS.keySet().removeIf(key -> {
            if (!key.attacker().equals(playerId)) return false;
            changedTargets.add(key.target());
            return true;
        });
        changedTargets.forEach(targetId -> syncBleedingMarker(
                player.getServer(), targetId));
    }

    /**
     * Takes the latest expiry among all attackers' bleeds on the target in its current dimension.
     * Gives 0 with none, and the difference is clamped to the int range.
     */
    static int bleedingRemainingTicks(LivingEntity target) {
        long now = target.level().getGameTime();
        long latestExpiry = BLEEDS.entrySet().stream()
                .filter(entry -> entry.getKey().target().equals(target.getUUID()))
                .filter(entry -> entry.getValue().dimension()
                        .equals(target.level().dimension()))
                .mapToLong(entry -> bleedingExpiresAt(entry.getValue()))
                .max()
                .orElse(now);
        return (int) Math.max(0L, Math.min(latestExpiry - now, Integer.MAX_VALUE));
    }

    /**
     * Counts the attackers holding a bleed entry on this target.
     */
    static int bleedingSourceCount(LivingEntity target) {
        return (int) BLEEDS.keySet().stream()
                .filter(key -> key.target().equals(target.getUUID()))
                .count();
    }

    /**
     * Game time of the last pulse: nextPulseAt + (remaining − 1) × 40, e.g. 1000 with 3 left gives
     * 1080.
     */
    private static long bleedingExpiresAt(BleedState bleed) {
        return bleed.nextPulseAt() + Math.max(0, bleed.pulsesRemaining() - 1)
                * (long) BLEED_INTERVAL_TICKS;
    }

    /**
     * Searches every level for the target and updates the first living match; does nothing when
     * the target is not loaded anywhere.
     */
    private static void syncBleedingMarker(MinecraftServer server, UUID targetId) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity rawTarget = level.getEntity(targetId);
            if (rawTarget instanceof LivingEntity target) {
                ClassDebuffEffects.syncBleeding(target,
                        bleedingRemainingTicks(target), bleedingSourceCount(target));
                return;
            }
        }
    }

    /**
     * One bleed per attacker-target pair, so several attackers can bleed the same target at once.
     */
    private record BleedKey(UUID attacker, UUID target) { }

    private record BleedState(ResourceKey<Level> dimension, UUID attacker,
                              int pulsesRemaining, float damagePerPulse,
                              long nextPulseAt) { }
}
