/*
 * Links breaking the infernal pumpkin at the boss anchor to the Sir Pumpkinhead entities that
 * appear afterwards, so they can be claimed as the player's boss target. It also puts the pumpkin
 * back when it goes missing. Breaking the pumpkin records a pending claim for that anchor, and a
 * mounted Sir Pumpkinhead that joins within 3 blocks during the claim window is claimed and leaves
 * a transition entry. When an owned mounted one leaves the level, a transition entry at its
 * position lets a horseless one that joins nearby be claimed. Entries sit in static maps keyed by
 * dimension and position, and tick drops them after their expiry tick, as do cancelPlayer and
 * reset.
 */
package com.elneren.megabic.quest;

import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.QuestTargetingService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class PumpkinRitualEvents {
    private static final ResourceLocation INFERNAL_PUMPKIN = ResourceLocation.fromNamespaceAndPath(
            "born_in_chaos_v1",
            "infernal_evil_pumpkin_s"
    );
    private static final ResourceLocation SIR_PUMPKINHEAD = ResourceLocation.fromNamespaceAndPath(
            "born_in_chaos_v1",
            "sir_pumpkinhead"
    );
    private static final ResourceLocation SIR_PUMPKINHEAD_WITHOUT_HORSE = ResourceLocation.fromNamespaceAndPath(
            "born_in_chaos_v1",
            "sir_pumpkinhead_without_horse"
    );
    /**
     * Windows in server ticks at 20 per second: a claim must follow within 1 second of the break,
     * a transition within 10 seconds, and the pumpkin is restored after 5 seconds of absence.
     */
    private static final int CLAIM_WINDOW_TICKS = 20;
    private static final int TRANSITION_WINDOW_TICKS = 20 * 10;
    private static final int RITUAL_RECOVERY_TICKS = 20 * 5;
    /**
     * 64 blocks squared (4096); farther from the anchor, nothing is restored and the restore timer
     * is reset.
     */
    private static final double RECOVERY_DISTANCE_SQUARED = 64.0 * 64.0;

    /**
     * Claims waiting for a mounted Sir Pumpkinhead, keyed by the broken pumpkin's anchor; a second
     * break at the same anchor replaces the entry.
     */
    private static final Map<RitualKey, PendingRitual> PENDING =
            new HashMap<>();
    /**
     * Claims waiting for the horseless form, keyed by the anchor or by the position where the
     * mounted boss left the level.
     */
    private static final Map<RitualKey, PendingRitual> TRANSITIONS =
            new HashMap<>();
    /**
     * Server tick at which each player's anchor was first seen empty; the entry is removed
     * whenever the pumpkin, a claim or a live boss is present.
     */
    private static final Map<UUID, Integer> MISSING_SINCE =
            new HashMap<>();

    private PumpkinRitualEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(PumpkinRitualEvents::onBlockBreak);
        NeoForge.EVENT_BUS.addListener(PumpkinRitualEvents::onEntityJoin);
        NeoForge.EVENT_BUS.addListener(PumpkinRitualEvents::onEntityLeave);
    }

    static void reset() {
        PENDING.clear();
        TRANSITIONS.clear();
        MISSING_SINCE.clear();
    }

    /**
     * An entry survives through its expiry tick: one expiring at 1020 is kept at tick 1020 and
     * removed at tick 1021.
     */
    static void tick(MinecraftServer server) {
        int now = server.getTickCount();
        PENDING.values()
                .removeIf(pending -> pending.expiresAtTick() < now);
        TRANSITIONS.values()
                .removeIf(pending -> pending.expiresAtTick() < now);
    }

    /**
     * Drops every pending claim, every transition and the restore timer belonging to one player.
     */
    static void cancelPlayer(UUID playerId) {
        PENDING.values()
                .removeIf(pending -> pending.playerId().equals(playerId));
        TRANSITIONS.values()
                .removeIf(pending -> pending.playerId().equals(playerId));
        MISSING_SINCE.remove(playerId);
    }

    static void ensureRitualAvailable(
            ServerPlayer player,
            ServerLevel level,
            BlockPos ritualAnchor
    ) {
        UUID playerId = player.getUUID();
        // The delay is counted only while the player stays within the recovery radius; stepping
        // out restarts it.
        if (player.distanceToSqr(
                ritualAnchor.getX() + 0.5,
                ritualAnchor.getY() + 0.5,
                ritualAnchor.getZ() + 0.5
        ) > RECOVERY_DISTANCE_SQUARED) {
            MISSING_SINCE.remove(playerId);
            return;
        }
        // A pending claim, a transition or a living bound boss means the pumpkin was broken for a
        // fight, so it is not put back.
        if (hasPending(PENDING, playerId)
                || hasPending(TRANSITIONS, playerId)
                || hasLiveTarget(player, level)) {
            MISSING_SINCE.remove(playerId);
            return;
        }

        ResourceLocation actual = BuiltInRegistries.BLOCK.getKey(
                level.getBlockState(ritualAnchor).getBlock()
        );
        if (INFERNAL_PUMPKIN.equals(actual)) {
            MISSING_SINCE.remove(playerId);
            return;
        }
        // Any other block at the anchor stops the restore but leaves the timer as it is.
        if (!level.getBlockState(ritualAnchor).isAir()) {
            return;
        }

        int now = level.getServer().getTickCount();
        // The first empty check stores the tick. With calls every 5 ticks from the encounter
        // service, an anchor first seen empty at tick 1000 is refilled on the first call at tick
        // 1100 or later.
        int missingSince = MISSING_SINCE.computeIfAbsent(
                playerId,
                ignored -> now
        );
        if (now - missingSince < RITUAL_RECOVERY_TICKS) {
            return;
        }

        Optional<Block> pumpkin = BuiltInRegistries.BLOCK.getOptional(
                INFERNAL_PUMPKIN
        );
        // If the block is not registered, nothing is placed and the timer keeps running.
        if (pumpkin.isEmpty()) {
            return;
        }
        QuestProgress.clearTargetEntityBinding(
                player,
                PumpkinManorLocationProvider.BOSS_QUEST
        );
        // Flag 2 updates clients without neighbour updates; the timer is then removed so a later
        // absence starts a fresh count.
        level.setBlock(ritualAnchor, pumpkin.get().defaultBlockState(), 2);
        MISSING_SINCE.remove(playerId);
        player.displayClientMessage(
                Component.translatable("message.megabic.pumpkin.restored"),
                false
        );
    }

    /**
     * Creates a pending claim only when a player with the boss quest active breaks the infernal
     * pumpkin exactly at the boss anchor of their own saved gate in this level.
     */
    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        ResourceLocation brokenId = BuiltInRegistries.BLOCK.getKey(
                event.getState().getBlock()
        );
        if (!INFERNAL_PUMPKIN.equals(brokenId)
                || QuestProgress.status(
                player,
                PumpkinManorLocationProvider.BOSS_QUEST
        ) != QuestStatus.ACTIVE) {
            return;
        }

        QuestTarget gate = PumpkinManorLocationProvider.savedGate(
                level,
                player.getUUID()
        );
        if (gate == null || !level.dimension().location().equals(gate.dimension())) {
            return;
        }

        // The anchor comes from the gate, not from the broken position, so breaking an infernal
        // pumpkin anywhere else does not count.
        BlockPos anchor = BlockPos.containing(
                PumpkinManorLocationProvider.bossAnchor(gate).x(),
                PumpkinManorLocationProvider.bossAnchor(gate).y(),
                PumpkinManorLocationProvider.bossAnchor(gate).z()
        );
        if (!anchor.equals(event.getPos())) {
            return;
        }

        // The claim window ends 20 ticks after the break, so a break at tick 1000 expires at 1020.
        PENDING.put(
                new RitualKey(level.dimension(), anchor),
                new PendingRitual(
                        player.getUUID(),
                        level.getServer().getTickCount() + CLAIM_WINDOW_TICKS
                )
        );
        MISSING_SINCE.remove(player.getUUID());
    }

    /**
     * The mounted form is matched against pending breaks and the horseless form against
     * transitions; all other entities are ignored.
     */
    private static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }

        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(
                living.getType()
        );
        if (SIR_PUMPKINHEAD.equals(entityId)) {
            claimFrom(level, living, PENDING, true);
        } else if (SIR_PUMPKINHEAD_WITHOUT_HORSE.equals(entityId)) {
            claimFrom(level, living, TRANSITIONS, false);
        }
    }

    /**
     * Only the first entry found in the same dimension within 3 blocks (squared distance at most
     * 9) is tried, and the method returns whether or not the claim succeeds. An entry is removed
     * only on a successful claim; a failed one stays until it expires.
     */
    private static void claimFrom(
            ServerLevel level,
            LivingEntity living,
            Map<RitualKey, PendingRitual> candidates,
            boolean expectTransition
    ) {
        Iterator<Map.Entry<RitualKey, PendingRitual>> iterator =
                candidates.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<RitualKey, PendingRitual> entry = iterator.next();
            RitualKey key = entry.getKey();
            if (!key.dimension().equals(level.dimension())
                    || key.position().distSqr(living.blockPosition()) > 9.0) {
                continue;
            }

            // The owner may be offline, in which case getPlayer returns null and nothing is
            // claimed.
            ServerPlayer player = level.getServer()
                    .getPlayerList()
                    .getPlayer(entry.getValue().playerId());
            if (player != null && QuestTargetingService.claimExternallySummonedQuestBoss(
                    player,
                    PumpkinManorLocationProvider.BOSS_QUEST,
                    living
            )) {
                iterator.remove();
                // expectTransition is true only when PENDING is being iterated, so this put never
                // changes the map being iterated; the transition reuses the same anchor key.
                if (expectTransition) {
                    TRANSITIONS.put(
                            key,
                            new PendingRitual(
                                    player.getUUID(),
                                    level.getServer().getTickCount()
                                            + TRANSITION_WINDOW_TICKS
                            )
                    );
                }
            }
            return;
        }
    }

    /**
     * When a mounted Sir Pumpkinhead owned as the boss of an online player leaves the level, a
     * transition is recorded for the first such owner at its last block position, so its horseless
     * form can be claimed there.
     */
    private static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity living)
                || !SIR_PUMPKINHEAD.equals(BuiltInRegistries.ENTITY_TYPE.getKey(
                living.getType()
        ))) {
            return;
        }

        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (QuestTargetingService.isOwnedQuestBoss(
                    player,
                    PumpkinManorLocationProvider.BOSS_QUEST,
                    living
            )) {
                // An immutable copy is stored so the key's hash and equality stay fixed while it
                // is in the map.
                TRANSITIONS.put(
                        new RitualKey(
                                level.dimension(),
                                living.blockPosition().immutable()
                        ),
                        new PendingRitual(
                                player.getUUID(),
                                level.getServer().getTickCount()
                                        + TRANSITION_WINDOW_TICKS
                        )
                );
                return;
            }
        }
    }

    /**
     * True if any entry in the map belongs to the player, at any position.
     */
    private static boolean hasPending(
            Map<RitualKey, PendingRitual> pending,
            UUID playerId
    ) {
        return pending.values().stream()
                .anyMatch(value -> value.playerId().equals(playerId));
    }

    /**
     * The bound entity is looked up only in the given level; a missing, dead or non-living target
     * counts as no live target.
     */
    private static boolean hasLiveTarget(
            ServerPlayer player,
            ServerLevel level
    ) {
        UUID targetId = QuestProgress
                .targetEntityUuid(player, PumpkinManorLocationProvider.BOSS_QUEST)
                .orElse(null);
        Entity target = targetId == null ? null : level.getEntity(targetId);
        return target instanceof LivingEntity living && living.isAlive();
    }

    /**
     * Equality by dimension and block position lets a later event at the same spot replace an
     * earlier entry.
     */
    private record RitualKey(ResourceKey<Level> dimension, BlockPos position) {
    }

    /**
     * expiresAtTick is an absolute server tick count, compared against getTickCount in tick.
     */
    private record PendingRitual(UUID playerId, int expiresAtTick) {
    }
}
