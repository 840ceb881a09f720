/*
 * Binds each stage of a summoned Lord boss fight to the boss quest of the player who caused it,
 * through event listeners plus a periodic tick. Using the elixir on the pumpkin at the player's
 * own altar records a short-lived pending ritual, and the first Lord spawning near that altar
 * claims it. When an owned phase leaves the level hurt, a pending transition lets the next phase
 * spawning nearby be claimed for the same owner. Two fallbacks rebind any live phase near an
 * active player's altar: nearest-altar claiming on spawn or on the head's death, and a scan every
 * five ticks. All state sits in four static maps keyed by player UUID, which reset and
 * cancelPlayer clear.
 */
package com.elneren.megabic.quest;

import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.QuestTargetingService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Tracks the Lord Pumpkinhead ritual and binds the summoned boss, its later
 * phases and its companions to the quest of the player who started it.
 */
public final class LordPumpkinRitualEvents {
    /**
     * Identifiers matched against block, item and entity-type registry keys; the three Lord IDs
     * are the boss phases in order of appearance, and the last two are companions.
     */
    private static final ResourceLocation TRANSMUTING_ELIXIR = bic("transmuting_elixir");
    private static final ResourceLocation INFERNAL_PUMPKIN = bic("infernal_evil_pumpkin");
    private static final ResourceLocation INFERNAL_PUMPKIN_SMALL = bic("infernal_evil_pumpkin_s");
    private static final ResourceLocation LORD = bic("lord_pumpkinhead");
    private static final ResourceLocation LORD_WITHOUT_HORSE = bic("lord_pumpkinhead_withouta_horse");
    private static final ResourceLocation LORD_HEAD = bic("lord_pumpkinhead_head");
    private static final ResourceLocation LORD_HEADLESS = bic("lord_the_headless");
    private static final ResourceLocation LORDS_FELSTEED = bic("lords_felsteed");
    /**
     * Window lengths in server ticks, added to the current tick count when a ritual or transition
     * is recorded; tick drops an entry once the count passes its expiresAtTick.
     */
    private static final int CLAIM_WINDOW_TICKS = 60;
    private static final int TRANSITION_WINDOW_TICKS = 200;
    private static final int RITUAL_RECOVERY_TICKS = 100;
    /**
     * Squared radii, compared directly with squared distances so no square root is taken; 12.0 *
     * 12.0 = 144, so a spawn 8 blocks off on two axes (64 + 64 = 128) is in ritual claim range,
     * and 9 on each (162) is not.
     */
    private static final double RITUAL_CLAIM_DISTANCE_SQUARED = 12.0 * 12.0;
    private static final double TRANSITION_CLAIM_DISTANCE_SQUARED = 8.0 * 8.0;
    private static final double RECOVERY_DISTANCE_SQUARED = 80.0 * 80.0;
    private static final double COMPANION_DISTANCE_SQUARED = 60.0 * 60.0;
    private static final double PHASE_RECONCILE_DISTANCE_SQUARED = 28.0 * 28.0;
    /**
     * Persistent-data key on a companion holding its owner's UUID; it is kept with the entity, so
     * finishEncounter can still find companions that COMPANIONS no longer lists.
     */
    private static final String COMPANION_OWNER_KEY = "megabic:lord_companion_owner";

    /**
     * Keyed by player UUID, so each player has at most one pending ritual and one pending
     * transition; a new put replaces the older entry.
     */
    private static final Map<UUID, PendingRitual> PENDING = new HashMap<>();
    private static final Map<UUID, PendingTransition> TRANSITIONS = new HashMap<>();
    /**
     * Companion entity UUIDs per owner, filled by rememberCompanion and taken out by
     * finishEncounter.
     */
    private static final Map<UUID, Set<UUID>> COMPANIONS = new HashMap<>();
    /**
     * Server tick when the ritual items were first seen missing; any sign of a running or ready
     * encounter removes it, restarting the grace period.
     */
    private static final Map<UUID, Integer> MISSING_SINCE = new HashMap<>();

    private LordPumpkinRitualEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(LordPumpkinRitualEvents::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(LordPumpkinRitualEvents::onEntityJoin);
        NeoForge.EVENT_BUS.addListener(LordPumpkinRitualEvents::onEntityLeave);
        // HIGHEST priority makes the dying head get bound before listeners at lower priorities
        // handle the death.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, LordPumpkinRitualEvents::onLivingDeath);
    }

    /**
     * Drops every player's tracked state; companion entities themselves stay in the world.
     */
    static void reset() {
        PENDING.clear();
        TRANSITIONS.clear();
        COMPANIONS.clear();
        MISSING_SINCE.clear();
    }

    /**
     * Forgets one player's state without despawning anything; tagged companions can still be found
     * later through their persistent data.
     */
    static void cancelPlayer(UUID playerId) {
        PENDING.remove(playerId);
        TRANSITIONS.remove(playerId);
        COMPANIONS.remove(playerId);
        MISSING_SINCE.remove(playerId);
    }

    static void tick(net.minecraft.server.MinecraftServer server) {
        int now = server.getTickCount();
        // Entries expire strictly after their tick: one recorded at tick 100 with a 60-tick window
        // survives through tick 160 and is removed at 161.
        PENDING.values().removeIf(pending -> pending.expiresAtTick() < now);
        TRANSITIONS.values().removeIf(transition -> transition.expiresAtTick() < now);
        if (Math.floorMod(now, 5) == 0) {
            reconcileActiveEncounters(server);
        }
    }

    /**
     * Restores the pumpkin and elixir once the player is within 80 blocks of the altar, no
     * encounter is pending or alive, and an item has been missing for at least
     * RITUAL_RECOVERY_TICKS. It needs repeated calls: one call only starts the timer. Example:
     * first seen missing at tick 1000, calls before 1100 return early and the first call at 1100
     * or later restores.
     */
    static void ensureRitualAvailable(ServerPlayer player, ServerLevel level, BlockPos altar) {
        UUID playerId = player.getUUID();
        // Distance is measured to the centre of the altar block.
        if (player.distanceToSqr(altar.getX() + 0.5, altar.getY() + 0.5,
                altar.getZ() + 0.5) > RECOVERY_DISTANCE_SQUARED) {
            // Out of range of the altar: restart the absence timer.
            MISSING_SINCE.remove(playerId);
            return;
        }
        // A pending ritual or transition, a live bound boss or any live phase in the arena means
        // nothing is missing.
        if (PENDING.containsKey(playerId) || TRANSITIONS.containsKey(playerId)
                || hasLiveTarget(player, level) || hasLiveEncounterEntity(level, altar)) {
            MISSING_SINCE.remove(playerId);
            return;
        }
        ResourceLocation altarBlock = BuiltInRegistries.BLOCK.getKey(level.getBlockState(altar).getBlock());
        boolean pumpkinPresent = INFERNAL_PUMPKIN.equals(altarBlock)
                || INFERNAL_PUMPKIN_SMALL.equals(altarBlock);
        boolean hasElixir = player.getInventory().contains(
                stack -> stack.is(BuiltInRegistries.ITEM.get(TRANSMUTING_ELIXIR)));
        if (pumpkinPresent && hasElixir) {
            MISSING_SINCE.remove(playerId);
            return;
        }
        // A different block occupying the altar is never overwritten; this return also leaves any
        // running timer untouched.
        if (!pumpkinPresent && !level.getBlockState(altar).isAir()) {
            return;
        }
        int now = level.getServer().getTickCount();
        // The first missing call stores now and later calls reuse it, so the difference is how
        // long the items have been missing.
        int missingSince = MISSING_SINCE.computeIfAbsent(playerId, ignored -> now);
        if (now - missingSince < RITUAL_RECOVERY_TICKS) {
            return;
        }
        // Clear the dead binding before replacing the ritual items.
        QuestProgress.clearTargetEntityBinding(player, HarvestCitadelLocationProvider.BOSS_QUEST);
        PENDING.remove(playerId);
        TRANSITIONS.remove(playerId);
        if (!pumpkinPresent) {
            Optional<Block> pumpkin = BuiltInRegistries.BLOCK.getOptional(INFERNAL_PUMPKIN);
            // With the pumpkin block unregistered nothing is placed and the timer stays set, so
            // each later call tries again.
            if (pumpkin.isEmpty()) {
                return;
            }
            // Flag 2 sends the change to clients.
            level.setBlock(altar, pumpkin.get().defaultBlockState(), 2);
        }
        if (!hasElixir) {
            Optional<Item> elixir = BuiltInRegistries.ITEM.getOptional(TRANSMUTING_ELIXIR);
            if (elixir.isEmpty()) {
                return;
            }
            ItemStack replacement = new ItemStack(elixir.get());
            // When addItem reports failure, as with a full inventory, the elixir is dropped at the
            // player instead.
            if (!player.addItem(replacement)) {
                player.drop(replacement, false);
            }
        }
        // The timer is cleared and the message shown only after both items were handled without an
        // early return.
        MISSING_SINCE.remove(playerId);
        player.displayClientMessage(Component.translatable("message.megabic.lord_altar.restored"),
                false);
    }

    /**
     * Tears down a player's encounter: companions in COMPANIONS and any tagged for this player
     * within 80 blocks of the altar are discarded, the altar pumpkin is cleared and all pending
     * state is dropped. Only entities currently loaded in this level can be reached.
     */
    static void finishEncounter(ServerPlayer player, ServerLevel level) {
        // Despawn the companions remembered for this player.
        Set<UUID> companions = COMPANIONS.remove(player.getUUID());
        if (companions != null) {
            for (UUID entityId : companions) {
                Entity entity = level.getEntity(entityId);
                if (entity != null && entity.isAlive()) {
                    entity.discard();
                }
            }
        }
        BlockPos altar = ritualAnchor(level, player);
        if (altar != null) {
            // The tag scan also catches companions missing from the in-memory set, such as ones
            // whose entry reset or cancelPlayer removed.
            for (LivingEntity companion : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(altar).inflate(80.0), candidate -> isLordCompanion(candidate)
                    && candidate.getPersistentData().hasUUID(COMPANION_OWNER_KEY)
                    && player.getUUID().equals(candidate.getPersistentData().getUUID(COMPANION_OWNER_KEY)))) {
                companion.discard();
            }
            // Remove the altar pumpkin as well.
            ResourceLocation altarBlock = BuiltInRegistries.BLOCK.getKey(level.getBlockState(altar).getBlock());
            if (INFERNAL_PUMPKIN.equals(altarBlock) || INFERNAL_PUMPKIN_SMALL.equals(altarBlock)) {
                level.setBlock(altar, Blocks.AIR.defaultBlockState(), 2);
            }
        }
        PENDING.remove(player.getUUID());
        TRANSITIONS.remove(player.getUUID());
        MISSING_SINCE.remove(player.getUUID());
    }

    /**
     * Opens the claim window when a player whose boss quest is active and not awaiting turn-in
     * uses the elixir on the pumpkin at their own altar. The event is not cancelled, so the click
     * continues to its normal handling; only bookkeeping happens here.
     */
    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ServerPlayer player)
                || QuestProgress.status(player, HarvestCitadelLocationProvider.BOSS_QUEST) != QuestStatus.ACTIVE
                || QuestService.isAwaitingNpcTurnIn(player, HarvestCitadelLocationProvider.BOSS_QUEST)
                || !TRANSMUTING_ELIXIR.equals(BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem()))) {
            return;
        }
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(level.getBlockState(event.getPos()).getBlock());
        if (!INFERNAL_PUMPKIN.equals(blockId) && !INFERNAL_PUMPKIN_SMALL.equals(blockId)) {
            return;
        }
        BlockPos altar = ritualAnchor(level, player);
        // Pumpkins elsewhere, or a boss already bound and alive, or a phase already in the arena,
        // start nothing.
        if (altar == null || !altar.equals(event.getPos())
                || hasLiveTarget(player, level) || hasLiveEncounterEntity(level, altar)) {
            return;
        }
        // Stores an immutable copy of the position together with the dimension and the absolute
        // expiry tick.
        PENDING.put(player.getUUID(), new PendingRitual(level.dimension(), altar.immutable(),
                level.getServer().getTickCount() + CLAIM_WINDOW_TICKS));
        MISSING_SINCE.remove(player.getUUID());
    }

    private static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        // Routes each spawned living entity by type; every Lord phase also gets the nearest-altar
        // fallback after its specific claim attempt.
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(living.getType());
        if (LORD.equals(entityId)) {
            claimInitial(level, living);
        } else if (LORD_WITHOUT_HORSE.equals(entityId) || LORD_HEAD.equals(entityId)) {
            claimTransition(level, living, entityId);
        } else if (LORD_HEADLESS.equals(entityId) || LORDS_FELSTEED.equals(entityId)) {
            rememberCompanion(level, living);
        }
        if (isLordPhase(entityId)) {
            claimArenaPhase(level, living);
        }
    }

    private static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType());
        // Claim the head phase for the nearest active player as it dies.
        if (LORD_HEAD.equals(entityId)) {
            claimArenaPhase(level, event.getEntity());
        }
    }

    /**
     * Binds a new Lord to the first pending ritual in its dimension within 12 blocks of the altar.
     * The loop returns after the first matching entry whether or not the claim succeeds, and a
     * failed claim leaves the entry to expire. With several matching rituals, HashMap order
     * decides.
     */
    private static void claimInitial(ServerLevel level, LivingEntity living) {
        var iterator = PENDING.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            PendingRitual pending = entry.getValue();
            if (!pending.dimension().equals(level.dimension())
                    || pending.altar().distSqr(living.blockPosition()) > RITUAL_CLAIM_DISTANCE_SQUARED) {
                continue;
            }
            // An offline owner gives null here, so the entry stays until it expires.
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player != null && QuestTargetingService.claimExternallySummonedQuestBoss(player,
                    HarvestCitadelLocationProvider.BOSS_QUEST, living)) {
                iterator.remove();
                MISSING_SINCE.remove(player.getUUID());
            }
            return;
        }
    }

    /**
     * Works like claimInitial, but the spawn must also be the type the transition expects and lie
     * within 8 blocks of where the previous phase left; a head appearing where a horseless Lord
     * left matches only a transition expecting LORD_HEAD.
     */
    private static void claimTransition(ServerLevel level, LivingEntity living, ResourceLocation entityId) {
        var iterator = TRANSITIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            PendingTransition transition = entry.getValue();
            if (!transition.expectedEntity().equals(entityId)
                    || !transition.dimension().equals(level.dimension())
                    || transition.position().distSqr(living.blockPosition()) > TRANSITION_CLAIM_DISTANCE_SQUARED) {
                continue;
            }
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player != null && QuestTargetingService.claimExternallySummonedQuestBoss(player,
                    HarvestCitadelLocationProvider.BOSS_QUEST, living)) {
                iterator.remove();
                MISSING_SINCE.remove(player.getUUID());
            }
            return;
        }
    }

    /**
     * Records which phase to expect next when an owned phase leaves the level hurt: a Lord under
     * 35 health expects the horseless form, a horseless Lord under 25 expects the head. Any reason
     * for leaving counts, not only death.
     */
    private static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(living.getType());
        ResourceLocation expected;
        if (LORD.equals(entityId) && living.getHealth() < 35.0F) {
            expected = LORD_WITHOUT_HORSE;
        } else if (LORD_WITHOUT_HORSE.equals(entityId) && living.getHealth() < 25.0F) {
            expected = LORD_HEAD;
        } else {
            return;
        }
        // The transition goes to the first listed player who owns this boss, replacing any
        // transition that player already had.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (QuestTargetingService.isOwnedQuestBoss(player,
                    HarvestCitadelLocationProvider.BOSS_QUEST, living)) {
                TRANSITIONS.put(player.getUUID(), new PendingTransition(level.dimension(),
                        living.blockPosition().immutable(), expected,
                        level.getServer().getTickCount() + TRANSITION_WINDOW_TICKS));
                return;
            }
        }
    }

    /**
     * Tags a companion for the active-quest player whose altar is nearest, within 60 blocks; on
     * equal distance the first player listed keeps it. With no such player the companion stays
     * untracked.
     */
    private static void rememberCompanion(ServerLevel level, LivingEntity living) {
        ServerPlayer nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (QuestProgress.status(player, HarvestCitadelLocationProvider.BOSS_QUEST) != QuestStatus.ACTIVE) {
                continue;
            }
            BlockPos altar = ritualAnchor(level, player);
            if (altar == null) {
                continue;
            }
            double distance = altar.distSqr(living.blockPosition());
            if (distance <= COMPANION_DISTANCE_SQUARED && distance < nearestDistance) {
                nearest = player;
                nearestDistance = distance;
            }
        }
        if (nearest != null) {
            living.getPersistentData().putUUID(COMPANION_OWNER_KEY, nearest.getUUID());
            if (living instanceof Mob mob) {
                // Keeps the mob from despawning naturally, so it remains until finishEncounter
                // discards it.
                mob.setPersistenceRequired();
            }
            COMPANIONS.computeIfAbsent(nearest.getUUID(), ignored -> new HashSet<>()).add(living.getUUID());
        }
    }

    /**
     * Companion types are matched by registry ID, the same two that onEntityJoin passes to
     * rememberCompanion.
     */
    private static boolean isLordCompanion(LivingEntity entity) {
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return LORD_HEADLESS.equals(entityId) || LORDS_FELSTEED.equals(entityId);
    }

    /**
     * The three boss phases, whatever their order.
     */
    private static boolean isLordPhase(ResourceLocation entityId) {
        return LORD.equals(entityId) || LORD_WITHOUT_HORSE.equals(entityId)
                || LORD_HEAD.equals(entityId);
    }

    /**
     * For each player with the boss quest active but no live bound target,
     * binds the live Lord phase found around the player's altar, if any.
     */
    private static void reconcileActiveEncounters(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (QuestProgress.status(player, HarvestCitadelLocationProvider.BOSS_QUEST) != QuestStatus.ACTIVE) {
                continue;
            }
            // Only the player's target level is searched, so a bound boss in any other level
            // counts as absent.
            ServerLevel level = HarvestCitadelLocationProvider.targetLevel(player);
            if (level == null || hasLiveTarget(player, level)) {
                continue;
            }
            BlockPos altar = ritualAnchor(level, player);
            LivingEntity phase = altar == null ? null : findLivePhase(level, altar);
            if (phase != null && QuestTargetingService.claimExternallySummonedQuestBoss(player,
                    HarvestCitadelLocationProvider.BOSS_QUEST, phase)) {
                MISSING_SINCE.remove(player.getUUID());
            }
        }
    }

    /**
     * Gives the phase to the active-quest player in this level whose altar is nearest and within
     * 28 blocks; on equal distance the first player listed wins, and with none in range nothing is
     * claimed.
     */
    private static void claimArenaPhase(ServerLevel level, LivingEntity phase) {
        ServerPlayer nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (QuestProgress.status(player, HarvestCitadelLocationProvider.BOSS_QUEST) != QuestStatus.ACTIVE
                    || HarvestCitadelLocationProvider.targetLevel(player) != level) {
                continue;
            }
            BlockPos altar = ritualAnchor(level, player);
            if (altar == null) {
                continue;
            }
            double distance = altar.distSqr(phase.blockPosition());
            if (distance <= PHASE_RECONCILE_DISTANCE_SQUARED && distance < nearestDistance) {
                nearest = player;
                nearestDistance = distance;
            }
        }
        if (nearest != null && QuestTargetingService.claimExternallySummonedQuestBoss(nearest,
                HarvestCitadelLocationProvider.BOSS_QUEST, phase)) {
            MISSING_SINCE.remove(nearest.getUUID());
        }
    }

    private static boolean hasLiveEncounterEntity(ServerLevel level, BlockPos altar) {
        return findLivePhase(level, altar) != null;
    }

    /**
     * Looks in a box 28 blocks out horizontally and 16 vertically around the altar; rank wins
     * first, then nearness. Example: a Lord 5 blocks away and a head 20 blocks away give the head,
     * rank 3 over 1. Other entities rank 0 and are skipped, and null comes back when no phase is
     * alive.
     */
    private static LivingEntity findLivePhase(ServerLevel level, BlockPos altar) {
        LivingEntity selected = null;
        int selectedRank = -1;
        double selectedDistance = Double.MAX_VALUE;
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class,
                // Search the whole arena around the altar; later phases rank higher.
                new AABB(altar).inflate(28.0, 16.0, 28.0), LivingEntity::isAlive)) {
            ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(candidate.getType());
            int rank = LORD_HEAD.equals(entityId) ? 3
                    : LORD_WITHOUT_HORSE.equals(entityId) ? 2
                    : LORD.equals(entityId) ? 1 : 0;
            if (rank == 0) {
                continue;
            }
            double distance = altar.distSqr(candidate.blockPosition());
            if (rank > selectedRank
                    || (rank == selectedRank && distance < selectedDistance)) {
                selected = candidate;
                selectedRank = rank;
                selectedDistance = distance;
            }
        }
        return selected;
    }

    /**
     * True only when the bound UUID resolves in this level to a living entity that is alive; no
     * binding, an unloaded entity or one in another level all give false.
     */
    private static boolean hasLiveTarget(ServerPlayer player, ServerLevel level) {
        UUID targetId = QuestProgress.targetEntityUuid(
                player, HarvestCitadelLocationProvider.BOSS_QUEST).orElse(null);
        Entity target = targetId == null ? null : level.getEntity(targetId);
        return target instanceof LivingEntity living && living.isAlive();
    }

    /**
     * Boss anchor of the player's saved gate, or null when there is no saved
     * gate or it lies in another dimension.
     */
    private static BlockPos ritualAnchor(ServerLevel level, ServerPlayer player) {
        QuestTarget gate = HarvestCitadelLocationProvider.savedGate(level, player.getUUID());
        if (gate == null || !level.dimension().location().equals(gate.dimension())) {
            return null;
        }
        QuestTarget anchor = HarvestCitadelLocationProvider.bossAnchor(gate);
        return new BlockPos(anchor.x(), anchor.y(), anchor.z());
    }

    /**
     * Builds an ID in the one fixed namespace shared by all the constants above.
     */
    private static ResourceLocation bic(String path) {
        return ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", path);
    }

    /**
     * expiresAtTick is an absolute server tick, checked against getTickCount in tick.
     */
    private record PendingRitual(ResourceKey<Level> dimension, BlockPos altar, int expiresAtTick) {
    }

    /**
     * expectedEntity is the only phase type allowed to claim this transition.
     */
    private record PendingTransition(ResourceKey<Level> dimension, BlockPos position,
                                     ResourceLocation expectedEntity, int expiresAtTick) {
    }
}
