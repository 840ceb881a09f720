/*
 * Keeps each player's world guidance in step with the tracked active quest. tick and syncCurrent
 * first clear guidance when no quest is tracked or the quest is outside its objective stage;
 * otherwise they dispatch on the world-target kind to kill-target binding, loot-source display,
 * NPC sync, portal routing or a provider refresh. Kill targets are bound by UUID in QuestProgress
 * and tagged in entity persistent data with quest and owner keys; missing targets can be respawned
 * near an anchor after a delay. Provider callbacks run between checkpoints that roll back any
 * quest or guidance state they touch. The static maps and sets hold per-player state, which
 * forgetSuppressedTargets and resetSuppressedTargets remove.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.combat.BossActionBudgetService;
import com.elneren.megacore.combat.BossArmorTags;
import com.elneren.megacore.combat.BossPhaseIntroductionService;
import com.elneren.megacore.combat.BossPhaseTransitionPolicy;
import com.elneren.megacore.combat.BossRank;
import com.elneren.megacore.combat.BossRankService;
import com.elneren.megacore.network.QuestGuidancePayload;
import com.elneren.megacore.notification.BossVictoryService;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.api.OwnedInstanceRegistry;
import com.elneren.megacore.quest.api.QuestHuntAnchorProviderRegistry;
import com.elneren.megacore.quest.api.QuestWorldTargetProvider;
import com.elneren.megacore.quest.api.QuestWorldTargetProviderRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import org.jetbrains.annotations.Nullable;

public final class QuestTargetingService {
    /**
     * Each update that finds a target missing adds this amount to the missing-tick counter. The
     * counter therefore measures real ticks only if updates run at this spacing; with the default
     * grace of 100, recovery waits ten such updates.
     */
    private static final int UPDATE_INTERVAL_TICKS = 10;
    /**
     * Half-width of the horizontal search box used when no owned instance bounds apply: 128 blocks
     * each way, so a 256 by 256 column over the full build height.
     */
    private static final int TARGET_SEARCH_RADIUS = 128;
    /**
     * Horizontal reach, compared squared (96 * 96 = 9216), between the player and a last-known
     * position or anchor before a target counts as confirmed missing or may be respawned.
     */
    private static final int RECOVERY_RADIUS = 96;
    /**
     * Default delay before a missing kill target is unbound or respawned when the quest has no
     * boss lair; loot-source spawning always uses it.
     */
    private static final int RECOVERY_GRACE_TICKS = 100;
    /**
     * Squared 3D distance (25, so 5 blocks) that a native replacement phase may be from its
     * predecessor's last known position and still be claimed.
     */
    private static final double NATIVE_REPLACEMENT_CLAIM_DISTANCE_SQUARED = 5.0 * 5.0;
    /**
     * Length of the window, from the predecessor's death, in which onEntityDeath's terminal
     * transition record lets a configured successor claim the encounter.
     */
    private static final int TERMINAL_REPLACEMENT_CLAIM_TICKS = 40;
    /**
     * 30 * 20 = 600 ticks; the same warning for one player, quest and type is logged at most once
     * per interval.
     */
    private static final long PROVIDER_WARNING_INTERVAL_TICKS = 30L * 20L;
    /**
     * Set to true on entities spawned by recoverKillTarget.
     */
    private static final String RECOVERED_TARGET_KEY = "megacore:recovered_quest_target";
    /**
     * Quest id of an owned boss. Together with the owner key it defines ownership as checked by
     * isOwnedQuestBoss and by the discard scan.
     */
    private static final String QUEST_BOSS_QUEST_KEY = "megacore:quest_boss_quest";
    /**
     * Owner UUID of an owned boss, taken from QuestProgress.lifecycleOwner; in the party-progress
     * branch of isInactiveOwnedQuestBoss it is compared with the party id.
     */
    private static final String QUEST_BOSS_OWNER_KEY = "megacore:quest_boss_owner";
    /**
     * Quest id stamped on entities spawned by ensureLootSources; ensureQuestLootDrop reads it to
     * guarantee the objective item drops.
     */
    private static final String ENSURED_LOOT_SOURCE_KEY = "megacore:ensured_loot_source";
    /**
     * Placed as the entity UUID in last-known payloads sent when no entity is bound.
     */
    private static final UUID EMPTY_UUID = new UUID(0L, 0L);
    /**
     * Quests whose kill targeting is suppressed, per player. A player's entry is removed once its
     * set becomes empty.
     */
    private static final Map<UUID, Set<ResourceLocation>> SUPPRESSED_QUEST_TARGETS = new HashMap<>();
    /**
     * Game time of the last logged warning per player, quest and warning type, used by
     * shouldWarnProvider to throttle.
     */
    private static final Map<ProviderWarningKey, Long> LAST_PROVIDER_WARNINGS = new HashMap<>();
    /**
     * Player and quest pairs whose provider callback is running now. A failed add means the same
     * pair re-entered target resolution.
     */
    private static final Set<ProviderInvocationKey> ACTIVE_PROVIDER_REFRESHES = new HashSet<>();
    /**
     * Active invocations that were re-entered during their callback. The outer refresh removes its
     * key after the callback and treats its presence as a contract violation.
     */
    private static final Set<ProviderInvocationKey> REENTRANT_PROVIDER_REFRESHES = new HashSet<>();

    private QuestTargetingService() {
    }

    /**
     * Decides whether an entity tagged as an owned quest boss has lost its encounter. It returns
     * false for untagged entities, when there is no server, when the owner is offline, or when any
     * online player with the quest active shares the entity's instance encounter. It returns true
     * when the quest is no longer active for the owner, or when the owner's binding points at a
     * different entity.
     */
    public static boolean isInactiveOwnedQuestBoss(Entity entity) {
        ResourceLocation questId = ResourceLocation.tryParse(entity.getPersistentData().getString(QUEST_BOSS_QUEST_KEY));
        if (questId == null || !entity.getPersistentData().hasUUID(QUEST_BOSS_OWNER_KEY)) {
            return false;
        }
        MinecraftServer server = entity.getServer();
        if (server == null) {
            return false;
        }
        QuestDefinition definition = QuestRepository.get(questId).orElse(null);
        // For quests using party progress, the stored owner must equal the level's party id; a
        // mismatch returns false. When the party's quest is not ACTIVE the boss is inactive, and
        // otherwise only a different bound target in encounter state makes it inactive.
        if (definition != null && definition.usesPartyProgressRuntime()) {
            ServerLevel level = server.overworld();
            PartyQuestData data = PartyQuestData.get(level);
            UUID partyId = PartyContext.partyId(level);
            if (!partyId.equals(ownedQuestOwnerId(entity))) {
                return false;
            }
            if (data.status(partyId, questId) != QuestStatus.ACTIVE) {
                return true;
            }
            // An absent target_entity_uuid leaves bound null, and the boss then counts as still
            // active.
            UUID bound = data.encounterState(partyId, questId, false).hasUUID("target_entity_uuid")
                    ? data.encounterState(partyId, questId, false).getUUID("target_entity_uuid")
                    : null;
            return bound != null && !bound.equals(entity.getUUID());
        }
        // Any online player with the quest active who shares this entity's instance encounter
        // keeps the boss active, whoever the stored owner is.
        if (server.getPlayerList().getPlayers().stream().anyMatch(member ->
                QuestProgress.status(member, questId) == QuestStatus.ACTIVE && sharesInstanceEncounter(member, questId, entity))) {
            return false;
        }
        // An offline owner yields false, so a boss is not treated as inactive while its owner is
        // absent.
        ServerPlayer owner = server.getPlayerList().getPlayer(entity.getPersistentData().getUUID(QUEST_BOSS_OWNER_KEY));
        if (owner == null) {
            return false;
        }
        if (QuestProgress.status(owner, questId) != QuestStatus.ACTIVE) {
            return true;
        }
        UUID boundTarget = QuestProgress.targetEntityUuid(owner, questId).orElse(null);
        return boundTarget != null && !boundTarget.equals(entity.getUUID());
    }

    /**
     * Both the singular and plural kill objective types count.
     */
    public static boolean isKillObjective(QuestDefinition definition) {
        return "kill_entity".equals(definition.objectiveType()) || "kill_entities".equals(definition.objectiveType());
    }

    /**
     * Suppressing clears the quest's entity binding and, if the quest is tracked, the visible
     * target. This happens only on the first suppress, because a duplicate add returns early.
     * Unsuppressing removes the quest and drops the player's entry once nothing is left, so
     * getOrDefault lookups fall back to an empty set.
     */
    public static void setQuestTargetSuppressed(ServerPlayer player, ResourceLocation questId, boolean suppressed) {
        if (suppressed) {
            Set<ResourceLocation> quests = SUPPRESSED_QUEST_TARGETS.computeIfAbsent(player.getUUID(), ignored -> new HashSet<>());
            if (!quests.add(questId)) {
                return;
            }
            QuestProgress.clearTargetEntityBinding(player, questId);
            if (questId.equals(QuestProgress.trackedQuestId(player))) {
                sendClear(player);
            }
        } else {
            Set<ResourceLocation> quests = SUPPRESSED_QUEST_TARGETS.get(player.getUUID());
            if (quests == null) {
                return;
            }
            quests.remove(questId);
            if (quests.isEmpty()) {
                SUPPRESSED_QUEST_TARGETS.remove(player.getUUID());
            }
        }
    }

    /**
     * Removes every static entry keyed by this player: suppression, warning times, and active and
     * reentrant provider invocations.
     */
    static void forgetSuppressedTargets(UUID playerId) {
        SUPPRESSED_QUEST_TARGETS.remove(playerId);
        LAST_PROVIDER_WARNINGS.keySet().removeIf(key -> key.playerId().equals(playerId));
        ACTIVE_PROVIDER_REFRESHES.removeIf(key -> key.playerId().equals(playerId));
        REENTRANT_PROVIDER_REFRESHES.removeIf(key -> key.playerId().equals(playerId));
    }

    /**
     * Empties all four static collections at once.
     */
    static void resetSuppressedTargets() {
        SUPPRESSED_QUEST_TARGETS.clear();
        LAST_PROVIDER_WARNINGS.clear();
        ACTIVE_PROVIDER_REFRESHES.clear();
        REENTRANT_PROVIDER_REFRESHES.clear();
    }

    /**
     * Two gates must both pass. With a lair marked questTargetOnly, the killed entity must be an
     * owned boss for this player. With physicalEncounterOnly, it must be marked as this quest's
     * physical encounter. For example, a quest with no lair and no physical-only flag accepts any
     * entity.
     */
    public static boolean acceptsKillCredit(ServerPlayer player, QuestDefinition definition, LivingEntity killed) {
        QuestBossLairDefinition lair = definition.bossLair();
        boolean ownedLairTarget = lair == null || !lair.questTargetOnly() || isQuestBossFor(player, definition, killed);
        boolean authoredPhysicalTarget = !definition.physicalEncounterOnly()
                || QuestEncounterOutcomeService.physicalEncounterQuest(killed).filter(definition.id()::equals).isPresent();
        return ownedLairTarget && authoredPhysicalTarget;
    }

    /**
     * Widens acceptsKillCredit: any entity tagged with this quest's id also qualifies, whoever
     * owns it.
     */
    public static boolean acceptsCooperativeKillCredit(
            ServerPlayer player,
            QuestDefinition definition,
            LivingEntity killed
    ) {
        return acceptsKillCredit(player, definition, killed)
                || definition.id().equals(ownedQuestId(killed));
    }

    /**
     * An absent key reads as an empty string and returns null; a string that fails to parse also
     * yields null through tryParse.
     */
    @Nullable
    public static ResourceLocation ownedQuestId(Entity entity) {
        String stored = entity.getPersistentData().getString(QUEST_BOSS_QUEST_KEY);
        return stored.isEmpty() ? null : ResourceLocation.tryParse(stored);
    }

    @Nullable
    public static UUID ownedQuestOwnerId(Entity entity) {
        return entity.getPersistentData().hasUUID(QUEST_BOSS_OWNER_KEY)
                ? entity.getPersistentData().getUUID(QUEST_BOSS_OWNER_KEY)
                : null;
    }

    /**
     * Finds the online player whose lifecycle owner for the tagged quest equals the stored owner.
     * Players in the entity's level sort first, and the sort is stable, so ties keep player-list
     * order. Returns null when a tag is missing, there is no server, or no player matches.
     */
    @Nullable
    public static ServerPlayer ownedQuestActor(Entity entity) {
        UUID owner = ownedQuestOwnerId(entity);
        ResourceLocation quest = ownedQuestId(entity);
        if (owner == null || quest == null || entity.getServer() == null) {
            return null;
        }
        return entity.getServer().getPlayerList().getPlayers().stream()
                .filter(player -> owner.equals(QuestProgress.lifecycleOwner(player, quest)))
                .sorted(Comparator.comparingInt(player -> player.level() == entity.level() ? 0 : 1))
                .findFirst()
                .orElse(null);
    }

    /**
     * Boss participation moves to the replacement whenever both are in one level, even if the
     * previous entity carries no quest tags. Quest and owner tags are copied only when both exist
     * and the levels match; only then is true returned.
     */
    public static boolean inheritOwnedQuestBoss(Entity previous, LivingEntity replacement) {
        if (previous instanceof LivingEntity living && previous.level() == replacement.level()) {
            BossVictoryService.transferParticipation(living, replacement);
        }
        ResourceLocation questId = ownedQuestId(previous);
        UUID ownerId = ownedQuestOwnerId(previous);
        if (questId == null || ownerId == null || previous.level() != replacement.level()) {
            return false;
        }
        replacement.getPersistentData().putString(QUEST_BOSS_QUEST_KEY, questId.toString());
        replacement.getPersistentData().putUUID(QUEST_BOSS_OWNER_KEY, ownerId);
        // Instance party and anchor are copied as a pair, so sharesInstanceEncounter keeps
        // recognising the replacement as part of the same instance.
        if (previous.getPersistentData().hasUUID("megacore:instance_party")) {
            replacement.getPersistentData().putUUID(
                    "megacore:instance_party",
                    previous.getPersistentData().getUUID("megacore:instance_party")
            );
            replacement.getPersistentData().putLong(
                    "megacore:instance_anchor",
                    previous.getPersistentData().getLong("megacore:instance_anchor")
            );
        }
        if (replacement instanceof Mob mob) {
            // Mob.setPersistenceRequired keeps the tagged boss from despawning naturally.
            mob.setPersistenceRequired();
        }
        QuestEncounterOutcomeService.inheritPhysicalEncounter(previous, replacement);
        return true;
    }

    /**
     * Lets a replacement phase spawned by the boss itself take over a player's encounter. For each
     * online player, it finds the predecessor from the current binding or, once the binding is
     * cleared, from a terminal transition record. It skips players whose next required target does
     * not highlight the replacement's type. BossPhaseTransitionPolicy decides the rest. The first
     * qualifying player claims the replacement, so at most one player binds it.
     */
    public static boolean claimNativeReplacementQuestBoss(
            ResourceLocation questId,
            Set<ResourceLocation> configuredPredecessors,
            LivingEntity replacement
    ) {
        if (!(replacement.level() instanceof ServerLevel level) || configuredPredecessors.isEmpty()) {
            return false;
        }
        QuestDefinition definition = QuestRepository.get(questId).orElse(null);
        if (definition == null) {
            return false;
        }
        ResourceLocation replacementType = BuiltInRegistries.ENTITY_TYPE.getKey(replacement.getType());
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            QuestKillTarget target = nextRequiredTarget(player, definition);
            UUID previousId = QuestProgress.targetEntityUuid(player, questId).orElse(null);
            QuestTarget previousPosition = QuestProgress.targetEntityLastPosition(player, questId).orElse(null);
            ResourceLocation previousType = QuestProgress.targetEntityType(player, questId);
            // onEntityDeath clears the binding when the predecessor dies, so the terminal record,
            // written with an expiry 40 ticks ahead, supplies its UUID, type and position. The
            // current game time is passed for comparison with that expiry.
            if (previousId == null || previousPosition == null) {
                QuestProgress.TerminalTargetTransition terminal = QuestProgress.terminalTargetTransition(
                        player,
                        questId,
                        level.getGameTime()
                ).orElse(null);
                if (terminal != null) {
                    previousId = terminal.entityUuid();
                    previousType = terminal.entityType();
                    previousPosition = terminal.position();
                }
            }
            // Skipped when no kill target remains, no predecessor is known, the replacement is the
            // predecessor itself, or the type does not match the next required target.
            if (target == null || previousId == null || previousId.equals(replacement.getUUID())
                    || previousPosition == null || !target.matchesHighlight(replacementType)) {
                continue;
            }
            Entity previous = level.getEntity(previousId);
            // The predecessor may already be unloaded or removed; previousOwned is then false and
            // the policy decides with that.
            boolean previousAvailable = previous instanceof LivingEntity && !previous.isRemoved();
            if (previousType == null && previousAvailable) {
                previousType = BuiltInRegistries.ENTITY_TYPE.getKey(previous.getType());
            }
            // previousType is non-null whenever previousAvailable is true, because of the fill
            // above. Ownership also requires the recorded type to equal the live entity's current
            // type.
            boolean previousOwned = previousAvailable
                    && isOwnedQuestBoss(player, questId, previous)
                    && previousType.equals(BuiltInRegistries.ENTITY_TYPE.getKey(previous.getType()));
            // 3D squared distance from the predecessor's block-centred last position. Example:
            // predecessor at (10, 64, 10) and replacement at (13.5, 64, 10.5) give dx = -3, dz =
            // 0, dy = 0, so 9, within the 25 limit.
            double distanceSquared = distanceSquared(previousPosition, replacement);
            if (!BossPhaseTransitionPolicy.canClaim(
                    configuredPredecessors,
                    previousType,
                    QuestProgress.status(player, questId) == QuestStatus.ACTIVE,
                    level.dimension().location().equals(previousPosition.dimension()),
                    previousAvailable,
                    previousOwned,
                    distanceSquared,
                    NATIVE_REPLACEMENT_CLAIM_DISTANCE_SQUARED
            )) {
                continue;
            }
            // Ownership is stamped with the player's lifecycle owner, not the player's own UUID,
            // so every player sharing that owner sees the replacement as owned.
            replacement.getPersistentData().putString(QUEST_BOSS_QUEST_KEY, questId.toString());
            replacement.getPersistentData().putUUID(
                    QUEST_BOSS_OWNER_KEY,
                    QuestProgress.lifecycleOwner(player, questId)
            );
            if (definition.physicalEncounterOnly()) {
                QuestEncounterOutcomeService.markPhysicalEncounter(replacement, questId);
            }
            if (replacement instanceof Mob mob) {
                mob.setPersistenceRequired();
            }
            if (previous instanceof LivingEntity living) {
                BossVictoryService.transferParticipation(living, replacement);
            }
            // The HUD handoff uses previousId before the terminal record is cleared, and
            // bindAndSend then binds and publishes the replacement.
            BossActionBudgetService.applyToOwnedBoss(replacement);
            QuestEncounterHudService.handoffPhase(player, definition, previousId, replacement);
            // Clearing the record keeps a later spawn from claiming the same predecessor again.
            QuestProgress.clearTerminalTargetTransition(player, questId);
            bindAndSend(player, definition, replacement);
            MegaCore.LOGGER.info(
                    "Transferred owned boss phase {} -> {} for quest {} and player {}",
                    previousType,
                    replacementType,
                    questId,
                    player.getGameProfile().getName()
            );
            return true;
        }
        return false;
    }

    /**
     * && binds tighter than ||, so this reads as: any kill objective, or obtain_item with loot
     * sources defined.
     */
    public static boolean usesEntityTargeting(QuestDefinition definition) {
        return isKillObjective(definition) || "obtain_item".equals(definition.objectiveType()) && definition.lootSources() != null;
    }

    /**
     * Covers recoverable kill quests that are active but not tracked. The tracked quest goes
     * through tick, so it is excluded here, and these bindings are updated without publishing
     * guidance.
     */
    public static void maintainRecoverableTargets(ServerPlayer player) {
        ResourceLocation trackedId = QuestProgress.trackedQuestId(player);
        for (QuestDefinition definition : QuestRepository.all()) {
            if (definition.recoverMissingKillTarget()
                    && isKillObjective(definition)
                    && !definition.id().equals(trackedId)
                    && QuestProgress.status(player, definition.id()) == QuestStatus.ACTIVE) {
                maintainRecoverableTarget(player, definition);
            }
        }
    }

    /**
     * Suppressed quests are left alone. Otherwise it refreshes the hunt anchor, binds the nearest
     * accepted target near it, or, once recovery is allowed and the delay has passed, respawns the
     * target at its last position or the anchor.
     */
    private static void maintainRecoverableTarget(ServerPlayer player, QuestDefinition definition) {
        if (SUPPRESSED_QUEST_TARGETS.getOrDefault(player.getUUID(), Set.of()).contains(definition.id())) {
            return;
        }
        QuestKillTarget requiredTarget = nextRequiredTarget(player, definition);
        QuestTarget anchor = refreshRegisteredHuntAnchor(
                player,
                definition,
                QuestProgress.huntAnchor(player, definition.id()).orElse(null)
        );
        if (requiredTarget == null || anchor == null) {
            return;
        }
        ServerLevel level = levelFor(player, anchor.dimension());
        // A found target is bound without handoff; a differing previous binding is simply
        // overwritten.
        LivingEntity found = findNearestKillTarget(player, definition, level, anchor, requiredTarget);
        if (found != null) {
            bindWithoutSending(player, definition, found);
            return;
        }
        if (!canRecoverKillTarget(player, definition, requiredTarget, level, anchor)) {
            return;
        }
        // The missing counter advances only when recovery is currently allowed, so a distant
        // player or unloaded anchor pauses the countdown.
        int missingTicks = QuestProgress.advanceTargetEntityMissingTicks(player, definition.id(), UPDATE_INTERVAL_TICKS);
        if (missingTicks < recoveryDelayTicks(definition)) {
            return;
        }
        QuestTarget recoveryPosition = QuestProgress.targetEntityLastPosition(player, definition.id()).orElse(anchor);
        LivingEntity recovered = recoverKillTarget(player, definition, requiredTarget, level, recoveryPosition);
        if (recovered != null) {
            // bindWithoutSending does no HUD handoff, so it is done first while the old UUID is
            // still bound.
            handoffBeforeBinding(player, definition, recovered);
            bindWithoutSending(player, definition, recovered);
        }
    }

    /**
     * Binds an entity summoned by other code to the player's active quest, provided it matches the
     * next required target and is in the player's level. A live, different bound target blocks the
     * claim; a dead or unloaded one is cleared first. Returns true once bound and sent.
     */
    public static boolean claimExternallySummonedQuestBoss(ServerPlayer player, ResourceLocation questId, LivingEntity entity) {
        QuestDefinition definition = QuestRepository.get(questId).orElse(null);
        QuestKillTarget target = definition == null ? null : nextRequiredTarget(player, definition);
        if (definition == null || target == null
                || QuestProgress.status(player, questId) != QuestStatus.ACTIVE
                || player.serverLevel() != entity.level()
                || !target.matchesHighlight(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()))) {
            return false;
        }
        UUID existing = QuestProgress.targetEntityUuid(player, questId).orElse(null);
        if (existing != null && !existing.equals(entity.getUUID())) {
            Entity existingEntity = player.serverLevel().getEntity(existing);
            if (existingEntity instanceof LivingEntity living && living.isAlive()) {
                return false;
            }
            QuestProgress.clearTargetEntityBinding(player, questId);
        }
        // Ownership checks run before retagging. An entity already owned, directly or through a
        // shared instance, keeps its stored owner; only the quest key is rewritten.
        boolean sharedOwner = isOwnedQuestBoss(player, questId, entity);
        entity.getPersistentData().putString(QUEST_BOSS_QUEST_KEY, questId.toString());
        if (!sharedOwner) {
            entity.getPersistentData().putUUID(QUEST_BOSS_OWNER_KEY, QuestProgress.lifecycleOwner(player, questId));
        }
        if (entity instanceof Mob mob) {
            mob.setPersistenceRequired();
        }
        BossActionBudgetService.applyToOwnedBoss(entity);
        // existing still holds the cleared UUID. bindAndSend's own handoff would find no binding
        // after the clear above, so the phase handoff to the new entity happens here.
        if (existing != null && !existing.equals(entity.getUUID())) {
            QuestEncounterHudService.handoffPhase(player, definition, existing, entity);
        }
        bindAndSend(player, definition, entity);
        return true;
    }

    /**
     * Called when the tracked quest's target takes damage. It gathers the facts about the entity
     * and the current binding, and QuestBossCombatClaimPolicy decides whether the hit claims it.
     * questId is dereferenced after the policy passes, so the code relies on the policy refusing
     * when its first argument, which needs a definition, is false.
     */
    public static boolean claimTrackedQuestBossAtDamageIngress(ServerPlayer player, LivingEntity entity) {
        QuestDefinition definition = trackedActiveDefinition(player);
        QuestKillTarget target = definition == null ? null : nextRequiredTarget(player, definition);
        ResourceLocation entityType = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        ResourceLocation questId = definition == null ? null : definition.id();
        boolean ownedByThisEncounter = questId != null && isOwnedQuestBoss(player, questId, entity);
        boolean hasAnyOwnership = ownedQuestId(entity) != null || ownedQuestOwnerId(entity) != null;
        UUID boundTarget = questId == null ? null : QuestProgress.targetEntityUuid(player, questId).orElse(null);
        // A different bound UUID is looked up only in the player's current level. A target
        // elsewhere reads as not alive and does not block the claim.
        Entity otherBoundTarget = boundTarget == null || boundTarget.equals(entity.getUUID())
                ? null
                : player.serverLevel().getEntity(boundTarget);
        boolean conflictingBoundTargetAlive = otherBoundTarget instanceof LivingEntity living && living.isAlive();
        if (!QuestBossCombatClaimPolicy.canClaim(
                definition != null && QuestProgress.status(player, questId) == QuestStatus.ACTIVE,
                player.serverLevel() == entity.level(),
                target != null && target.matchesHighlight(entityType),
                questId != null && BossActionBudgetService.hasPhase(questId, entity),
                ownedByThisEncounter,
                hasAnyOwnership,
                conflictingBoundTargetAlive
        )) {
            return false;
        }
        // Captured before any tagging or binding changes, so the branches below see the state the
        // hit arrived with.
        boolean bindingAlreadyCurrent = entity.getUUID().equals(boundTarget);
        if (!ownedByThisEncounter) {
            entity.getPersistentData().putString(QUEST_BOSS_QUEST_KEY, questId.toString());
            entity.getPersistentData().putUUID(QUEST_BOSS_OWNER_KEY, QuestProgress.lifecycleOwner(player, questId));
            if (entity instanceof Mob mob) {
                mob.setPersistenceRequired();
            }
        }
        // An already-bound target only has its action budget reapplied. Otherwise bindAndSend does
        // the full handoff, bind and publish, which also applies the budget when the entity has a
        // configured phase.
        if (bindingAlreadyCurrent) {
            BossActionBudgetService.applyToOwnedBoss(entity);
        } else {
            bindAndSend(player, definition, entity);
        }
        // Logs only when ownership or binding actually changed, so repeated hits on a bound, owned
        // boss stay silent.
        if (!ownedByThisEncounter || !bindingAlreadyCurrent) {
            MegaCore.LOGGER.info(
                    "Claimed tracked boss phase {} ({}) at damage ingress for quest {} and player {}; health={}/{}, protected={}",
                    entityType,
                    entity.getUUID(),
                    questId,
                    player.getGameProfile().getName(),
                    entity.getHealth(),
                    entity.getMaxHealth(),
                    BossPhaseIntroductionService.isProtected(entity)
            );
        }
        return true;
    }

    /**
     * Owned means the quest key names this quest, an owner UUID is stored, and either that owner
     * equals the player's lifecycle owner or the entity belongs to the player's instance
     * encounter.
     */
    public static boolean isOwnedQuestBoss(ServerPlayer player, ResourceLocation questId, Entity entity) {
        return questId.toString().equals(entity.getPersistentData().getString(QUEST_BOSS_QUEST_KEY))
                && entity.getPersistentData().hasUUID(QUEST_BOSS_OWNER_KEY)
                && (QuestProgress.lifecycleOwner(player, questId).equals(
                        entity.getPersistentData().getUUID(QUEST_BOSS_OWNER_KEY))
                        || sharesInstanceEncounter(player, questId, entity));
    }

    /**
     * An instance encounter is shared when the entity's stored party equals the player's party and
     * the player's hunt anchor lies in the entity's dimension inside owned instance bounds. The
     * entity's own stored anchor centre must also fall inside those bounds. A missing anchor key
     * reads as 0 and decodes to a position that is usually outside the bounds.
     */
    private static boolean sharesInstanceEncounter(ServerPlayer player, ResourceLocation questId, Entity entity) {
        if (!(entity.level() instanceof ServerLevel level)
                || !entity.getPersistentData().hasUUID("megacore:instance_party")
                || !PartyContext.partyId(player).equals(entity.getPersistentData().getUUID("megacore:instance_party"))) {
            return false;
        }
        QuestTarget anchor = QuestProgress.huntAnchor(player, questId).orElse(null);
        if (anchor == null || !anchor.dimension().equals(level.dimension().location())) {
            return false;
        }
        AABB bounds = OwnedInstanceRegistry.bounds(level, anchor);
        BlockPos home = BlockPos.of(entity.getPersistentData().getLong("megacore:instance_anchor"));
        return bounds != null && bounds.contains(home.getCenter());
    }

    /**
     * Stamps party and anchor only when the player's hunt anchor is in the entity's dimension and
     * lies within owned instance bounds; otherwise the entity is left untouched.
     */
    private static void rememberInstanceEncounter(ServerPlayer player, QuestDefinition definition, Entity entity) {
        QuestTarget anchor = QuestProgress.huntAnchor(player, definition.id()).orElse(null);
        if (!(entity.level() instanceof ServerLevel level)
                || anchor == null
                || !anchor.dimension().equals(level.dimension().location())
                || OwnedInstanceRegistry.bounds(level, anchor) == null) {
            return;
        }
        entity.getPersistentData().putUUID("megacore:instance_party", PartyContext.partyId(player));
        entity.getPersistentData().putLong(
                "megacore:instance_anchor",
                new BlockPos(anchor.x(), anchor.y(), anchor.z()).asLong()
        );
    }

    /**
     * Removes both ownership keys only when the entity is tagged for this quest. Instance party
     * and anchor keys are kept.
     */
    public static boolean releaseOwnedQuestBoss(Entity entity, ResourceLocation questId) {
        if (!questId.equals(ownedQuestId(entity))) {
            return false;
        }
        entity.getPersistentData().remove(QUEST_BOSS_QUEST_KEY);
        entity.getPersistentData().remove(QUEST_BOSS_OWNER_KEY);
        return true;
    }

    /**
     * trackedActiveDefinition returns null when nothing is tracked or the tracked quest is not
     * ACTIVE, and handleNonObjectiveTarget then clears guidance.
     */
    public static void tick(ServerPlayer player) {
        QuestDefinition definition = trackedActiveDefinition(player);
        if (!handleNonObjectiveTarget(player, definition)) {
            updateObjectiveTarget(player, definition);
        }
    }

    /**
     * Same path as tick, but reports the result. Only the provider path can return false, which
     * marks the current guidance snapshot as not safe to use.
     */
    public static boolean syncCurrent(ServerPlayer player) {
        QuestDefinition definition = trackedActiveDefinition(player);
        if (handleNonObjectiveTarget(player, definition)) {
            return true;
        }
        return updateObjectiveTarget(player, definition);
    }

    /**
     * True only while this player's provider refresh for this quest is running, letting callers
     * treat what it publishes as owned by that refresh.
     */
    static boolean ownsProviderPublication(ServerPlayer player, ResourceLocation questId) {
        return ACTIVE_PROVIDER_REFRESHES.contains(new ProviderInvocationKey(player.getUUID(), questId));
    }

    /**
     * Marks every provider invocation active for this player as re-entered, so each outer refresh
     * later reports a contract violation. Returns true when at least one was found, telling the
     * caller to skip its sync.
     */
    static boolean blocksReentrantQuestSync(ServerPlayer player) {
        boolean blocked = false;
        for (ProviderInvocationKey invocation : ACTIVE_PROVIDER_REFRESHES) {
            if (invocation.playerId().equals(player.getUUID())) {
                REENTRANT_PROVIDER_REFRESHES.add(invocation);
                blocked = true;
            }
        }
        return blocked;
    }

    /**
     * Throws while any provider callback is active for this player. Players that are not
     * ServerPlayer never throw. updateProviderTarget catches the exception as a failure and
     * reports it as CONTRACT with its message.
     */
    static void assertProviderProgressMutationAllowed(Player player, String operation) {
        if (player instanceof ServerPlayer serverPlayer
                && !providerProgressMutationAllowed(ACTIVE_PROVIDER_REFRESHES.stream()
                        .anyMatch(invocation -> invocation.playerId().equals(serverPlayer.getUUID())))) {
            throw new ProviderContractViolation("Quest world-target provider must not invoke " + operation);
        }
    }

    static boolean providerProgressMutationAllowed(boolean providerCallbackActive) {
        return !providerCallbackActive;
    }

    /**
     * Portal routing is published first. While routing is active, targeting and block intents are
     * cleared and the kind-specific update is skipped. Only the PROVIDER kind can return false.
     */
    private static boolean updateObjectiveTarget(ServerPlayer player, QuestDefinition definition) {
        QuestPortalTargetService.publishCurrent(player);
        if (QuestPortalTargetService.routing(player, definition.id())) {
            QuestGuidanceService.clearTargetingIntent(player);
            QuestGuidanceService.clearBlockIntent(player, definition.id());
            return true;
        }
        switch (definition.worldTarget().kind()) {
            case KILL -> updateKillTarget(player, definition);
            case LOOT_SOURCES -> updateLootSources(player, definition);
            case NPC -> updateNpcTarget(player);
            case PROVIDER -> {
                return updateProviderTarget(player, definition);
            }
            // Location quests show no entity target, so targeting is cleared here.
            case LOCATION -> sendClear(player);
            case SEMANTIC -> clearSemanticTarget(player);
            default -> {}
        }
        return true;
    }

    /**
     * Semantic targets close the encounter HUD and clear both targeting and block intents.
     */
    private static void clearSemanticTarget(ServerPlayer player) {
        QuestEncounterHudService.close(player);
        QuestGuidanceService.clearTargetingIntent(player);
        QuestGuidanceService.clearBlockIntent(player);
    }

    /**
     * The targeting intent is cleared only when the NPC sync reports nothing published.
     */
    private static void updateNpcTarget(ServerPlayer player) {
        QuestEncounterHudService.close(player);
        if (!NpcQuestTargetService.syncCurrent(player)) {
            QuestGuidanceService.clearTargetingIntent(player);
        }
    }

    /**
     * Runs the registered world-target provider inside checkpoints. Afterwards the result decides
     * whether the new target commits, while quest state the provider may not own is always
     * restored. Re-entry, changes to quest status, stage or progress, and
     * ProviderContractViolation all count as contract breaches. The return value says whether the
     * current guidance is safe to snapshot. Keys for this invocation are always released in the
     * nested finally blocks.
     */
    private static boolean updateProviderTarget(ServerPlayer player, QuestDefinition definition) {
        ProviderInvocationKey invocation = new ProviderInvocationKey(player.getUUID(), definition.id());
        // If the pair is already active, this call is itself a re-entry. It flags the outer call
        // and returns false without invoking the provider again.
        if (!ACTIVE_PROVIDER_REFRESHES.add(invocation)) {
            REENTRANT_PROVIDER_REFRESHES.add(invocation);
            warnProvider(player, definition, ProviderWarningType.CONTRACT,
                    "provider re-entered quest target resolution or QuestService.syncAll");
            return false;
        }
        QuestGuidanceService.TargetIntentCheckpoint checkpoint =
                QuestGuidanceService.beginProviderTargetIntentUpdate(player);
        QuestTarget previousCoordinate = QuestProgress.target(player, definition.id()).orElse(null);
        QuestProgress.PersistentEntityTarget previousPersistentTarget =
                QuestProgress.persistentEntityTarget(player, definition.id()).orElse(null);
        // A previous coordinate, persistent entity, or producer intent is a last good target that
        // can be kept if the provider fails or stays pending.
        boolean hadConcreteCheckpoint = previousCoordinate != null
                || previousPersistentTarget != null
                || QuestGuidanceService.hasProducerTargetIntent(checkpoint, definition.id());
        // Captured before the callback so that any change to tracked quest, status, progress or
        // stage made during it can be detected.
        ProviderQuestState previousQuestState = ProviderQuestState.capture(player, definition);
        QuestProgress.ProviderOwnedStateCheckpoint ownedStateCheckpoint =
                QuestProgress.checkpointProviderOwnedState(player);
        boolean commit = false;
        boolean safeForSnapshot = false;
        ProviderWarningType warningType = null;
        String warningReason = "";
        QuestWorldTargetProvider.Result result = null;
        try {
            RuntimeException failure = null;
            try {
                result = QuestWorldTargetProviderRegistry.refresh(player, definition);
            } catch (RuntimeException exception) {
                failure = exception;
            }
            // remove both reads and consumes the reentrant flag, so it cannot leak into a later
            // refresh.
            boolean reentrant = REENTRANT_PROVIDER_REFRESHES.remove(invocation);
            boolean questStateChanged = !previousQuestState.equals(
                    ProviderQuestState.capture(player, definition))
                    || QuestProgress.hasForbiddenProviderMutation(
                            player, ownedStateCheckpoint, definition.id());
            if (!reentrant && !questStateChanged) {
                if (failure instanceof ProviderContractViolation) {
                    warningType = ProviderWarningType.CONTRACT;
                    warningReason = failure.getMessage();
                } else if (failure != null) {
                    // A failure with a last good target keeps that target (RETAINED) and stays
                    // safe. Without one it is a CONTRACT error and unsafe.
                    safeForSnapshot = hadConcreteCheckpoint;
                    warningType = hadConcreteCheckpoint
                            ? ProviderWarningType.RETAINED
                            : ProviderWarningType.CONTRACT;
                    warningReason = "provider failed: " + failure;
                } else if (result == QuestWorldTargetProvider.Result.INVALIDATED) {
                    QuestProgress.clearTarget(player, definition.id());
                    QuestProgress.clearTargetEntityBinding(player, definition.id());
                    QuestGuidanceService.clearBaselineIntent(player, definition.id());
                    QuestGuidanceService.clearTargetingIntent(player);
                    QuestGuidanceService.clearBlockIntent(player);
                    QuestEncounterHudService.close(player);
                    commit = true;
                    safeForSnapshot = permitsInitialTargetlessPending(definition);
                    warningType = ProviderWarningType.INVALIDATED;
                    warningReason = safeForSnapshot
                            ? "provider committed an empty target snapshot under its pending_reason contract"
                            : "provider invalidated an active target and no pending_reason permits a targetless snapshot";
                } else if (result == QuestWorldTargetProvider.Result.RESOLVED) {
                    // A provider that stored only a persistent entity target gets it published
                    // here, so the concrete-target check below can see it.
                    if (!QuestGuidanceService.hasProducerTargetIntent(player, definition.id())
                            && QuestProgress.persistentEntityTarget(player, definition.id()).isPresent()) {
                        publishPersistentEntityTarget(player, definition);
                    }
                    boolean hasConcreteTarget = QuestGuidanceService.hasProducerTargetIntent(player, definition.id())
                            || QuestProgress.target(player, definition.id()).isPresent();
                    // RESOLVED commits only with a producer intent or a stored coordinate.
                    // Otherwise the earlier state is kept, or reported as CONTRACT when there was
                    // none.
                    commit = providerRefreshCommits(result, hasConcreteTarget);
                    safeForSnapshot = commit || hadConcreteCheckpoint;
                    if (commit) {
                        clearProviderWarnings(player, definition);
                    } else {
                        warningType = hadConcreteCheckpoint
                                ? ProviderWarningType.RETAINED
                                : ProviderWarningType.CONTRACT;
                        warningReason = "provider returned RESOLVED without a concrete coordinate, entity, or block";
                    }
                } else {
                    safeForSnapshot = hadConcreteCheckpoint
                            || permitsInitialTargetlessPending(definition);
                    if (hadConcreteCheckpoint) {
                        warningType = ProviderWarningType.RETAINED;
                        warningReason = "provider returned PENDING";
                    } else if (permitsInitialTargetlessPending(definition)) {
                        warningType = ProviderWarningType.DECLARED_PENDING;
                        warningReason = "pending_reason="
                                + definition.worldTarget().pendingReason().id();
                    } else {
                        warningType = ProviderWarningType.CONTRACT;
                        warningReason = "provider returned targetless PENDING without a concrete checkpoint or pending_reason";
                    }
                }
            } else {
                warningType = ProviderWarningType.CONTRACT;
                warningReason = reentrant
                        ? "provider re-entered quest target resolution or QuestService.syncAll"
                        : "provider mutated tracked quest progress, status, or stage";
            }
        } finally {
            try {
                // The committed coordinate and persistent target are read before
                // restoreProviderOwnedState, which rolls them back with everything else the
                // provider touched, and they are written again afterwards.
                QuestTarget resolvedCoordinate = commit
                        && result == QuestWorldTargetProvider.Result.RESOLVED
                        ? QuestProgress.target(player, definition.id()).orElse(null)
                        : null;
                QuestProgress.PersistentEntityTarget resolvedPersistentTarget = commit
                        && result == QuestWorldTargetProvider.Result.RESOLVED
                        ? QuestProgress.persistentEntityTarget(player, definition.id()).orElse(null)
                        : null;
                QuestProgress.restoreProviderOwnedState(player, ownedStateCheckpoint);
                if (commit && result == QuestWorldTargetProvider.Result.RESOLVED) {
                    restoreProviderCoordinate(player, definition, resolvedCoordinate);
                    restorePersistentProviderTarget(
                            player, definition, resolvedPersistentTarget);
                } else if (commit && result == QuestWorldTargetProvider.Result.INVALIDATED) {
                    // Invalidated targets are cleared again after the restore, because the restore
                    // can bring back the old coordinate and binding.
                    QuestProgress.clearTarget(player, definition.id());
                    QuestProgress.clearTargetEntityBinding(player, definition.id());
                }
                // Without a commit, guidance intents return to the checkpoint. A persistent entity
                // target that existed before is republished if the restore left no producer intent
                // for it.
                if (!commit) {
                    QuestGuidanceService.restoreTargetIntentCheckpoint(player, checkpoint);
                    if (previousPersistentTarget != null
                            && !QuestGuidanceService.hasProducerTargetIntent(
                                    player, definition.id())) {
                        publishPersistentEntityTarget(player, definition);
                    }
                }
            } finally {
                // The inner finally releases both invocation keys even if a restore step throws,
                // so later refreshes are not mistaken for re-entry.
                QuestGuidanceService.endTargetIntentUpdate(player, checkpoint, true);
                ACTIVE_PROVIDER_REFRESHES.remove(invocation);
                REENTRANT_PROVIDER_REFRESHES.remove(invocation);
            }
        }
        // Logged after all state is restored, so the log never runs while the invocation is still
        // marked active.
        if (warningType != null) {
            warnProvider(player, definition, warningType, warningReason);
        }
        return safeForSnapshot;
    }

    /**
     * Writes back the committed coordinate; null means the provider left none, so the stored
     * target is cleared.
     */
    private static void restoreProviderCoordinate(
            ServerPlayer player,
            QuestDefinition definition,
            @Nullable QuestTarget previous
    ) {
        if (previous == null) {
            QuestProgress.clearTarget(player, definition.id());
        } else {
            QuestProgress.setTarget(player, definition.id(), previous);
        }
    }

    /**
     * Rebinds the committed persistent entity with its last authoritative position; null clears
     * the binding.
     */
    private static void restorePersistentProviderTarget(
            ServerPlayer player,
            QuestDefinition definition,
            @Nullable QuestProgress.PersistentEntityTarget previous
    ) {
        if (previous == null) {
            QuestProgress.clearTargetEntityBinding(player, definition.id());
            return;
        }
        QuestProgress.bindTargetEntity(
                player,
                definition.id(),
                previous.entityUuid(),
                previous.entityType(),
                previous.lastAuthoritativePosition()
        );
    }

    /**
     * Commit truth table: INVALIDATED always commits; RESOLVED commits only with a producer
     * intent; PENDING, null or any other result never does.
     */
    static boolean providerRefreshCommits(
            QuestWorldTargetProvider.Result result,
            boolean hasProducerIntent
    ) {
        return result == QuestWorldTargetProvider.Result.INVALIDATED
                || result == QuestWorldTargetProvider.Result.RESOLVED && hasProducerIntent;
    }

    /**
     * Only PROVIDER targets that declare a pending_reason may be targetless without a last good
     * target.
     */
    static boolean permitsInitialTargetlessPending(QuestDefinition definition) {
        return definition.worldTarget().kind() == QuestWorldTargetDefinition.Kind.PROVIDER
                && definition.worldTarget().pendingReason() != null;
    }

    /**
     * Throttled through shouldWarnProvider per player, quest and type. CONTRACT logs at error
     * level and the other types at warn.
     */
    private static void warnProvider(
            ServerPlayer player,
            QuestDefinition definition,
            ProviderWarningType type,
            String reason
    ) {
        ProviderWarningKey key = new ProviderWarningKey(player.getUUID(), definition.id(), type);
        if (!shouldWarnProvider(player, key)) {
            return;
        }
        switch (type) {
            case RETAINED -> MegaCore.LOGGER.warn(
                    "Quest world-target provider is unresolved for quest {} and player {} ({}); retaining the last good guidance snapshot",
                    definition.id(), player.getGameProfile().getName(), reason
            );
            case INVALIDATED -> MegaCore.LOGGER.warn(
                    "Quest world-target provider invalidated quest {} for player {} ({}); stale coordinate, entity, and transient guidance were cleared without rollback",
                    definition.id(), player.getGameProfile().getName(), reason
            );
            case DECLARED_PENDING -> MegaCore.LOGGER.warn(
                    "Quest world-target provider is targetless for quest {} and player {} under its explicit temporary materialization contract ({})",
                    definition.id(), player.getGameProfile().getName(), reason
            );
            case CONTRACT -> MegaCore.LOGGER.error(
                    "Quest world-target provider contract violation for quest {} and player {} ({}); quest sync snapshot was aborted",
                    definition.id(), player.getGameProfile().getName(), reason
            );
        }
    }

    /**
     * Example: a warning logged at game time 1000 suppresses the same key at 1500 (500 < 600). At
     * 1600 it logs again and stores 1600 as the new reference.
     */
    private static boolean shouldWarnProvider(ServerPlayer player, ProviderWarningKey key) {
        long gameTime = player.serverLevel().getGameTime();
        Long previous = LAST_PROVIDER_WARNINGS.get(key);
        if (previous != null && gameTime - previous < PROVIDER_WARNING_INTERVAL_TICKS) {
            return false;
        }
        LAST_PROVIDER_WARNINGS.put(key, gameTime);
        return true;
    }

    /**
     * Drops every warning type for this player and quest, so the next problem after a success logs
     * at once.
     */
    private static void clearProviderWarnings(ServerPlayer player, QuestDefinition definition) {
        LAST_PROVIDER_WARNINGS.keySet().removeIf(key ->
                key.playerId().equals(player.getUUID()) && key.questId().equals(definition.id()));
    }

    /**
     * Returns true when it handled the player, either because no active quest is tracked or
     * because the stage is anything but OBJECTIVE; false lets the objective update run.
     */
    private static boolean handleNonObjectiveTarget(ServerPlayer player, @Nullable QuestDefinition definition) {
        if (definition == null) {
            transitionToNonObjectiveTarget(player, null);
            return true;
        }
        QuestStagePolicy.Stage stage = QuestService.currentStage(player, definition);
        if (stage == QuestStagePolicy.Stage.OBJECTIVE) {
            return false;
        }
        transitionToNonObjectiveTarget(player, stage);
        return true;
    }

    /**
     * With no stage, every intent is cleared. Otherwise the targeting intent and block intents are
     * cleared, except that the EXIT stage keeps portal blocks. The HUD closes and TURN_IN resyncs
     * the NPC target, all inside one intent-update bracket.
     */
    private static void transitionToNonObjectiveTarget(
            ServerPlayer player,
            @Nullable QuestStagePolicy.Stage stage
    ) {
        QuestGuidanceService.TargetIntentCheckpoint checkpoint =
                QuestGuidanceService.beginTargetIntentUpdate(player);
        try {
            if (stage == null) {
                QuestGuidanceService.clearAllIntents(player);
            } else {
                QuestGuidanceService.clearTargetingIntent(player);
                if (preservesExitPortal(stage)) {
                    QuestGuidanceService.clearNonPortalBlockIntent(player);
                } else {
                    QuestGuidanceService.clearBlockIntent(player);
                }
            }
            QuestEncounterHudService.close(player);
            if (stage == QuestStagePolicy.Stage.TURN_IN) {
                NpcQuestTargetService.syncCurrent(player);
            }
        } finally {
            // Ending in finally keeps the update bracket balanced even if a clear or the NPC sync
            // throws.
            QuestGuidanceService.endTargetIntentUpdate(player, checkpoint, true);
        }
    }

    static boolean preservesExitPortal(@Nullable QuestStagePolicy.Stage stage) {
        return stage == QuestStagePolicy.Stage.EXIT;
    }

    /**
     * Runs for any living entity's death. The HUD is told first. Then, for each online player's
     * active quest bound to this UUID, the last position is stored, a terminal transition is
     * recorded when a successor phase is configured, and the binding is cleared.
     */
    public static void onEntityDeath(LivingEntity entity) {
        MinecraftServer server = entity.getServer();
        if (server == null) {
            return;
        }
        UUID deadUuid = entity.getUUID();
        QuestEncounterHudService.onBodyTerminal(server, deadUuid);
        QuestTarget lastPosition = positionOf(entity);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            for (ResourceLocation questId : QuestProgress.questIds(player)) {
                if (QuestProgress.status(player, questId) == QuestStatus.ACTIVE
                        && QuestProgress.targetEntityUuid(player, questId).filter(deadUuid::equals).isPresent()) {
                    ResourceLocation entityType = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
                    QuestProgress.updateTargetEntityPosition(player, questId, deadUuid, entityType, lastPosition);
                    if (BossActionBudgetService.hasConfiguredSuccessor(questId, entityType)) {
                        // The expiry is game time plus 40 ticks, the window in which
                        // claimNativeReplacementQuestBoss may use this record.
                        QuestProgress.recordTerminalTargetTransition(
                                player,
                                questId,
                                deadUuid,
                                entityType,
                                lastPosition,
                                entity.level().getGameTime() + TERMINAL_REPLACEMENT_CLAIM_TICKS
                        );
                    }
                    QuestProgress.clearTargetEntityBinding(player, questId);
                }
            }
        }
    }

    /**
     * Guarantees one objective item from an ensured loot source when the killing source entity is
     * a ServerPlayer with the obtain_item quest active. Nothing is added if any drop already has
     * the objective item's id.
     */
    public static void ensureQuestLootDrop(LivingDropsEvent event) {
        String rawQuestId = event.getEntity().getPersistentData().getString(ENSURED_LOOT_SOURCE_KEY);
        ResourceLocation questId = ResourceLocation.tryParse(rawQuestId);
        if (questId == null || !(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        QuestDefinition definition = QuestRepository.get(questId).orElse(null);
        if (definition == null || !"obtain_item".equals(definition.objectiveType())
                || definition.objectiveItem() == null
                || QuestProgress.status(player, questId) != QuestStatus.ACTIVE) {
            return;
        }
        boolean alreadyDropped = event.getDrops().stream().anyMatch(drop ->
                BuiltInRegistries.ITEM.getKey(drop.getItem().getItem()).equals(definition.objectiveItem())
        );
        if (alreadyDropped) {
            return;
        }
        Item item = BuiltInRegistries.ITEM.get(definition.objectiveItem());
        event.getDrops().add(new ItemEntity(
                player.serverLevel(),
                event.getEntity().getX(),
                event.getEntity().getY(),
                event.getEntity().getZ(),
                new ItemStack(item)
        ));
    }

    /**
     * Closes the HUD and removes all hunt state for the quest.
     */
    public static void clearQuestTarget(ServerPlayer player, ResourceLocation questId) {
        QuestEncounterHudService.close(player);
        QuestProgress.clearHuntState(player, questId);
    }

    /**
     * Discards every owned boss for the quest with no exception, then clears the quest's hunt
     * state.
     */
    public static void discardOwnedQuestTarget(ServerPlayer player, ResourceLocation questId) {
        discardOwnedQuestTargetsExcept(player, questId, null);
        clearQuestTarget(player, questId);
    }

    /**
     * Scans every loaded level for entities tagged with this quest whose stored owner equals the
     * player's lifecycle owner. Instance sharing is not considered. Each match is discarded except
     * the one with the preserved UUID; null preserves nothing.
     */
    public static void discardOwnedQuestTargetsExcept(
            ServerPlayer player,
            ResourceLocation questId,
            @Nullable UUID preservedEntity
    ) {
        for (ServerLevel level : player.getServer().getAllLevels()) {
            for (Entity entity : level.getEntities(
                    EntityTypeTest.forClass(Entity.class),
                    candidate -> questId.toString().equals(candidate.getPersistentData().getString(QUEST_BOSS_QUEST_KEY))
                            && candidate.getPersistentData().hasUUID(QUEST_BOSS_OWNER_KEY)
                            && QuestProgress.lifecycleOwner(player, questId)
                                    .equals(candidate.getPersistentData().getUUID(QUEST_BOSS_OWNER_KEY))
            )) {
                if (preservedEntity == null || !preservedEntity.equals(entity.getUUID())) {
                    entity.discard();
                }
            }
        }
    }

    /**
     * Returns null when nothing is tracked, the id is unknown to the repository, or the quest is
     * not ACTIVE.
     */
    private static QuestDefinition trackedActiveDefinition(ServerPlayer player) {
        ResourceLocation trackedId = QuestProgress.trackedQuestId(player);
        QuestDefinition definition = trackedId == null ? null : QuestRepository.get(trackedId).orElse(null);
        return definition == null || QuestProgress.status(player, definition.id()) != QuestStatus.ACTIVE
                ? null
                : definition;
    }

    /**
     * Chooses what a tracked kill quest shows. Suppressed or completed quests clear the target. A
     * player in another dimension than the anchor is guided to a gateway there. A live accepted
     * binding is shown, and a lost one shows its last known position until the delay runs out.
     * Then a new target is searched for or recovered, and the fallback is last known position,
     * anchor, or clear.
     */
    private static void updateKillTarget(ServerPlayer player, QuestDefinition definition) {
        if (SUPPRESSED_QUEST_TARGETS.getOrDefault(player.getUUID(), Set.of()).contains(definition.id())) {
            sendClear(player);
            return;
        }
        QuestKillTarget requiredTarget = nextRequiredTarget(player, definition);
        if (requiredTarget == null) {
            QuestProgress.clearTargetEntityBinding(player, definition.id());
            sendClear(player);
            return;
        }
        QuestTarget anchor = refreshRegisteredHuntAnchor(
                player,
                definition,
                QuestProgress.huntAnchor(player, definition.id()).orElse(null)
        );
        // When the player is in a different dimension than the anchor, a quest target in the
        // player's own dimension is shown as a route block.
        if (anchor != null && !player.level().dimension().location().equals(anchor.dimension())) {
            QuestTarget gateway = QuestProgress.target(player, definition.id()).orElse(null);
            if (gateway != null && player.level().dimension().location().equals(gateway.dimension())) {
                sendAnchor(player, definition, gateway);
                return;
            }
        }
        UUID boundUuid = QuestProgress.targetEntityUuid(player, definition.id()).orElse(null);
        if (boundUuid != null) {
            ServerLevel boundLevel = levelFor(player, QuestProgress.targetEntityDimension(player, definition.id()));
            Entity bound = boundLevel == null ? null : boundLevel.getEntity(boundUuid);
            // A valid bound target must be alive, still match the next required target and still
            // accept kill credit; otherwise it falls through to the missing handling.
            if (bound instanceof LivingEntity living && living.isAlive()
                    && requiredTarget.matchesHighlight(BuiltInRegistries.ENTITY_TYPE.getKey(living.getType()))
                    && acceptsKillCredit(player, definition, living)) {
                QuestTarget position = positionOf(living);
                QuestProgress.updateTargetEntityPosition(
                        player,
                        definition.id(),
                        living.getUUID(),
                        BuiltInRegistries.ENTITY_TYPE.getKey(living.getType()),
                        position
                );
                // A missing or PROVISIONAL anchor is replaced by the live target's position, so
                // later searches start where it actually is.
                if (anchor == null
                        || QuestProgress.huntAnchorKind(player, definition.id()) == QuestHuntAnchorKind.PROVISIONAL) {
                    QuestProgress.setHuntAnchor(player, definition.id(), position);
                }
                sendLoaded(player, definition, living);
                return;
            }
            QuestTarget last = QuestProgress.targetEntityLastPosition(player, definition.id()).orElse(null);
            // The counter advances when the bound entity is still loaded but invalid, or is
            // confirmed missing. After the delay the binding is cleared and the code goes on to
            // search. Example: a 100-tick delay and 10-tick steps give nine updates of last-known
            // display before the unbind.
            if (bound != null || confirmedMissing(player, boundLevel, last)) {
                int missingTicks = QuestProgress.advanceTargetEntityMissingTicks(player, definition.id(), UPDATE_INTERVAL_TICKS);
                if (missingTicks >= recoveryDelayTicks(definition)) {
                    QuestProgress.clearTargetEntityBinding(player, definition.id());
                } else {
                    sendLastKnown(player, definition, requiredTarget, boundUuid, last);
                    return;
                }
            } else {
                // An unconfirmed absence, such as an unloaded chunk or a distant player, shows the
                // last known position without advancing the counter.
                sendLastKnown(player, definition, requiredTarget, boundUuid, last);
                return;
            }
        }
        // Without an anchor, the search is centred on the player's block in the player's current
        // dimension.
        QuestTarget searchOrigin = anchor != null
                ? anchor
                : new QuestTarget(
                        player.level().dimension().location(),
                        player.blockPosition().getX(),
                        player.blockPosition().getY(),
                        player.blockPosition().getZ()
                );
        ServerLevel searchLevel = levelFor(player, searchOrigin.dimension());
        LivingEntity found = findNearestKillTarget(player, definition, searchLevel, searchOrigin, requiredTarget);
        if (found != null) {
            bindAndSend(player, definition, found);
            return;
        }
        QuestTarget last = QuestProgress.targetEntityLastPosition(player, definition.id()).orElse(null);
        if (canRecoverKillTarget(player, definition, requiredTarget, searchLevel, anchor)) {
            int missingTicks = QuestProgress.advanceTargetEntityMissingTicks(player, definition.id(), UPDATE_INTERVAL_TICKS);
            if (missingTicks >= recoveryDelayTicks(definition)) {
                // Recovery spawns at the last known position when there is one, otherwise at the
                // anchor.
                LivingEntity recovered = recoverKillTarget(player, definition, requiredTarget, searchLevel, last != null ? last : anchor);
                if (recovered != null) {
                    bindAndSend(player, definition, recovered);
                    return;
                }
            }
        }
        // After a failed search and recovery, the display falls back to last known position, then
        // anchor, then nothing.
        if (last != null) {
            sendLastKnown(player, definition, requiredTarget, EMPTY_UUID, last);
        } else if (anchor != null) {
            sendAnchor(player, definition, anchor);
        } else {
            sendClear(player);
        }
    }

    /**
     * Shows matching item drops and source mobs around the player. When none are in range and
     * spawning is allowed, it waits out the fixed grace period, spawns ensured sources, and
     * searches again. Otherwise it guides to the anchor or clears.
     */
    private static void updateLootSources(ServerPlayer player, QuestDefinition definition) {
        QuestLootSourceDefinition sources = definition.lootSources();
        if (sources == null) {
            sendClear(player);
            return;
        }
        ServerLevel level = player.serverLevel();
        QuestTarget anchor = ensureLootSourceAnchor(player, definition, sources);
        List<Entity> entities = findLootSourceEntities(level, player, definition, sources);
        // Visible sources reset the missing counter, so the grace period restarts after the player
        // loses sight of them.
        if (!entities.isEmpty()) {
            QuestProgress.setTargetEntityMissingTicks(player, definition.id(), 0);
            sendLoadedSources(player, definition, entities);
            return;
        }
        if (canEnsureLootSources(player, definition, sources, anchor)) {
            int missingTicks = QuestProgress.advanceTargetEntityMissingTicks(player, definition.id(), UPDATE_INTERVAL_TICKS);
            // Uses the fixed grace period whether or not a boss lair is defined.
            if (missingTicks >= RECOVERY_GRACE_TICKS) {
                ensureLootSources(player, definition, sources, anchor);
                entities = findLootSourceEntities(level, player, definition, sources);
                if (!entities.isEmpty()) {
                    sendLoadedSources(player, definition, entities);
                    return;
                }
            }
        }
        if (anchor != null) {
            sendAnchor(player, definition, anchor);
        } else {
            sendClear(player);
        }
    }

    /**
     * A registered hunt-anchor provider takes priority. Otherwise a stored anchor is reused, and
     * only when none exists is a structure search run near the player. A search that reports no
     * position returns null and stores nothing, so a later update asks again.
     */
    private static QuestTarget ensureLootSourceAnchor(
            ServerPlayer player,
            QuestDefinition definition,
            QuestLootSourceDefinition sources
    ) {
        QuestTarget existing = QuestProgress.huntAnchor(player, definition.id()).orElse(null);
        if (QuestHuntAnchorProviderRegistry.contains(definition.id())) {
            return refreshRegisteredHuntAnchor(player, definition, existing);
        }
        if (existing != null || sources.anchorStructureTag() == null) {
            return existing;
        }
        NaturalStructureSearchService.SearchResult search = NaturalStructureSearchService.requestKeepingOrigin(
                player.serverLevel(),
                NaturalStructureSearchService.lootAnchorRequestId(definition.id(), player.getUUID()),
                sources.anchorStructureTag(),
                player.blockPosition(),
                sources.anchorSearchRadiusChunks()
        );
        BlockPos found = search.position();
        if (found == null) {
            return null;
        }
        QuestTarget anchor = new QuestTarget(
                player.level().dimension().location(),
                found.getX(),
                found.getY(),
                found.getZ()
        );
        QuestProgress.setHuntAnchor(player, definition.id(), anchor);
        return anchor;
    }

    /**
     * Asks the registered hunt-anchor provider for an anchor, with quest progress and guidance
     * intents checkpointed around the call. Re-entry, failure, a null dimension or any state
     * change returns the existing anchor with a CONTRACT warning. A null answer keeps the existing
     * anchor, and a resolved anchor is stored and returned. Unregistered quests get the existing
     * anchor back unchanged.
     */
    @Nullable
    private static QuestTarget refreshRegisteredHuntAnchor(
            ServerPlayer player,
            QuestDefinition definition,
            @Nullable QuestTarget existing
    ) {
        if (!QuestHuntAnchorProviderRegistry.contains(definition.id())) {
            return existing;
        }
        ProviderInvocationKey invocation = new ProviderInvocationKey(player.getUUID(), definition.id());
        if (!ACTIVE_PROVIDER_REFRESHES.add(invocation)) {
            REENTRANT_PROVIDER_REFRESHES.add(invocation);
            warnProvider(player, definition, ProviderWarningType.CONTRACT,
                    "hunt-anchor provider re-entered target resolution or QuestService.syncAll");
            return existing;
        }
        QuestProgress.ProviderOwnedStateCheckpoint ownedStateCheckpoint =
                QuestProgress.checkpointProviderOwnedState(player);
        QuestGuidanceService.TargetIntentCheckpoint intentCheckpoint =
                QuestGuidanceService.beginTargetIntentUpdate(player);
        QuestTarget resolved = null;
        RuntimeException failure = null;
        boolean contractViolation;
        try {
            try {
                resolved = QuestHuntAnchorProviderRegistry.resolve(player, definition);
                // A null dimension counts as a failure, because later code builds level keys and
                // compares dimensions from it.
                if (resolved != null && resolved.dimension() == null) {
                    throw new IllegalStateException("hunt-anchor provider returned a null dimension");
                }
            } catch (RuntimeException exception) {
                failure = exception;
            }
            // Any re-entry, mutation of provider-owned progress, or change to guidance intents
            // during the call is a contract violation, even if the provider returned an anchor.
            contractViolation = REENTRANT_PROVIDER_REFRESHES.remove(invocation)
                    || QuestProgress.hasAnyProviderOwnedMutation(player, ownedStateCheckpoint)
                    || !QuestGuidanceService.targetIntentsMatchCheckpoint(player, intentCheckpoint);
        } finally {
            // Intents are compared before the progress restore, and only a change triggers the
            // intent restore.
            boolean intentsChanged = !QuestGuidanceService.targetIntentsMatchCheckpoint(
                    player, intentCheckpoint);
            QuestProgress.restoreProviderOwnedState(player, ownedStateCheckpoint);
            if (intentsChanged) {
                QuestGuidanceService.restoreTargetIntentCheckpoint(player, intentCheckpoint);
            }
            QuestGuidanceService.endTargetIntentUpdate(player, intentCheckpoint, true);
            ACTIVE_PROVIDER_REFRESHES.remove(invocation);
            REENTRANT_PROVIDER_REFRESHES.remove(invocation);
        }
        if (contractViolation || failure != null) {
            warnProvider(
                    player,
                    definition,
                    ProviderWarningType.CONTRACT,
                    contractViolation
                            ? "hunt-anchor provider mutated quest/target/guidance state or re-entered sync"
                            : "hunt-anchor provider failed: " + failure
            );
            return existing;
        }
        if (resolved == null) {
            warnProvider(
                    player,
                    definition,
                    existing == null ? ProviderWarningType.CONTRACT : ProviderWarningType.RETAINED,
                    existing == null
                            ? "hunt-anchor provider returned null without a stored last-good anchor"
                            : "hunt-anchor provider returned null"
            );
            // With no authoritative anchor this returns the existing one, possibly null.
            return selectRegisteredHuntAnchor(existing, null);
        }
        QuestProgress.setHuntAnchor(player, definition.id(), resolved);
        clearProviderWarnings(player, definition);
        return selectRegisteredHuntAnchor(existing, resolved);
    }

    /**
     * The authoritative anchor wins when present; otherwise the last good one is returned, which
     * may be null.
     */
    @Nullable
    static QuestTarget selectRegisteredHuntAnchor(
            @Nullable QuestTarget lastGood,
            @Nullable QuestTarget authoritative
    ) {
        return authoritative != null ? authoritative : lastGood;
    }

    /**
     * Searches around the player, not the anchor. Live item entities holding the objective item
     * come first, then live mobs matching the sources. Each group is sorted by squared distance to
     * the player, and at most 32 are returned.
     */
    private static List<Entity> findLootSourceEntities(
            ServerLevel level,
            ServerPlayer player,
            QuestDefinition definition,
            QuestLootSourceDefinition sources
    ) {
        AABB searchBox = searchBox(level, player.getX(), player.getZ());
        List<Entity> matches = new ArrayList<>();
        matches.addAll(level.getEntitiesOfClass(
                ItemEntity.class,
                searchBox,
                item -> item.isAlive() && !item.getItem().isEmpty()
                        && BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).equals(definition.objectiveItem())
        ));
        matches.addAll(level.getEntitiesOfClass(
                LivingEntity.class,
                searchBox,
                entity -> entity.isAlive()
                        && sources.matches(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()))
        ));
        return matches.stream()
                .sorted(Comparator.<Entity, Integer>comparing(entity -> entity instanceof ItemEntity ? 0 : 1)
                        .thenComparingDouble(player::distanceToSqr))
                .limit(32L)
                .toList();
    }

    /**
     * Spawning needs a configured entity and count, and an anchor in the player's dimension within
     * 96 blocks horizontally whose chunk is loaded. The recovery count must also be below
     * maximumEnsuredSpawns.
     */
    private static boolean canEnsureLootSources(
            ServerPlayer player,
            QuestDefinition definition,
            QuestLootSourceDefinition sources,
            QuestTarget anchor
    ) {
        return sources.ensuredEntityId() != null
                && sources.ensuredCount() > 0
                && anchor != null
                && player.level().dimension().location().equals(anchor.dimension())
                && horizontalDistanceSquared(player, anchor) <= 96.0 * 96.0
                && player.serverLevel().hasChunkAt(new BlockPos(anchor.x(), anchor.y(), anchor.z()))
                && QuestProgress.targetRecoveryCount(player, definition.id(), sources.ensuredEntityId())
                        < sources.maximumEnsuredSpawns();
    }

    /**
     * Spawns up to ensuredCount sources without exceeding the spawn cap. Example: ensuredCount 3,
     * maximum 5 and 4 already spawned give min(3, 1) = 1 spawn. Only spawns that produce a
     * LivingEntity increase the count, and the missing counter is reset even if every spawn
     * failed.
     */
    private static void ensureLootSources(
            ServerPlayer player,
            QuestDefinition definition,
            QuestLootSourceDefinition sources,
            QuestTarget anchor
    ) {
        ResourceLocation entityId = sources.ensuredEntityId();
        if (entityId == null) {
            return;
        }
        EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.get(entityId);
        int alreadySpawned = QuestProgress.targetRecoveryCount(player, definition.id(), entityId);
        int toSpawn = Math.min(sources.ensuredCount(), sources.maximumEnsuredSpawns() - alreadySpawned);
        for (int index = 0; index < toSpawn; index++) {
            // The ordinal continues from the spawns already made, so each source gets its own
            // deterministic random sequence.
            BlockPos spawnPosition = findSafeLootSourcePosition(player.serverLevel(), anchor, alreadySpawned + index);
            Entity spawned = entityType.spawn(
                    player.serverLevel(),
                    entity -> {
                        entity.getPersistentData().putString(ENSURED_LOOT_SOURCE_KEY, definition.id().toString());
                        if (entity instanceof Mob mob) {
                            mob.setPersistenceRequired();
                        }
                    },
                    spawnPosition,
                    MobSpawnType.TRIGGERED,
                    false,
                    false
            );
            if (spawned instanceof LivingEntity) {
                QuestProgress.incrementTargetRecoveryCount(player, definition.id(), entityId);
                MegaCore.LOGGER.info(
                        "Created ensured loot source {} for player {} in quest {} at {} {} {}",
                        entityId,
                        player.getGameProfile().getName(),
                        definition.id(),
                        spawnPosition.getX(),
                        spawnPosition.getY(),
                        spawnPosition.getZ()
                );
            }
        }
        QuestProgress.setTargetEntityMissingTicks(player, definition.id(), 0);
    }

    /**
     * Deterministic for a given world seed, anchor x/z and ordinal. It tries 160 positions with x
     * and z within 14 blocks of the anchor and y from 4 below to 24 above. A position needs a
     * loaded chunk, two air blocks, no fluid and a sturdy floor. Covered spots are returned at
     * once; otherwise the first open-sky spot is used, and failing that the block above the
     * anchor.
     */
    private static BlockPos findSafeLootSourcePosition(ServerLevel level, QuestTarget anchor, int ordinal) {
        RandomSource random = RandomSource.create(
                level.getSeed() ^ anchor.x() ^ ((long) anchor.z() << 32) ^ ordinal
        );
        BlockPos exposedFallback = null;
        for (int attempt = 0; attempt < 160; attempt++) {
            int x = anchor.x() + random.nextInt(29) - 14;
            int y = anchor.y() + random.nextInt(29) - 4;
            int z = anchor.z() + random.nextInt(29) - 14;
            BlockPos candidate = new BlockPos(x, y, z);
            if (level.hasChunkAt(candidate)
                    && level.isEmptyBlock(candidate)
                    && level.isEmptyBlock(candidate.above())
                    && level.getFluidState(candidate).isEmpty()
                    && level.getBlockState(candidate.below()).isFaceSturdy(level, candidate.below(), Direction.UP)) {
                if (!level.canSeeSky(candidate)) {
                    return candidate;
                }
                if (exposedFallback == null) {
                    exposedFallback = candidate;
                }
            }
        }
        return exposedFallback != null ? exposedFallback : new BlockPos(anchor.x(), anchor.y() + 1, anchor.z());
    }

    /**
     * Kill targets are tried in definition order, and the first whose kill count is below its
     * required count is returned; null when all are complete.
     */
    private static QuestKillTarget nextRequiredTarget(ServerPlayer player, QuestDefinition definition) {
        return definition.objectiveKillTargets().stream()
                .filter(target -> QuestProgress.killCount(player, definition.id(), target.entityId()) < target.count())
                .findFirst()
                .orElse(null);
    }

    /**
     * Searches the owned instance bounds when the origin is inside one, otherwise the 256-block
     * box around it, for live entities that match and accept kill credit. Exact entity-id matches
     * beat highlight-only matches, and ties go to the smallest horizontal distance from the
     * origin.
     */
    private static LivingEntity findNearestKillTarget(
            ServerPlayer player,
            QuestDefinition definition,
            ServerLevel level,
            QuestTarget origin,
            QuestKillTarget target
    ) {
        if (level == null) {
            return null;
        }
        AABB instanceBounds = OwnedInstanceRegistry.bounds(level, origin);
        List<LivingEntity> candidates = level.getEntitiesOfClass(
                LivingEntity.class,
                instanceBounds == null ? searchBox(level, origin.x(), origin.z()) : instanceBounds,
                entity -> entity.isAlive()
                        && target.matchesHighlight(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()))
                        && acceptsKillCredit(player, definition, entity)
        );
        return candidates.stream()
                .min(Comparator
                        .<LivingEntity>comparingInt(entity -> BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).equals(target.entityId()) ? 0 : 1)
                        .thenComparingDouble(entity -> horizontalDistanceSquared(entity, origin)))
                .orElse(null);
    }

    /**
     * Spans the whole build height, so vertical distance never excludes a candidate.
     */
    private static AABB searchBox(ServerLevel level, double x, double z) {
        return new AABB(
                x - TARGET_SEARCH_RADIUS,
                level.getMinBuildHeight(),
                z - TARGET_SEARCH_RADIUS,
                x + TARGET_SEARCH_RADIUS,
                level.getMaxBuildHeight(),
                z + TARGET_SEARCH_RADIUS
        );
    }

    /**
     * A target counts as confirmed missing only when the player stands in the same level, the last
     * position's chunk is loaded and the player is within 96 blocks horizontally. Example: a
     * player 100 blocks away gives 10000 > 9216, so false.
     */
    private static boolean confirmedMissing(ServerPlayer player, ServerLevel level, QuestTarget last) {
        if (level == null || last == null || player.serverLevel() != level) {
            return false;
        }
        BlockPos position = new BlockPos(last.x(), last.y(), last.z());
        return level.hasChunkAt(position) && horizontalDistanceSquared(player, last) <= RECOVERY_RADIUS * RECOVERY_RADIUS;
    }

    /**
     * Recovery needs the quest flag, a level and an anchor. It is refused once an owned-instance
     * encounter is already won. QuestBossActivationPolicy then checks level, chunk and distance,
     * and the spawn count must stay below the cap, which is the lair's maximum or else the
     * target's required count.
     */
    private static boolean canRecoverKillTarget(
            ServerPlayer player,
            QuestDefinition definition,
            QuestKillTarget target,
            ServerLevel level,
            QuestTarget anchor
    ) {
        if (!definition.recoverMissingKillTarget() || level == null || anchor == null) {
            return false;
        }
        if (OwnedInstanceRegistry.bounds(level, anchor) != null
                && QuestRewardChestService.encounterAlreadyWon(player, definition, anchor)) {
            return false;
        }
        BlockPos anchorPosition = new BlockPos(anchor.x(), anchor.y(), anchor.z());
        if (!QuestBossActivationPolicy.mayActivate(
                definition.bossLair(),
                player.serverLevel() == level,
                level.hasChunkAt(anchorPosition),
                horizontalDistanceSquared(player, anchor),
                RECOVERY_RADIUS
        )) {
            return false;
        }
        int maximumSpawns = definition.bossLair() == null ? target.count() : definition.bossLair().maximumSpawns();
        return QuestProgress.targetRecoveryCount(player, definition.id(), target.entityId()) < maximumSpawns;
    }

    /**
     * Without a lair, the target spawns exactly at the recovery position. With a lair, a safe
     * position is searched, and a null result aborts. Only lair spawns get ownership tags. A
     * successful spawn increases the recovery count and resets the missing counter.
     */
    private static LivingEntity recoverKillTarget(
            ServerPlayer player,
            QuestDefinition definition,
            QuestKillTarget target,
            ServerLevel level,
            QuestTarget recoveryPosition
    ) {
        EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.get(target.entityId());
        int recoveryCount = QuestProgress.targetRecoveryCount(player, definition.id(), target.entityId());
        BlockPos spawnPosition = definition.bossLair() == null
                ? new BlockPos(recoveryPosition.x(), recoveryPosition.y(), recoveryPosition.z())
                : findSafeBossPosition(level, player, recoveryPosition, definition.bossLair(), recoveryCount);
        if (spawnPosition == null) {
            return null;
        }
        Entity spawned = entityType.spawn(
                level,
                entity -> {
                    entity.getPersistentData().putBoolean(RECOVERED_TARGET_KEY, true);
                    if (definition.bossLair() != null) {
                        entity.getPersistentData().putString(QUEST_BOSS_QUEST_KEY, definition.id().toString());
                        entity.getPersistentData().putUUID(
                                QUEST_BOSS_OWNER_KEY,
                                QuestProgress.lifecycleOwner(player, definition.id())
                        );
                    }
                    if (entity instanceof Mob mob) {
                        mob.setPersistenceRequired();
                    }
                },
                spawnPosition,
                MobSpawnType.TRIGGERED,
                true,
                false
        );
        if (spawned instanceof LivingEntity living) {
            QuestProgress.incrementTargetRecoveryCount(player, definition.id(), target.entityId());
            QuestProgress.setTargetEntityMissingTicks(player, definition.id(), 0);
            MegaCore.LOGGER.warn(
                    "Recovered missing quest target {} for player {} in quest {} at {} {} {}",
                    target.entityId(),
                    player.getGameProfile().getName(),
                    definition.id(),
                    living.blockPosition().getX(),
                    living.blockPosition().getY(),
                    living.blockPosition().getZ()
            );
            return living;
        }
        return null;
    }

    /**
     * The lair's spawn delay replaces the default grace period when a lair is defined.
     */
    private static int recoveryDelayTicks(QuestDefinition definition) {
        return definition.bossLair() == null ? RECOVERY_GRACE_TICKS : definition.bossLair().spawnDelayTicks();
    }

    private static boolean isQuestBossFor(ServerPlayer player, QuestDefinition definition, LivingEntity entity) {
        return isOwnedQuestBoss(player, definition.id(), entity);
    }

    /**
     * For spawnAtAnchor lairs, it tries the anchor and then square rings up to 4 blocks out at the
     * same height; null when all are blocked. Otherwise it picks random offsets within a ring
     * between the minimum and maximum distance, seeded from world seed, player, anchor and
     * ordinal, and places each on the surface heightmap. It makes up to 192 attempts. Example: min
     * 8 and max 16 accept squared offsets from 64 to 256.
     */
    private static BlockPos findSafeBossPosition(
            ServerLevel level,
            ServerPlayer player,
            QuestTarget anchor,
            QuestBossLairDefinition lair,
            int ordinal
    ) {
        if (lair.spawnAtAnchor()) {
            BlockPos anchorPosition = new BlockPos(anchor.x(), anchor.y(), anchor.z());
            if (isOpenBossAnchor(level, anchorPosition)) {
                return anchorPosition;
            }
            // Each square ring also rechecks cells already tried at smaller radii; the first open
            // cell in scan order wins.
            for (int radius = 1; radius <= 4; radius++) {
                for (int offsetX = -radius; offsetX <= radius; offsetX++) {
                    for (int offsetZ = -radius; offsetZ <= radius; offsetZ++) {
                        BlockPos candidate = anchorPosition.offset(offsetX, 0, offsetZ);
                        if (isOpenBossAnchor(level, candidate)) {
                            return candidate;
                        }
                    }
                }
            }
            return null;
        }
        long seed = level.getSeed()
                ^ player.getUUID().getMostSignificantBits()
                ^ player.getUUID().getLeastSignificantBits()
                ^ ((long) anchor.x() << 32)
                ^ anchor.z()
                ^ ordinal;
        RandomSource random = RandomSource.create(seed);
        int minimumDistance = lair.minimumSpawnDistanceBlocks();
        int maximumDistance = lair.maximumSpawnDistanceBlocks();
        int minimumDistanceSquared = minimumDistance * minimumDistance;
        int maximumDistanceSquared = maximumDistance * maximumDistance;
        for (int attempt = 0; attempt < 192; attempt++) {
            int offsetX = random.nextInt(maximumDistance * 2 + 1) - maximumDistance;
            int offsetZ = random.nextInt(maximumDistance * 2 + 1) - maximumDistance;
            int distanceSquared = offsetX * offsetX + offsetZ * offsetZ;
            if (distanceSquared < minimumDistanceSquared || distanceSquared > maximumDistanceSquared) {
                continue;
            }
            int x = anchor.x() + offsetX;
            int z = anchor.z() + offsetZ;
            // The heightmap gives the first y above the highest motion-blocking, non-leaf block,
            // so candidates stand on the surface.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos candidate = new BlockPos(x, y, z);
            if (isSafeBossPosition(level, player, candidate, minimumDistanceSquared)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Needs three stacked air blocks, no fluid and a sturdy floor, which gives room for bosses
     * taller than two blocks.
     */
    private static boolean isOpenBossAnchor(ServerLevel level, BlockPos candidate) {
        return level.hasChunkAt(candidate)
                && level.isEmptyBlock(candidate)
                && level.isEmptyBlock(candidate.above())
                && level.isEmptyBlock(candidate.above(2))
                && level.getFluidState(candidate).isEmpty()
                && level.getBlockState(candidate.below()).isFaceSturdy(level, candidate.below(), Direction.UP);
    }

    /**
     * Needs two air blocks without fluid and a sturdy floor. The candidate's centre must also be
     * at least the lair's minimum distance from the player horizontally, so a boss does not appear
     * on top of them.
     */
    private static boolean isSafeBossPosition(
            ServerLevel level,
            ServerPlayer player,
            BlockPos candidate,
            int minimumPlayerDistanceSquared
    ) {
        if (!level.hasChunkAt(candidate)
                || !level.isEmptyBlock(candidate)
                || !level.isEmptyBlock(candidate.above())
                || !level.getFluidState(candidate).isEmpty()
                || !level.getFluidState(candidate.above()).isEmpty()
                || !level.getBlockState(candidate.below()).isFaceSturdy(level, candidate.below(), Direction.UP)) {
            return false;
        }
        double deltaX = player.getX() - (candidate.getX() + 0.5);
        double deltaZ = player.getZ() - (candidate.getZ() + 0.5);
        return deltaX * deltaX + deltaZ * deltaZ >= minimumPlayerDistanceSquared;
    }

    /**
     * Handoff must come before binding, because binding overwrites the stored UUID that the
     * handoff reads as the previous phase.
     */
    private static void bindAndSend(ServerPlayer player, QuestDefinition definition, LivingEntity entity) {
        handoffBeforeBinding(player, definition, entity);
        bindWithoutSending(player, definition, entity);
        sendLoaded(player, definition, entity);
    }

    private static void handoffBeforeBinding(
            ServerPlayer player,
            QuestDefinition definition,
            LivingEntity entity
    ) {
        UUID previous = QuestProgress.targetEntityUuid(player, definition.id()).orElse(null);
        if (previous != null && !previous.equals(entity.getUUID())) {
            QuestEncounterHudService.handoffPhase(player, definition, previous, entity);
        }
    }

    /**
     * Entities with a configured boss phase get the quest tag, an owner tag if not already owned,
     * persistence and the action budget. Instance membership is stamped when applicable before the
     * binding is stored. A missing or PROVISIONAL anchor is moved to the bound entity.
     */
    private static void bindWithoutSending(ServerPlayer player, QuestDefinition definition, LivingEntity entity) {
        if (BossActionBudgetService.hasPhase(definition.id(), entity)) {
            entity.getPersistentData().putString(QUEST_BOSS_QUEST_KEY, definition.id().toString());
            if (!isOwnedQuestBoss(player, definition.id(), entity)) {
                entity.getPersistentData().putUUID(QUEST_BOSS_OWNER_KEY, QuestProgress.lifecycleOwner(player, definition.id()));
            }
            if (entity instanceof Mob mob) {
                mob.setPersistenceRequired();
            }
            BossActionBudgetService.applyToOwnedBoss(entity);
        }
        rememberInstanceEncounter(player, definition, entity);
        QuestTarget position = positionOf(entity);
        QuestProgress.bindTargetEntity(
                player,
                definition.id(),
                entity.getUUID(),
                BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()),
                position
        );
        if (QuestProgress.huntAnchor(player, definition.id()).isEmpty()
                || QuestProgress.huntAnchorKind(player, definition.id()) == QuestHuntAnchorKind.PROVISIONAL) {
            QuestProgress.setHuntAnchor(player, definition.id(), position);
        }
    }

    /**
     * Shows the single entity as the target and updates the encounter HUD.
     */
    private static void sendLoaded(ServerPlayer player, QuestDefinition definition, LivingEntity entity) {
        QuestEntityTargetService.showTargets(player, definition, List.of(entity));
        QuestEncounterHudService.update(player, definition, entity);
    }

    /**
     * Loot sources use no encounter HUD, so it is closed before the entities are shown.
     */
    private static void sendLoadedSources(ServerPlayer player, QuestDefinition definition, List<Entity> entities) {
        QuestEncounterHudService.close(player);
        QuestEntityTargetService.showTargets(player, definition, entities);
    }

    /**
     * Publishes a stored persistent entity target. The entity is looked up in the dimension of its
     * last authoritative position and PersistentQuestTargetProjection resolves it with the live
     * observation. A live result whose position update is rejected clears guidance. Live targets
     * go out as entity intents and others as last-known intents.
     */
    private static void publishPersistentEntityTarget(ServerPlayer player, QuestDefinition definition) {
        QuestProgress.PersistentEntityTarget persisted =
                QuestProgress.persistentEntityTarget(player, definition.id()).orElse(null);
        if (persisted == null) {
            sendClear(player);
            return;
        }
        ServerLevel targetLevel = levelFor(player, persisted.lastAuthoritativePosition().dimension());
        Entity loaded = targetLevel == null ? null : targetLevel.getEntity(persisted.entityUuid());
        ResourceLocation loadedType = loaded == null
                ? null
                : BuiltInRegistries.ENTITY_TYPE.getKey(loaded.getType());
        PersistentQuestTargetProjection.LiveObservation observation = loaded == null || loadedType == null
                ? null
                : new PersistentQuestTargetProjection.LiveObservation(
                        loaded.getId(),
                        loaded.getUUID(),
                        loadedType,
                        positionOf(loaded),
                        loaded.isAlive() && !loaded.isRemoved()
                );
        PersistentQuestTargetProjection.Resolved resolved =
                PersistentQuestTargetProjection.resolve(persisted, observation);
        if (resolved.live() && !QuestProgress.updateTargetEntityPosition(
                player,
                definition.id(),
                resolved.entityUuid(),
                resolved.entityType(),
                resolved.position())) {
            sendClear(player);
            return;
        }
        Entity liveBody = resolved.live() ? loaded : null;
        QuestGuidancePayload.EntityTarget target = persistentNetworkTarget(definition, resolved, liveBody);
        QuestEncounterHudService.close(player);
        if (resolved.live()) {
            QuestGuidanceService.publishEntityIntent(player, definition.id(), List.of(target));
        } else {
            QuestGuidanceService.publishLastKnownIntent(player, definition.id(), List.of(target));
        }
    }

    /**
     * The name prefers the live body, then the entity type's description, then the objective text.
     * Objective text falls back to the definition's when no kill target supplies any.
     */
    private static QuestGuidancePayload.EntityTarget persistentNetworkTarget(
            QuestDefinition definition,
            PersistentQuestTargetProjection.Resolved resolved,
            @Nullable Entity liveBody
    ) {
        ResourceLocation entityTypeId = resolved.entityType();
        EntityType<?> entityType =
                entityTypeId == null ? null : BuiltInRegistries.ENTITY_TYPE.get(entityTypeId);
        String name = liveBody != null
                ? liveBody.getDisplayName().getString()
                : entityType == null ? definition.objectiveText() : entityType.getDescription().getString();
        String objective = entityTypeId == null ? "" : entityObjectiveText(definition, entityTypeId);
        if (objective.isBlank()) {
            objective = definition.objectiveText();
        }
        // The boss marker shows when the quest has a boss HUD, the live body has a non-normal boss
        // rank, or the type is tagged as a boss or mini-boss.
        boolean bossMarker = definition.bossHudType() != com.elneren.megacore.quest.QuestBossHudType.NONE
                || (liveBody != null && usesBossMarker(definition, liveBody))
                || (entityType != null
                        && (entityType.is(com.elneren.megacore.combat.BossArmorTags.BOSSES)
                                || entityType.is(com.elneren.megacore.combat.BossArmorTags.MINI_BOSSES)));
        return new QuestGuidancePayload.EntityTarget(
                resolved.entityId(),
                resolved.entityUuid(),
                name,
                objective,
                resolved.position().dimension().toString(),
                resolved.position().x(),
                resolved.position().y(),
                resolved.position().z(),
                true,
                bossMarker
        );
    }

    /**
     * Suspends the HUD rather than closing it, so the encounter can resume when the target
     * reappears. The entity id -1 marks a target with no loaded entity.
     */
    private static void sendLastKnown(ServerPlayer player, QuestDefinition definition, QuestKillTarget target, UUID uuid, QuestTarget last) {
        QuestEncounterHudService.suspend(player);
        if (last == null) {
            sendClear(player);
            return;
        }
        EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.get(target.entityId());
        QuestGuidanceService.publishLastKnownIntent(player, definition.id(), List.of(new QuestGuidancePayload.EntityTarget(
                -1,
                uuid,
                entityType.getDescription().getString(),
                entityObjectiveText(definition, target.entityId()),
                last.dimension().toString(),
                last.x(),
                last.y(),
                last.z(),
                true,
                definition.bossHudType() != com.elneren.megacore.quest.QuestBossHudType.NONE
                        || entityType.is(BossArmorTags.BOSSES)
                        || entityType.is(BossArmorTags.MINI_BOSSES)
        )));
    }

    private static void sendAnchor(ServerPlayer player, QuestDefinition definition, QuestTarget anchor) {
        QuestEncounterHudService.close(player);
        QuestLocationDefinition location = definition.location();
        // Quests with a location definition publish a position from QuestNavigationPrecisionPolicy
        // at the configured precision instead of the exact anchor.
        QuestTarget published = location == null
                ? anchor
                : QuestNavigationPrecisionPolicy.publishedTarget(
                        anchor, definition.id(), location.navigationPrecisionBlocks());
        QuestGuidanceService.publishTargetingBlockIntent(player, definition.id(), new QuestGuidancePayload.BlockTarget(
                "targeting_route",
                QuestGuidancePayload.BlockKind.ROUTE,
                published.dimension().toString(),
                published.x(),
                published.y(),
                published.z(),
                false,
                false,
                "",
                0,
                definition.objectiveText(),
                "",
                "",
                false,
                false,
                0
        ));
    }

    /**
     * Returns the first non-null text any kill target gives for this entity id, or an empty
     * string.
     */
    private static String entityObjectiveText(QuestDefinition definition, ResourceLocation entityId) {
        for (QuestKillTarget target : definition.objectiveKillTargets()) {
            String text = target.objectiveText(entityId);
            if (text != null) {
                return text;
            }
        }
        return "";
    }

    /**
     * A boss marker applies when the quest has a boss HUD or the entity is a LivingEntity whose
     * boss rank is not NORMAL.
     */
    private static boolean usesBossMarker(QuestDefinition definition, Entity entity) {
        return definition.bossHudType() != com.elneren.megacore.quest.QuestBossHudType.NONE
                || (entity instanceof LivingEntity living && BossRankService.rank(living) != BossRank.NORMAL);
    }

    /**
     * Closes the HUD and clears only the targeting intent; block intents are kept.
     */
    private static void sendClear(ServerPlayer player) {
        QuestEncounterHudService.close(player);
        QuestGuidanceService.clearTargetingIntent(player);
    }

    /**
     * Returns null for a null dimension or one with no loaded server level.
     */
    private static ServerLevel levelFor(ServerPlayer player, ResourceLocation dimension) {
        if (dimension == null) {
            return null;
        }
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, dimension);
        return player.getServer().getLevel(key);
    }

    private static QuestTarget positionOf(Entity entity) {
        BlockPos position = entity.blockPosition();
        return new QuestTarget(
                entity.level().dimension().location(),
                position.getX(),
                position.getY(),
                position.getZ()
        );
    }

    /**
     * Measured to the block's centre in x and z, ignoring height.
     */
    private static double horizontalDistanceSquared(Entity entity, QuestTarget target) {
        double deltaX = entity.getX() - (target.x() + 0.5);
        double deltaZ = entity.getZ() - (target.z() + 0.5);
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    /**
     * x and z are measured to the block centre, y to the block's bottom.
     */
    private static double distanceSquared(QuestTarget target, Entity entity) {
        double dx = target.x() + 0.5 - entity.getX();
        double dy = target.y() - entity.getY();
        double dz = target.z() + 0.5 - entity.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    private record ProviderInvocationKey(UUID playerId, ResourceLocation questId) {
    }

    /**
     * The type is part of the key, so each warning type for a player and quest throttles on its
     * own.
     */
    private record ProviderWarningKey(UUID playerId, ResourceLocation questId, ProviderWarningType type) {
    }

    /**
     * RETAINED keeps the last good guidance, INVALIDATED reports a committed wipe,
     * DECLARED_PENDING reports an allowed targetless state, and CONTRACT reports an aborted
     * snapshot.
     */
    private enum ProviderWarningType {
        RETAINED,
        INVALIDATED,
        DECLARED_PENDING,
        CONTRACT
    }

    /**
     * Compared by record equality before and after a provider callback; any difference is reported
     * as forbidden mutation. The stage is captured only while the quest is ACTIVE, so a status
     * change alone already makes the values differ.
     */
    private record ProviderQuestState(
            @Nullable ResourceLocation trackedQuest,
            QuestStatus status,
            int current,
            @Nullable QuestStagePolicy.Stage stage
    ) {
        private static ProviderQuestState capture(ServerPlayer player, QuestDefinition definition) {
            QuestStatus status = QuestProgress.status(player, definition.id());
            return new ProviderQuestState(
                    QuestProgress.trackedQuestId(player),
                    status,
                    QuestProgress.current(player, definition.id()),
                    status == QuestStatus.ACTIVE ? QuestService.currentStage(player, definition) : null
            );
        }
    }

    /**
     * A distinct subclass lets updateProviderTarget report this failure with its own message as
     * CONTRACT instead of as an ordinary provider failure.
     */
    private static final class ProviderContractViolation extends IllegalStateException {
        private ProviderContractViolation(String message) {
            super(message);
        }
    }
}
