/*
 * Runs the Lifestealer ritual fight. Breaking the skull at the player's ritual spot spawns the
 * Lifestealer and claims it as the player's quest boss. When its true form joins the world near
 * that boss, a pending transition is recorded and claimed on a later tick. tick also re-binds
 * players whose bound boss is gone to a live true form near the ritual spot.
 * ensureRitualAvailable, called from the encounter updates, puts the skull back after the spot has
 * been empty long enough. The two static maps hold per-player state keyed by player UUID; reset
 * and cancelPlayer clear it, and register must run for the event handlers to fire.
 */
package com.elneren.megabic.quest;

import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.QuestTargetingService;

import java.util.Comparator;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class LifestealerRitualEvents {
    private static final ResourceLocation LIFESTEALER_SKULL = ResourceLocation.fromNamespaceAndPath(
            "born_in_chaos_v1",
            "lifestealer_skull"
    );
    private static final ResourceLocation LIFESTEALER = ResourceLocation.fromNamespaceAndPath(
            "born_in_chaos_v1",
            "lifestealer"
    );
    private static final ResourceLocation LIFESTEALER_TRUE_FORM = ResourceLocation.fromNamespaceAndPath(
            "born_in_chaos_v1",
            "lifestealer_true_form"
    );

    /**
     * A transition can be claimed from one tick after the true form joins until 40 ticks after it
     * joins.
     */
    private static final int TRANSITION_WINDOW_TICKS = 40;
    /**
     * The ritual spot must stay empty this many ticks before the skull is put back.
     */
    private static final int RITUAL_RECOVERY_TICKS = 100;
    /**
     * 64 blocks squared is 4096; players farther than this from the ritual spot get no
     * restoration, and their empty-since time is dropped.
     */
    private static final double RECOVERY_DISTANCE_SQUARED = 64.0 * 64.0;
    /**
     * Half-extents for the true-form search box. Inflating the ritual block by 20, 12 and 20 gives
     * a box 41 blocks wide, 25 tall and 41 deep.
     */
    private static final double PHASE_RECONCILE_HORIZONTAL_DISTANCE = 20.0;
    private static final double PHASE_RECONCILE_VERTICAL_DISTANCE = 12.0;
    /**
     * At most one pending transition per player; a later true-form join for the same player
     * replaces the earlier entry.
     */
    private static final Map<UUID, PendingTransition> TRANSITIONS = new HashMap<>();
    /**
     * Server tick at which each player's ritual spot was first seen empty; entries are removed
     * whenever the spot is known not to need restoring.
     */
    private static final Map<UUID, Integer> MISSING_SINCE = new HashMap<>();

    private LifestealerRitualEvents() {
    }

    /**
     * Without this call, skull breaks and true-form joins are never handled.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(LifestealerRitualEvents::onBlockBreak);
        NeoForge.EVENT_BUS.addListener(LifestealerRitualEvents::onEntityJoin);
    }

    static void reset() {
        TRANSITIONS.clear();
        MISSING_SINCE.clear();
    }

    static void cancelPlayer(UUID playerId) {
        TRANSITIONS.remove(playerId);
        MISSING_SINCE.remove(playerId);
    }

    /**
     * Reconciliation runs first; a player it re-binds has their pending transition removed before
     * the loop below reaches it.
     */
    static void tick(MinecraftServer server) {
        reconcileActiveEncounters(server);
        int now = server.getTickCount();
        Iterator<Map.Entry<UUID, PendingTransition>> iterator = TRANSITIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingTransition> entry = iterator.next();
            PendingTransition transition = entry.getValue();
            // Entries past their expiry are dropped. With a join at tick 1000, the entry is
            // skipped at 1000, claim attempts run from 1001 to 1040, and it is removed at 1041.
            if (transition.expiresAtTick() < now) {
                iterator.remove();
                continue;
            }
            if (transition.claimAfterTick() > now) {
                continue;
            }

            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            ServerLevel level = server.getLevel(transition.dimension());
            // If the level or entity cannot be found, the entry stays and is retried until it
            // expires.
            Entity entity = level == null ? null : level.getEntity(transition.entityId());
            // A failed claim or an offline player also leaves the entry for a later tick.
            if (entity instanceof LivingEntity living
                    && player != null
                    && QuestTargetingService.claimExternallySummonedQuestBoss(
                    player,
                    LifestealerCryptLocationProvider.BOSS_QUEST,
                    living
            )) {
                iterator.remove();
                MISSING_SINCE.remove(player.getUUID());
            }
        }
    }

    /**
     * For each player with the boss quest active and no live bound target in their instance,
     * claims the nearest live true form near their ritual spot. Both maps are cleared for the
     * player when the claim succeeds.
     */
    private static void reconcileActiveEncounters(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (QuestProgress.status(player, LifestealerCryptLocationProvider.BOSS_QUEST)
                    != QuestStatus.ACTIVE
            ) {
                continue;
            }

            ServerLevel level = LifestealerCryptLocationProvider.targetLevel(player);
            if (level == null || hasLiveTarget(player, level)) {
                continue;
            }

            BlockPos ritualAnchor = ritualAnchor(level, player);
            LivingEntity trueForm = ritualAnchor == null
                    ? null
                    : findLiveTrueForm(level, ritualAnchor);
            if (trueForm == null || !QuestTargetingService.claimExternallySummonedQuestBoss(
                    player,
                    LifestealerCryptLocationProvider.BOSS_QUEST,
                    trueForm
            )) {
                continue;
            }

            TRANSITIONS.remove(player.getUUID());
            MISSING_SINCE.remove(player.getUUID());
        }
    }

    /**
     * Only living entities whose registry key is the true form count. Of these, the one nearest
     * the ritual block's centre wins, and null is returned when there is none.
     */
    private static LivingEntity findLiveTrueForm(
            ServerLevel level,
            BlockPos ritualAnchor
    ) {
        return level.getEntitiesOfClass(
                        LivingEntity.class,
                        new AABB(ritualAnchor).inflate(
                                PHASE_RECONCILE_HORIZONTAL_DISTANCE,
                                PHASE_RECONCILE_VERTICAL_DISTANCE,
                                PHASE_RECONCILE_HORIZONTAL_DISTANCE
                        ),
                        candidate -> candidate.isAlive()
                                && LIFESTEALER_TRUE_FORM.equals(
                                BuiltInRegistries.ENTITY_TYPE.getKey(candidate.getType())
                        )
                ).stream()
                .min(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(
                        ritualAnchor.getX() + 0.5,
                        ritualAnchor.getY() + 0.5,
                        ritualAnchor.getZ() + 0.5
                )))
                .orElse(null);
    }

    /**
     * The checks run in order and each returns early. The first removes the timer for players
     * beyond 64 blocks. The second stops while a fight is under way, and the third stops when the
     * skull is already present. Only an air block at the ritual spot starts or advances the empty
     * timer.
     */
    static void ensureRitualAvailable(ServerPlayer player, ServerLevel level, BlockPos ritualAnchor) {
        UUID playerId = player.getUUID();
        if (player.distanceToSqr(
                ritualAnchor.getX() + 0.5,
                ritualAnchor.getY() + 0.5,
                ritualAnchor.getZ() + 0.5
        ) > RECOVERY_DISTANCE_SQUARED
        ) {
            MISSING_SINCE.remove(playerId);
            return;
        }

        // A pending transition or a live bound boss means the fight is in progress, so the skull
        // must not come back.
        if (TRANSITIONS.containsKey(playerId) || hasLiveTarget(player, level)) {
            MISSING_SINCE.remove(playerId);
            return;
        }

        if (LIFESTEALER_SKULL.equals(BuiltInRegistries.BLOCK.getKey(level.getBlockState(ritualAnchor).getBlock()))) {
            MISSING_SINCE.remove(playerId);
            return;
        }

        // Any other block at the spot is left alone, and the timer is left unchanged.
        if (!level.getBlockState(ritualAnchor).isAir()) {
            return;
        }

        int now = level.getServer().getTickCount();
        // The first empty sighting records the current tick. If the spot was first seen empty at
        // 2000, the skull returns on the first call at 2100 or later.
        int missingSince = MISSING_SINCE.computeIfAbsent(playerId, ignored -> now);
        if (now - missingSince < RITUAL_RECOVERY_TICKS) {
            return;
        }

        Optional<Block> skull = BuiltInRegistries.BLOCK.getOptional(LIFESTEALER_SKULL);
        // If the skull block is not registered, nothing is placed and the timer keeps running.
        if (skull.isEmpty()) {
            return;
        }
        // The old target binding is cleared before the skull returns, so the next break starts a
        // fresh claim.
        QuestProgress.clearTargetEntityBinding(
                player,
                LifestealerCryptLocationProvider.BOSS_QUEST
        );
        level.setBlock(ritualAnchor, skull.get().defaultBlockState(), Block.UPDATE_CLIENTS);
        MISSING_SINCE.remove(playerId);
        player.displayClientMessage(
                Component.translatable("message.megabic.lifestealer.restored"),
                false
        );
    }

    /**
     * Acts only on a server-side break of the skull by a player whose boss quest is active and not
     * awaiting hand-in, and only at that player's own ritual spot.
     */
    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getPlayer() instanceof ServerPlayer player)
        ) {
            return;
        }
        if (!LIFESTEALER_SKULL.equals(BuiltInRegistries.BLOCK.getKey(event.getState().getBlock()))
                || QuestProgress.status(player, LifestealerCryptLocationProvider.BOSS_QUEST)
                != QuestStatus.ACTIVE
                || QuestService.isAwaitingNpcTurnIn(
                player,
                LifestealerCryptLocationProvider.BOSS_QUEST
        )
        ) {
            return;
        }

        BlockPos ritualAnchor = ritualAnchor(level, player);
        if (ritualAnchor == null || !ritualAnchor.equals(event.getPos())) {
            return;
        }

        // While a boss is alive or a transition is pending, the break is cancelled so the skull
        // stays put.
        if (hasLiveTarget(player, level) || TRANSITIONS.containsKey(player.getUUID())) {
            event.setCanceled(true);
            return;
        }

        // Without the Lifestealer entity type, the break is cancelled so the skull is not lost.
        Optional<EntityType<?>> lifestealer = BuiltInRegistries.ENTITY_TYPE.getOptional(LIFESTEALER);
        if (lifestealer.isEmpty()) {
            event.setCanceled(true);
            return;
        }

        // Spawns the Lifestealer two blocks in -z from the ritual spot, with the TRIGGERED spawn
        // type.
        Entity spawned = lifestealer.get().spawn(
                level,
                entity -> {
                },
                ritualAnchor.offset(0, 0, -2),
                MobSpawnType.TRIGGERED,
                true,
                false
        );
        // If the spawn failed or the claim was refused, any spawned entity is discarded and the
        // break is cancelled, so the player can break the skull again.
        if (!(spawned instanceof LivingEntity living)
                || !QuestTargetingService.claimExternallySummonedQuestBoss(
                player,
                LifestealerCryptLocationProvider.BOSS_QUEST,
                living
        )) {
            if (spawned != null) {
                spawned.discard();
            }
            event.setCanceled(true);
            return;
        }
        // On success the break goes ahead and the skull is gone; any empty-since time is dropped.
        MISSING_SINCE.remove(player.getUUID());
    }

    /**
     * When a true form joins a server level, looks for the first player with the boss quest active
     * whose bound target is a Lifestealer they own within 5 blocks (distance squared 25). That
     * player gets a pending transition and the search stops. The claim itself is left to tick,
     * from the next tick on.
     */
    private static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity living)
                || !LIFESTEALER_TRUE_FORM.equals(BuiltInRegistries.ENTITY_TYPE.getKey(living.getType()))
        ) {
            return;
        }

        MinecraftServer server = level.getServer();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (QuestProgress.status(player, LifestealerCryptLocationProvider.BOSS_QUEST)
                    != QuestStatus.ACTIVE
            ) {
                continue;
            }
            UUID currentId = QuestProgress.targetEntityUuid(
                    player,
                    LifestealerCryptLocationProvider.BOSS_QUEST
            ).orElse(null);
            Entity current = currentId == null ? null : level.getEntity(currentId);
            if (!(current instanceof LivingEntity shell)
                    || !LIFESTEALER.equals(BuiltInRegistries.ENTITY_TYPE.getKey(shell.getType()))
                    || !QuestTargetingService.isOwnedQuestBoss(
                    player,
                    LifestealerCryptLocationProvider.BOSS_QUEST,
                    shell
            )
                    || shell.distanceToSqr(living) > 25.0
            ) {
                continue;
            }

            int now = server.getTickCount();
            TRANSITIONS.put(
                    player.getUUID(),
                    new PendingTransition(
                            level.dimension(),
                            living.getUUID(),
                            now + 1,
                            now + TRANSITION_WINDOW_TICKS
                    )
            );
            return;
        }
    }

    /**
     * Resolves the bound target UUID only in the given level, so it returns false when no target
     * is bound, the target is in another level, or the target is dead.
     */
    private static boolean hasLiveTarget(ServerPlayer player, ServerLevel level) {
        UUID targetId = QuestProgress.targetEntityUuid(
                player,
                LifestealerCryptLocationProvider.BOSS_QUEST
        ).orElse(null);
        Entity target = targetId == null ? null : level.getEntity(targetId);
        return target instanceof LivingEntity living && living.isAlive();
    }

    /**
     * Applies the arena offsets before flooring; because the offsets are whole numbers, the result
     * equals the encounter service's ritual spot. A gate at (10.7, 64.2, -3.5) gives (10, 49, 48).
     */
    private static BlockPos ritualAnchor(ServerLevel level, ServerPlayer player) {
        QuestTarget gate = LifestealerCryptLocationProvider.savedGate(level, player.getUUID());
        if (gate == null || !level.dimension().location().equals(gate.dimension())) {
            return null;
        }
        return BlockPos.containing(
                gate.x(),
                gate.y() + LifestealerCryptLocationProvider.ARENA_OFFSET_Y,
                gate.z() + LifestealerCryptLocationProvider.ARENA_OFFSET_Z
        );
    }

    /**
     * Dimension and UUID of the joined true form, plus the tick range during which tick may try to
     * claim it.
     */
    private record PendingTransition(
            ResourceKey<Level> dimension,
            UUID entityId,
            int claimAfterTick,
            int expiresAtTick
    ) {
    }
}
