/*
 * Runs each player's dragon companions on the server: activating lair nests after a defeat,
 * handing out bound eggs, tracking the incubator and roost blocks, hatching, swapping, growing and
 * recalling the active dragon. Per-player state lives in the DragonCompanionRoster and, for the
 * incubator, in persistent player NBT; the world's egg-collected flag lives in DragonWorldData. An
 * entity counts as a companion only when canonicalOwner finds exactly one online roster that
 * expects its UUID in its dimension, and it then rewrites the entity's projection from that
 * roster. The tick runs once a second and maintains each loaded companion, discards stale copies
 * and respawns a missing active dragon. Quest triggers and HUD syncs are sent at each state change
 * so quests and the HUD follow the roster.
 */
package com.elneren.megadragons.runtime;

import com.google.common.collect.ImmutableList;
import com.elneren.megacore.network.QuestGuidancePayload;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestGuidanceService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.QuestWorldTargetProvider;
import com.elneren.megacore.unit.ControlledUnitGuard;
import com.elneren.megacore.unit.ControlledUnitHudEntry;
import com.elneren.megacore.unit.ControlledUnitHudPresentation;
import com.elneren.megacore.unit.ControlledUnitHudProgress;
import com.elneren.megacore.unit.ControlledUnitHudRegistry;
import com.elneren.megacore.unit.ControlledUnitHudService;
import com.elneren.megacore.unit.ControlledUnitHudStatus;
import com.elneren.megadragons.MegaDragons;
import com.elneren.megadragons.content.BoundDragonEggItem;
import com.elneren.megadragons.content.DragonEggNestBlock;
import com.elneren.megadragons.content.DragonIncubatorBlockEntity;
import com.elneren.megadragons.content.DragonLineage;
import com.elneren.megadragons.content.DragonRoostBlockEntity;
import com.elneren.megadragons.content.MegaDragonContent;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Authoritative egg, hatchling, roster, active companion and growth
 * lifecycle for the dragon lineages.
 */
public final class DragonCompanionService {
    /**
     * Quest identifiers in the megadragons namespace. refreshQuestWorldTarget branches on the
     * incubation, hatch and selection ids, and syncGrowthExperienceQuest picks the young or adult
     * quest by stage.
     */
    public static final ResourceLocation RECOVER_EGG_QUEST =
            id("recover_first_omen_egg");
    public static final ResourceLocation INCUBATOR_QUEST =
            id("build_dragon_incubator");
    public static final ResourceLocation INCUBATION_QUEST =
            id("incubate_first_omen_egg");
    public static final ResourceLocation HATCH_QUEST = id("hatch_first_omen_egg");
    public static final ResourceLocation ROOST_QUEST =
            id("build_dragon_roost");
    public static final ResourceLocation SELECT_QUEST =
            id("select_dragon_companion");
    public static final ResourceLocation YOUNG_QUEST = id("raise_young_dragon");
    public static final ResourceLocation FEED_HATCHLING_QUEST =
            id("feed_hatchling_growth");
    public static final ResourceLocation ADULT_QUEST = id("raise_adult_dragon");
    public static final ResourceLocation FEED_YOUNG_QUEST =
            id("feed_young_growth");
    public static final int YOUNG_BOND_REQUIRED = 20;
    public static final int ADULT_BOND_REQUIRED = 20;
    /**
     * Feed items one growth step is reported to need; prepareGrowthForTesting tops the inventory
     * up to this count and shows it in its ready message.
     */
    public static final int GROWTH_FEED_REQUIRED = 1;
    public static final int ROSTER_MASK = 63;
    /**
     * Half-extents of the box findNest scans around the lair anchor: with 8 each way the box is 17
     * by 17 by 17 blocks, 4,913 positions per full scan.
     */
    private static final int NEST_SEARCH_HORIZONTAL_RADIUS = 8;
    private static final int NEST_SEARCH_VERTICAL_RADIUS = 8;

    /**
     * Trigger ids passed to QuestService.onExternalTrigger when incubation starts, a roost is
     * registered, a companion is selected, growth experience is synced and a dragon reaches the
     * young or adult stage.
     */
    private static final ResourceLocation INCUBATION_STARTED_TRIGGER =
            id("first_omen_incubation_started");
    private static final ResourceLocation ROOST_REGISTERED_TRIGGER =
            id("dragon_roost_registered");
    private static final ResourceLocation COMPANION_SELECTED_TRIGGER =
            id("dragon_companion_selected");
    private static final ResourceLocation GROWTH_EXPERIENCE_TRIGGER =
            id("dragon_growth_experience");
    private static final ResourceLocation YOUNG_DRAGON_TRIGGER =
            id("young_dragon_raised");
    private static final ResourceLocation ADULT_DRAGON_TRIGGER =
            id("adult_dragon_raised");

    /**
     * Persistent NBT keys holding the player's single incubator record: the dimension as a
     * resource-location string and the position as a packed BlockPos long. They sit outside the
     * roster, so onClone copies them one by one.
     */
    private static final String INCUBATOR_DIMENSION =
            "megadragons_incubator_dimension";
    private static final String INCUBATOR_POS = "megadragons_incubator_pos";
    /**
     * Keys of the older single-companion format; migrateLegacy folds them into the roster for the
     * first-omen lineage and then deletes them.
     */
    private static final String LEGACY_ELIGIBLE =
            "megadragons_companion_egg_eligible";
    private static final String LEGACY_CLAIMED =
            "megadragons_companion_egg_claimed";
    private static final String LEGACY_HATCHED =
            "megadragons_companion_hatched";
    private static final String LEGACY_BABY_UUID =
            "megadragons_companion_uuid";
    private static final String LEGACY_BABY_DIMENSION =
            "megadragons_companion_dimension";
    /**
     * Recall delay for a mortally wounded adult: 2,400 ticks, which at 20 ticks a second is 120
     * seconds, the figure recallWoundedAdult reports as 2400 / 20.
     */
    private static final int ADULT_RECOVERY_TICKS = 2_400;

    private DragonCompanionService() {}

    /**
     * Chooses where quest guidance points for one quest. Incubation and hatch quests point at the
     * recorded incubator, the selection quest at the roost, and every other quest at the active
     * companion. A loaded, living, canonical companion is bound by UUID and published with its
     * live entity id; an unloaded one falls back to the position the tick last remembered. A
     * loaded copy that is dead or not canonical invalidates the target instead of falling back.
     */
    static QuestWorldTargetProvider.Result refreshQuestWorldTarget(
            ServerPlayer player,
            ResourceLocation questId,
            String objective) {
        if (INCUBATION_QUEST.equals(questId) || HATCH_QUEST.equals(questId)) {
            return publishIncubator(player, questId);
        }
        DragonCompanionRoster roster = roster(player);
        if (SELECT_QUEST.equals(questId)) {
            return publishRoost(player, questId, roster);
        }
        DragonLineage lineage = roster.activeLineage();
        UUID entityId = roster.activeEntityId();
        ResourceLocation dimension = roster.activeDimension();
        // Without an active lineage, a bound UUID and a bound dimension there is nothing to
        // follow.
        if (lineage == null || entityId == null || dimension == null) {
            return QuestWorldTargetProvider.Result.INVALIDATED;
        }
        ServerLevel level = player.getServer().getLevel(
                ResourceKey.create(Registries.DIMENSION, dimension));
        if (level == null) {
            return QuestWorldTargetProvider.Result.INVALIDATED;
        }
        // Null here means the entity is not loaded in that level, which is the only case that
        // reaches the last-known fallback.
        Entity entity = level.getEntity(entityId);
        if (entity != null && entity.isAlive()
                && isCanonicalActive(player, entity)) {
            // Binding records the UUID, entity type and current block so later quest progress can
            // match this particular dragon.
            QuestProgress.bindTargetEntity(player, questId,
                    entity.getUUID(),
                    BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()),
                    target(entity.level().dimension().location(),
                            entity.blockPosition()));
            BlockPos pos = entity.blockPosition();
            QuestGuidanceService.publishEntityIntent(
                    player, questId,
                    java.util.List.of(new QuestGuidancePayload.EntityTarget(
                            entity.getId(), entity.getUUID(),
                            entity.getDisplayName().getString(), objective,
                            entity.level().dimension().location().toString(),
                            pos.getX(), pos.getY(), pos.getZ(), true,
                            false)));
            return QuestWorldTargetProvider.Result.RESOLVED;
        }
        // Loaded but dead or owned by nobody canonical: guiding to it would point at a copy the
        // roster does not own.
        if (entity != null) {
            return QuestWorldTargetProvider.Result.INVALIDATED;
        }
        // Set by rememberActiveVitals during the tick; a dragon never seen loaded since binding
        // has no fallback position.
        BlockPos lastKnown = roster.activePosition();
        if (lastKnown == null) {
            return QuestWorldTargetProvider.Result.INVALIDATED;
        }
        QuestTarget target = target(dimension, lastKnown);
        // The type comes from the lineage because no live entity is available to read it from.
        QuestProgress.bindTargetEntity(player, questId, entityId,
                lineage.entityType(), target);
        // Entity id -1 marks a target with no loaded entity behind it; the display name is the
        // translated lineage name rendered on the server.
        QuestGuidanceService.publishLastKnownIntent(
                player, questId,
                java.util.List.of(new QuestGuidancePayload.EntityTarget(
                        -1, entityId,
                        Component.translatable(lineage.dragonNameKey())
                                .getString(), objective,
                        target.dimension().toString(), target.x(),
                        target.y(), target.z(), true, false)));
        return QuestWorldTargetProvider.Result.RESOLVED;
    }

    /**
     * Points guidance at the recorded incubator. With no record the incubation quest is left
     * PENDING so it can resolve once one is placed, while the hatch quest is invalidated.
     */
    private static QuestWorldTargetProvider.Result publishIncubator(
            ServerPlayer player, ResourceLocation questId) {
        CompoundTag data = player.getPersistentData();
        ResourceLocation dimension = ResourceLocation.tryParse(
                data.getString(INCUBATOR_DIMENSION));
        if (dimension == null || !data.contains(INCUBATOR_POS)) {
            return INCUBATION_QUEST.equals(questId)
                    ? QuestWorldTargetProvider.Result.PENDING
                    : QuestWorldTargetProvider.Result.INVALIDATED;
        }
        BlockPos pos = BlockPos.of(data.getLong(INCUBATOR_POS));
        ServerLevel level = player.getServer().getLevel(
                ResourceKey.create(Registries.DIMENSION, dimension));
        // By operator precedence this reads: invalid if the level is missing, or if the chunk is
        // loaded and the block entity there is not an incubator owned by this player. An unloaded
        // chunk cannot be inspected, so the stored record is shown as is.
        if (level == null || level.hasChunkAt(pos)
                && !(level.getBlockEntity(pos)
                instanceof DragonIncubatorBlockEntity incubator
                && player.getUUID().equals(incubator.ownerId()))) {
            return QuestWorldTargetProvider.Result.INVALIDATED;
        }
        // Shows the expected-block marker at the recorded spot with the incubator block id and its
        // texture.
        QuestBlockTargetService.showExpectedBlock(
                player, questId, target(dimension, pos),
                MegaDragonContent.DRAGON_INCUBATOR.getId(), 0, 0,
                id("textures/block/dragon_incubator.png"), 0xFFFFC24B, "", "");
        return QuestWorldTargetProvider.Result.RESOLVED;
    }

    /**
     * Same checks as publishIncubator against the roster's roost record; with no roost the
     * selection quest is invalidated rather than left pending.
     */
    private static QuestWorldTargetProvider.Result publishRoost(
            ServerPlayer player, ResourceLocation questId,
            DragonCompanionRoster roster) {
        ResourceLocation dimension = roster.roostDimension();
        BlockPos pos = roster.roostPosition();
        if (dimension == null || pos == null) {
            return QuestWorldTargetProvider.Result.INVALIDATED;
        }
        ServerLevel level = player.getServer().getLevel(
                ResourceKey.create(Registries.DIMENSION, dimension));
        if (level == null || level.hasChunkAt(pos)
                && !(level.getBlockEntity(pos)
                instanceof DragonRoostBlockEntity roost
                && player.getUUID().equals(roost.ownerId()))) {
            return QuestWorldTargetProvider.Result.INVALIDATED;
        }
        QuestBlockTargetService.showExpectedBlock(
                player, questId, target(dimension, pos),
                MegaDragonContent.DRAGON_ROOST.getId(), 0, 0,
                id("textures/block/dragon_roost.png"), 0xFF7EDC8B, "", "");
        return QuestWorldTargetProvider.Result.RESOLVED;
    }

    /**
     * Uses the block's integer coordinates; dimension and position are passed through unchanged.
     */
    private static QuestTarget target(ResourceLocation dimension, BlockPos pos) {
        return new QuestTarget(dimension, pos.getX(), pos.getY(), pos.getZ());
    }

    /** Adds the only active canonical companion view to the shared HUD. */
    public static void registerHudProvider() {
        // The provider runs per player and returns at most one entry, built by
        // controlledUnitHudEntries.
        ControlledUnitHudRegistry.register(
                id("active_dragon"),
                DragonCompanionService::controlledUnitHudEntries);
        // Registers a guard for three dragon entity types of another namespace with three lambdas:
        // the first accepts marked mobs that carry no rider, the second resolves the owner through
        // canonicalOwner, and the third holds only while that owner's active lineage is at the
        // adult stage.
        for (String path : java.util.List.of(
                "fire_dragon", "ice_dragon", "lightning_dragon")) {
            ControlledUnitGuard.register(
                    ResourceLocation.fromNamespaceAndPath(
                            "iceandfire", path),
                    mob -> IceAndFireDragonAdapter
                            .hasCompanionMarker(mob)
                            && !mob.isVehicle(),
                    DragonCompanionService::canonicalOwner,
                    mob -> {
                // A dragon with no canonical owner fails the third check.
                ServerPlayer owner = canonicalOwner(mob);
                if (owner == null) {
                    return false;
                }
                DragonCompanionRoster roster = roster(owner);
                return roster.activeLineage() != null
                        && roster.stage(roster.activeLineage())
                        == DragonGrowthStage.ADULT;
            });
        }
    }

    /**
     * Builds the HUD entry for the active companion. The policy maps three facts, whether a
     * lineage is active, whether a recovery timer is still running and whether a live canonical
     * entity is loaded, to an availability. ABSENT gives no entry, RECOVERING a countdown entry,
     * UNAVAILABLE an entry from remembered vitals, and otherwise an entry read from the live
     * entity.
     */
    private static java.util.List<ControlledUnitHudEntry>
            controlledUnitHudEntries(ServerPlayer player) {
        DragonCompanionRoster roster = roster(player);
        DragonLineage lineage = roster.activeLineage();
        Entity entity = lineage == null ? null
                : activeEntity(player.getServer(), roster);
        // Only a living entity that passes the canonical check counts as present; a stale loaded
        // copy is treated like an unloaded one.
        LivingEntity living = entity instanceof LivingEntity candidate
                && candidate.isAlive()
                && isCanonicalActive(player, candidate)
                ? candidate : null;
        // Ticks left on the recovery timer: recoveryUntil 10,000 at game time 9,000 leaves 1,000;
        // a cleared or past timer gives 0 or less and counts as not recovering.
        long recoveryTicks = roster.recoveryUntil()
                - player.serverLevel().getGameTime();
        DragonCompanionHudPolicy.Availability availability =
                DragonCompanionHudPolicy.availability(
                        lineage != null,
                        recoveryTicks > 0L,
                        living != null);
        if (availability == DragonCompanionHudPolicy.Availability.ABSENT) {
            return java.util.List.of();
        }
        // Name-based UUID from a fixed prefix plus the player UUID, so the same player always gets
        // the same entry id across lineage swaps, respawns and restarts.
        UUID stableId = UUID.nameUUIDFromBytes(
                ("megadragons:active_dragon:"
                        + player.getUUID())
                        .getBytes(java.nio.charset.StandardCharsets
                                .UTF_8));
        DragonGrowthStage stage = roster.stage(lineage);
        // The policy gets whether a later stage exists, the current bond and the next stage's bond
        // target, and returns the current and target values shown on the bond bar.
        DragonCompanionHudPolicy.BondProgress progressValue =
                DragonCompanionHudPolicy.bondProgress(
                        stage.hasNext(), roster.bond(lineage),
                        stage.nextBondTarget());
        ControlledUnitHudProgress progress =
                new ControlledUnitHudProgress(
                        "hud.megadragons.bond",
                        progressValue.current(), progressValue.target());
        // Only adults are recalled, so the entry shows adult max health. Seconds round up: 1,000
        // ticks give ceil(1000 / 20.0) = 50 and 1,001 ticks give 51.
        if (availability == DragonCompanionHudPolicy.Availability.RECOVERING) {
            return java.util.List.of(dragonHudEntry(
                    ControlledUnitHudEntry.recovering(
                            stableId, lineage.companionNameKey(),
                            "hud.megadragons.controlled_role",
                            (float) DragonGrowthStage.ADULT.maxHealth(),
                            (int) Math.ceil(recoveryTicks / 20.0),
                            progress, 0)));
        }
        if (availability
                == DragonCompanionHudPolicy.Availability.UNAVAILABLE) {
            // Health values come from the roster for this stage, as last stored by
            // rememberActiveVitals while the entity was loaded.
            float maxHealth = roster.activeMaxHealth(stage);
            float health = roster.activeHealth(stage);
            return java.util.List.of(dragonHudEntry(
                    ControlledUnitHudEntry.unavailable(
                            stableId, lineage.companionNameKey(),
                            "hud.megadragons.controlled_role",
                            health, maxHealth, progress, 0)));
        }
        // A live adult is shown ACTIVE; a hatchling or young dragon is shown PROTECTED.
        return java.util.List.of(dragonHudEntry(
                ControlledUnitHudEntry.fromEntity(
                        player, stableId, lineage.companionNameKey(),
                        "hud.megadragons.controlled_role",
                        living,
                        stage == DragonGrowthStage.ADULT
                                ? ControlledUnitHudStatus.ACTIVE
                                : ControlledUnitHudStatus.PROTECTED,
                        progress, 0)));
    }

    private static ControlledUnitHudEntry dragonHudEntry(
            ControlledUnitHudEntry entry) {
        // Every entry from this provider carries the dragon-companion presentation.
        return entry.withPresentation(
                ControlledUnitHudPresentation.DRAGON_COMPANION);
    }

    /**
     * Drops at this lineage's nest when one is found near the lair, otherwise three blocks below
     * the anchor, the same spot activateNest falls back to.
     */
    static BlockPos scaleShardDropPosition(ServerLevel level,
            BlockPos lairAnchor,
            DragonEncounterProfile profile) {
        return findNest(level, lairAnchor, profile.lineage())
                .orElse(lairAnchor.offset(0, -3, 0));
    }

    /**
     * Reactivates or places the nest only while the world egg for this lineage is still
     * uncollected. Every online player whose defeat quest is active at this moment is marked
     * eligible and told; players whose quest is in another state are not marked here, and
     * restoreRecoveryAfterLegacyDefeat can mark them later once their defeat quest is complete.
     */
    static void onDragonDefeated(ServerLevel level, BlockPos lairAnchor,
            DragonEncounterProfile profile) {
        DragonLineage lineage = profile.lineage();
        if (!DragonWorldData.get(level).eggCollected(lineage)) {
            activateNest(level, lairAnchor, lineage);
        }
        for (ServerPlayer player : level.getServer().getPlayerList()
                .getPlayers()) {
            if (QuestProgress.status(player, profile.defeatQuest())
                    != QuestStatus.ACTIVE) {
                continue;
            }
            DragonCompanionRoster roster = roster(player);
            roster.markEligible(lineage);
            player.displayClientMessage(
                    Component.translatable("message.megadragons.egg.unlocked",
                            Component.translatable(lineage.dragonNameKey())),
                    false);
        }
    }

    /**
     * Handles a player taking the egg from a nest. The block must be a nest of this lineage, and a
     * dormant nest is reactivated only for a player whose recovery quest is active. The player
     * must be eligible. One who already claimed or hatched this lineage only clears the physical
     * egg; a first claim puts the bound egg in the inventory before the nest is cleared, so a full
     * inventory leaves the nest in place.
     */
    public static boolean claimEgg(ServerPlayer player,
            BlockPos nestPos,
            DragonLineage lineage) {
        BlockState state = player.serverLevel().getBlockState(nestPos);
        if (!state.is(MegaDragonContent.DRAGON_EGG_NEST.get())
                || state.getValue(DragonEggNestBlock.LINEAGE) != lineage) {
            player.displayClientMessage(
                    Component.translatable("message.megadragons.egg.dormant"),
                    true);
            return false;
        }
        // A dormant nest is repaired only when this player's defeat quest is complete and recovery
        // quest active; otherwise the returned state is still dormant and the claim fails.
        if (!state.getValue(DragonEggNestBlock.ACTIVE)) {
            state = repairDormantNestForActiveRecovery(
                    player,
                    nestPos,
                    state,
                    lineage);
            if (!state.getValue(DragonEggNestBlock.ACTIVE)) {
                player.displayClientMessage(Component.translatable(
                        "message.megadragons.egg.dormant"), true);
                return false;
            }
        }
        DragonCompanionRoster roster = roster(player);
        if (!roster.isEligible(lineage)) {
            player.displayClientMessage(Component.translatable(
                    "message.megadragons.egg.not_earned",
                    Component.translatable(lineage.dragonNameKey())), true);
            return false;
        }
        // Already entitled: the world egg is marked collected and the block cleared, but no second
        // item is created.
        if (roster.isClaimedOrHatched(lineage)) {
            collectPhysicalEgg(player.serverLevel(), nestPos, lineage);
            DragonEggQuestTargetService.refresh(player);
            return true;
        }
        // A full inventory fails here with the nest still standing, so the player can come back.
        if (!giveEggToCollector(player, lineage)) {
            return false;
        }
        collectPhysicalEgg(player.serverLevel(), nestPos, lineage);
        // The physical egg is shared; other eligible players finish their
        // recovery quest without receiving a second egg.
        DragonEncounterProfile profile =
                DragonEncounterProfile.atIndex(lineage.index());
        // atIndex may return null for a lineage without an encounter profile; then no other player
        // is updated.
        if (profile != null) {
            for (ServerPlayer participant : player.getServer()
                    .getPlayerList().getPlayers()) {
                // The claimant was handled above and ineligible players are skipped;
                // completeSharedRecoveryWithoutDuplicate further limits credit to players whose
                // recovery quest is active.
                if (participant == player
                        || !roster(participant).isEligible(lineage)) {
                    continue;
                }
                completeSharedRecoveryWithoutDuplicate(
                        participant, profile, lineage);
                DragonEggQuestTargetService.refresh(participant);
            }
        }
        DragonEggQuestTargetService.refresh(player);
        return true;
    }

    /**
     * Brings a joining player up to date. Legacy flags are migrated first so the roster checks
     * below see them. For each eligible lineage, a completed defeat quest starts a missing
     * recovery quest; a player who already owns the egg marks the world egg collected and clears
     * its nest; then the recovery quest is completed from the collected egg, or the nest at a
     * ready lair is reactivated. Finally the incubator and roost records are checked, a missing
     * companion is respawned and growth quest progress is caught up.
     */
    static void onLogin(ServerPlayer player) {
        migrateLegacy(player);
        DragonWorldData worldData =
                DragonWorldData.get(player.serverLevel());
        for (DragonEncounterProfile profile :
                DragonEncounterProfile.values()) {
            DragonLineage lineage = profile.lineage();
            if (!roster(player).isEligible(lineage)) {
                continue;
            }
            if (QuestProgress.status(player, profile.defeatQuest())
                    == QuestStatus.COMPLETED
                    && !QuestProgress.hasQuest(
                            player, profile.recoveryQuest())) {
                QuestActivationAuthority.activate(player,
                        new QuestActivationIntent.InternalContinuation(
                                profile.recoveryQuest(),
                                profile.defeatQuest()));
            }
            // Null while the lair is not ready; nest edits are then skipped, but quest completion
            // from a collected egg still runs.
            BlockPos lair = DragonLairPlanningService.readyAnchor(
                    player.getServer().overworld(), profile);
            // Repairs world data that still shows the egg in its nest although this player already
            // claimed or hatched it.
            if (hasEggEntitlement(player, lineage)
                    && !worldData.eggCollected(lineage)) {
                worldData.markEggCollected(lineage);
                if (lair != null) {
                    removeNest(player.getServer().overworld(),
                            lair, lineage);
                }
            }
            // Read again after the repair above, so a lineage just marked collected completes the
            // recovery quest in the same pass.
            if (worldData.eggCollected(lineage)) {
                completeSharedRecoveryWithoutDuplicate(
                        player, profile, lineage);
            } else if (lair != null) {
                activateNest(player.getServer().overworld(), lair,
                        lineage);
            }
        }
        reconcileIncubatorRecord(player);
        reconcileRoostRecord(player);
        recoverActiveCompanion(player);
        syncActiveGrowthQuest(player);
    }

    /**
     * Carries dragon state to the new player object on clone. Legacy keys on the original are
     * migrated first so copyCanonical moves them as roster data. The incubator keys are copied
     * individually and only when present on the original.
     */
    static void onClone(ServerPlayer original, ServerPlayer replacement) {
        migrateLegacy(original);
        CompoundTag from = original.getPersistentData();
        CompoundTag to = replacement.getPersistentData();
        DragonCompanionRoster.copyCanonical(original, replacement);
        copyString(from, to, INCUBATOR_DIMENSION);
        copyLong(from, to, INCUBATOR_POS);
    }

    /**
     * Same reconciliation tail as onLogin plus a HUD sync; no nest or quest-chain work happens on
     * respawn.
     */
    static void onRespawn(ServerPlayer player) {
        migrateLegacy(player);
        reconcileIncubatorRecord(player);
        reconcileRoostRecord(player);
        recoverActiveCompanion(player);
        syncActiveGrowthQuest(player);
        ControlledUnitHudService.sync(player);
    }

    /**
     * Starts the missing recovery quest after a completed defeat quest and
     * either completes it from the collected egg or reactivates the nest.
     */
    static boolean restoreRecoveryAfterLegacyDefeat(
            ServerPlayer player,
            DragonEncounterProfile profile) {
        // Returns false with no changes unless the defeat quest is complete and the recovery quest
        // has never been given.
        if (QuestProgress.status(player, profile.defeatQuest())
                != QuestStatus.COMPLETED
                || QuestProgress.hasQuest(
                        player, profile.recoveryQuest())) {
            return false;
        }
        DragonLineage lineage = profile.lineage();
        DragonCompanionRoster roster = roster(player);
        // Eligibility is set before activation so a later claimEgg passes its eligibility check.
        roster.markEligible(lineage);
        boolean activated = QuestActivationAuthority.activate(player,
                new QuestActivationIntent.InternalContinuation(
                        profile.recoveryQuest(),
                        profile.defeatQuest()));
        // With no ready lair the recovery quest is still activated but gets neither completion nor
        // a nest.
        BlockPos lair = DragonLairPlanningService.readyAnchor(
                player.getServer().overworld(), profile);
        if (lair != null) {
            if (DragonWorldData.get(player.serverLevel())
                    .eggCollected(lineage)) {
                completeSharedRecoveryWithoutDuplicate(
                        player, profile, lineage);
            } else {
                activateNest(player.getServer().overworld(),
                        lair, lineage);
            }
        }
        // Reports only the activation result, whatever nest or completion work followed.
        return activated;
    }

    /**
     * Allows placement when no record exists; otherwise the record is reconciled and placement is
     * allowed only if that removed it. A record in an unloaded chunk survives reconciliation, so a
     * second incubator is refused until the first one can be checked.
     */
    public static boolean canPlaceIncubator(ServerPlayer player,
            BlockPos newPos) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(INCUBATOR_DIMENSION)
                || !data.contains(INCUBATOR_POS)) {
            return true;
        }
        reconcileIncubatorRecord(player);
        return !data.contains(INCUBATOR_DIMENSION)
                || !data.contains(INCUBATOR_POS);
    }

    /**
     * Stores the incubator the player just placed. Re-registering the same block in the same
     * dimension succeeds without writing; a different existing record blocks registration unless
     * reconciliation finds it stale. Success overwrites both keys with the current dimension and
     * packed position.
     */
    public static boolean registerIncubator(ServerPlayer player,
            BlockPos pos) {
        CompoundTag data = player.getPersistentData();
        if (data.contains(INCUBATOR_DIMENSION)
                && data.contains(INCUBATOR_POS)) {
            if (data.getString(INCUBATOR_DIMENSION).equals(
                    player.serverLevel().dimension().location().toString())
                    && data.getLong(INCUBATOR_POS) == pos.asLong()) {
                return true;
            }
            reconcileIncubatorRecord(player);
            if (data.contains(INCUBATOR_DIMENSION)
                    && data.contains(INCUBATOR_POS)) {
                return false;
            }
        }
        data.putString(INCUBATOR_DIMENSION,
                player.serverLevel().dimension().location().toString());
        data.putLong(INCUBATOR_POS, pos.asLong());
        return true;
    }

    /**
     * Clears the record only when it names this exact block in this dimension. An offline owner's
     * record is left as is and is dropped by reconcileIncubatorRecord when they next log in and
     * the chunk is loaded.
     */
    public static void unregisterIncubator(ServerLevel level, UUID ownerId,
            BlockPos pos) {
        ServerPlayer owner = level.getServer().getPlayerList()
                .getPlayer(ownerId);
        if (owner == null) {
            return;
        }
        CompoundTag data = owner.getPersistentData();
        if (data.getString(INCUBATOR_DIMENSION).equals(
                level.dimension().location().toString())
                && data.getLong(INCUBATOR_POS) == pos.asLong()) {
            data.remove(INCUBATOR_DIMENSION);
            data.remove(INCUBATOR_POS);
        }
    }

    /**
     * Positions without an incubator pass; an incubator defers to its own control check.
     */
    public static boolean canBreakIncubator(ServerPlayer player,
            BlockPos pos) {
        return !(player.serverLevel().getBlockEntity(pos)
                instanceof DragonIncubatorBlockEntity incubator)
                || incubator.canControl(player);
    }

    /** Only usable in singleplayer or with permission level 2. */
    public static boolean finishIncubationForTesting(ServerPlayer player) {
        if (!canUseTestControls(player)) {
            return false;
        }
        // Reconciling first drops a stale record, so the missing message is shown instead of a
        // finish attempt on the wrong block.
        reconcileIncubatorRecord(player);
        CompoundTag data = player.getPersistentData();
        ResourceLocation dimension = ResourceLocation.tryParse(
                data.getString(INCUBATOR_DIMENSION));
        if (dimension == null || !data.contains(INCUBATOR_POS)) {
            player.displayClientMessage(Component.translatable(
                    "message.megadragons.incubator.test_missing"), false);
            return false;
        }
        ServerLevel level = player.getServer().getLevel(
                ResourceKey.create(Registries.DIMENSION, dimension));
        BlockPos pos = BlockPos.of(data.getLong(INCUBATOR_POS));
        // A missing level, an unloaded or replaced block all end in the same missing message.
        if (level != null && level.getBlockEntity(pos)
                instanceof DragonIncubatorBlockEntity incubator) {
            return incubator.finishForTesting(player);
        }
        player.displayClientMessage(Component.translatable(
                "message.megadragons.incubator.test_missing"), false);
        return false;
    }

    public static void onIncubationStarted(ServerPlayer player,
            DragonLineage lineage) {
        // Only the first-omen lineage fires the incubation quest trigger; other lineages start
        // incubating without it.
        if (lineage == DragonLineage.FIRST_OMEN) {
            QuestService.onExternalTrigger(player,
                    INCUBATION_STARTED_TRIGGER);
        }
    }

    /**
     * Marks a lineage hatched and, when no lineage is active, spawns a hatchling at the incubator
     * and makes it active. When a companion is already active the new dragon is only recorded in
     * the roster, to be chosen later at a roost. A second hatch of the same lineage is refused,
     * and a failed spawn leaves the roster unchanged.
     */
    public static boolean hatch(ServerPlayer player, BlockPos incubatorPos,
            DragonLineage lineage) {
        DragonCompanionRoster roster = roster(player);
        if (roster.isHatched(lineage)) {
            player.displayClientMessage(Component.translatable(
                    "message.megadragons.hatchling.already_hatched",
                    Component.translatable(lineage.dragonNameKey())), true);
            return false;
        }
        // An entity binding can remain without an active lineage; it is handed to commitActive,
        // which discards it only if it is still the canonical companion.
        boolean becomesActive = roster.activeLineage() == null;
        Entity existing = becomesActive
                ? activeEntity(player.getServer(), roster) : null;
        Mob hatchling = becomesActive
                ? createCompanion(player, lineage, incubatorPos,
                        DragonGrowthStage.HATCHLING)
                : null;
        if (becomesActive && hatchling == null) {
            player.displayClientMessage(
                    Component.translatable("message.megadragons.hatchling.failed"),
                    true);
            return false;
        }
        // Marked only after the spawn succeeded, so a failed hatch can be retried.
        roster.markHatched(lineage);
        if (hatchling != null) {
            commitActive(player, roster, lineage, hatchling, existing);
        }
        // The trigger path is the lineage id followed by _hatchling_born, so each lineage has its
        // own birth trigger.
        QuestService.onExternalTrigger(player,
                id(lineage.id() + "_hatchling_born"));
        player.serverLevel().sendParticles(ParticleTypes.FLAME,
                incubatorPos.getX() + 0.5, incubatorPos.getY() + 1.0,
                incubatorPos.getZ() + 0.5, 30, 0.5, 0.4, 0.5, 0.02);
        player.serverLevel().playSound(null, incubatorPos,
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.NEUTRAL,
                0.8F, 1.6F);
        // Chosen by whether this lineage became active just now or was stored.
        player.displayClientMessage(Component.translatable(
                roster.activeLineage() == lineage
                        ? "message.megadragons.hatchling.born_active"
                        : "message.megadragons.hatchling.born_stored",
                Component.translatable(lineage.dragonNameKey())), false);
        return true;
    }

    /**
     * Needs a hatched dragon unless the player has instant build; an existing roost blocks
     * placement once reconciliation has confirmed it.
     */
    public static boolean canPlaceRoost(ServerPlayer player, BlockPos newPos) {
        if (!hasHatchedDragon(player) && !player.getAbilities().instabuild) {
            return false;
        }
        reconcileRoostRecord(player);
        return !roster(player).hasRoost();
    }

    /**
     * Mirrors registerIncubator with the record kept in the roster. A new registration fires the
     * roost trigger and, when a companion is already active, also the selection trigger and a
     * growth-quest catch-up.
     */
    public static boolean registerRoost(ServerPlayer player, BlockPos pos) {
        if (!hasHatchedDragon(player) && !player.getAbilities().instabuild) {
            return false;
        }
        DragonCompanionRoster roster = roster(player);
        ResourceLocation dimension = player.serverLevel().dimension().location();
        if (roster.hasRoost()) {
            if (roster.isRoost(dimension, pos)) {
                return true;
            }
            reconcileRoostRecord(player);
            if (roster.hasRoost()) {
                return false;
            }
        }
        roster.setRoost(dimension, pos);
        QuestService.onExternalTrigger(player, ROOST_REGISTERED_TRIGGER);
        if (roster.activeLineage() != null) {
            QuestService.onExternalTrigger(player, COMPANION_SELECTED_TRIGGER);
            syncActiveGrowthQuest(player);
        }
        return true;
    }

    /**
     * Breaking the registered roost discards the canonical active entity, dismisses the companion
     * and clears the roost. Offline owners and other positions are ignored.
     */
    public static void unregisterRoost(ServerLevel level, UUID ownerId,
            BlockPos pos) {
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        if (owner == null) {
            return;
        }
        DragonCompanionRoster roster = roster(owner);
        if (roster.isRoost(level.dimension().location(), pos)) {
            discardActive(owner, roster);
            roster.dismiss();
            roster.clearRoost();
            ControlledUnitHudService.sync(owner);
        }
    }

    /**
     * Positions without a roost pass; a roost defers to its own control check.
     */
    public static boolean canBreakRoost(ServerPlayer player, BlockPos pos) {
        return !(player.serverLevel().getBlockEntity(pos)
                instanceof DragonRoostBlockEntity roost) || roost.canControl(player);
    }

    public static boolean hasHatchedDragon(ServerPlayer player) {
        return roster(player).hasHatchedDragon();
    }

    /**
     * Makes a hatched lineage the active companion at the player's own roost, spawned at its
     * stored stage. The old entity is looked up before spawning and passed to commitActive, which
     * binds the new one and then discards the old. Choosing the lineage that is already active
     * respawns it the same way. Growth quest progress is then synced for the chosen lineage.
     */
    public static boolean selectCompanion(ServerPlayer player, int lineageIndex,
            BlockPos roostPos) {
        DragonLineage lineage = DragonLineage.atIndex(lineageIndex);
        DragonCompanionRoster roster = roster(player);
        if (lineage == null || !roster.isHatched(lineage)
                || !ownsRoostAt(player, roostPos)) {
            return false;
        }
        // Looked up before createCompanion so the previous dragon can be retired after the switch.
        Entity old = activeEntity(player.getServer(), roster);
        Mob selected = createCompanion(player, lineage, roostPos,
                roster.stage(lineage));
        if (selected == null) {
            return false;
        }
        commitActive(player, roster, lineage, selected, old);
        QuestService.onExternalTrigger(player, COMPANION_SELECTED_TRIGGER);
        syncGrowthExperienceQuest(player, roster.stage(lineage),
                roster.bond(lineage));
        player.displayClientMessage(Component.translatable(
                "message.megadragons.roost.selected",
                Component.translatable(lineage.dragonNameKey())), false);
        return true;
    }

    /**
     * Requires the player's own roost block. The canonical entity is discarded and its binding
     * cleared before the roster dismisses the lineage.
     */
    public static boolean dismissActive(ServerPlayer player, BlockPos roostPos) {
        if (!ownsRoostAt(player, roostPos)) {
            return false;
        }
        DragonCompanionRoster roster = roster(player);
        discardActive(player, roster);
        roster.dismiss();
        ControlledUnitHudService.sync(player);
        player.displayClientMessage(Component.translatable(
                "message.megadragons.roost.dismissed"), false);
        return true;
    }

    /**
     * Advances the active dragon one stage with growth feed. The clicked entity must be the exact
     * loaded active entity and canonical, the stage must have a successor, and bond must reach
     * that stage's target. The grown form is spawned before anything is spent, so a failed spawn
     * costs no feed; then one item is used outside instant build, the stage advances, bond resets
     * to 0 and the new entity replaces the old.
     */
    public static boolean growWithFeed(ServerPlayer player, Entity target,
            ItemStack stack) {
        DragonCompanionRoster roster = roster(player);
        DragonLineage lineage = roster.activeLineage();
        Entity entity = activeEntity(player.getServer(), roster);
        if (lineage == null || entity != target
                || !stack.is(MegaDragonContent.DRAGON_GROWTH_FEED.get())
                || !isCanonicalActive(player, target)) {
            player.displayClientMessage(Component.translatable(
                    "message.megadragons.growth.wrong_dragon"), true);
            return false;
        }
        DragonGrowthStage current = roster.stage(lineage);
        if (!current.hasNext()) {
            player.displayClientMessage(Component.translatable(
                    "message.megadragons.growth.already_adult"), true);
            return false;
        }
        int bond = roster.bond(lineage);
        // Example: bond 19 against a target of 20 is refused and both numbers are shown; 20
        // passes.
        if (bond < current.nextBondTarget()) {
            player.displayClientMessage(Component.translatable(
                    "message.megadragons.growth.experience_required",
                    bond, current.nextBondTarget()), true);
            return false;
        }
        DragonGrowthStage next = current.next();
        Mob grown = createCompanion(player, lineage,
                target.blockPosition(), next);
        if (grown == null) {
            return false;
        }
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        roster.setStage(lineage, next);
        roster.setBond(lineage, 0);
        commitActive(player, roster, lineage, grown, entity);
        announceGrowth(player, lineage, next);
        return true;
    }

    /**
     * Singleplayer servers always pass; otherwise the player's command source needs permission
     * level 2.
     */
    public static boolean canUseTestControls(ServerPlayer player) {
        return player.getServer().isSingleplayer()
                || player.createCommandSourceStack().hasPermission(2);
    }

    /**
     * Roost-based test growth spawns at the roost and accepts whichever entity is currently
     * active.
     */
    public static boolean growActiveForTesting(ServerPlayer player,
            BlockPos roostPos) {
        if (!canUseTestControls(player) || !ownsRoostAt(player, roostPos)) {
            return false;
        }
        return growActiveForTesting(player, null, roostPos);
    }

    /**
     * Entity-based test growth requires the clicked entity to be the active one and spawns at its
     * block.
     */
    public static boolean growActiveForTesting(ServerPlayer player,
            Entity target) {
        if (!canUseTestControls(player) || target == null) {
            return false;
        }
        return growActiveForTesting(player, target, target.blockPosition());
    }

    /**
     * Shared test growth: the same checks as growWithFeed without the bond and feed requirements.
     */
    private static boolean growActiveForTesting(ServerPlayer player,
            Entity expected, BlockPos origin) {
        DragonCompanionRoster roster = roster(player);
        DragonLineage lineage = roster.activeLineage();
        Entity entity = activeEntity(player.getServer(), roster);
        if (lineage == null || entity == null
                || (expected != null && entity != expected)
                || !isCanonicalActive(player, entity)) {
            return false;
        }
        DragonGrowthStage current = roster.stage(lineage);
        if (!current.hasNext()) {
            player.displayClientMessage(Component.translatable(
                    "message.megadragons.roost.test_all_grown"), true);
            return false;
        }
        DragonGrowthStage next = current.next();
        Mob grown = createCompanion(player, lineage, origin, next);
        if (grown == null) {
            return false;
        }
        roster.setStage(lineage, next);
        // Fires one growth trigger per point of the target of the stage being left, so quests
        // receive the experience the skipped bond would have given.
        completeGrowthExperienceForTesting(player,
                current.nextBondTarget());
        roster.setBond(lineage, 0);
        commitActive(player, roster, lineage, grown, entity);
        announceGrowth(player, lineage, next);
        return true;
    }

    /**
     * Without a roost, hands out a roost item; with one in this dimension,
     * fills the bond of a growable dragon and tops up the growth feed.
     */
    public static boolean prepareGrowthForTesting(ServerPlayer player) {
        if (!canUseTestControls(player)) {
            return false;
        }
        reconcileRoostRecord(player);
        DragonCompanionRoster roster = roster(player);
        if (!roster.hasRoost()) {
            // An existing roost item is not duplicated. add shrinks the stack by what fits, and
            // anything left is dropped at the player.
            if (!player.getInventory().contains(
                    stack -> stack.is(MegaDragonContent.DRAGON_ROOST_ITEM.get()))) {
                ItemStack roost = new ItemStack(
                        MegaDragonContent.DRAGON_ROOST_ITEM.get());
                player.getInventory().add(roost);
                if (!roost.isEmpty()) {
                    player.drop(roost, false);
                }
            }
            player.displayClientMessage(Component.translatable(
                    "message.megadragons.roost.test_kit"), false);
            return true;
        }
        // ownsRoostAt compares against the player's current level, so a roost in another dimension
        // cannot be checked from here.
        if (!player.serverLevel().dimension().location()
                .equals(roster.roostDimension())) {
            player.displayClientMessage(Component.translatable(
                    "message.megadragons.roost.test_missing"), false);
            return false;
        }
        return prepareGrowthForTesting(player, roster.roostPosition());
    }

    /**
     * Picks the active lineage if it can still grow, else the first hatched lineage in declaration
     * order that can. Its bond is set to the target and its notice marked, so onOwnerKill will not
     * announce it again, then feed is topped up.
     */
    public static boolean prepareGrowthForTesting(ServerPlayer player,
            BlockPos roostPos) {
        if (!canUseTestControls(player) || !ownsRoostAt(player, roostPos)) {
            player.displayClientMessage(Component.translatable(
                    "message.megadragons.roost.test_missing"), false);
            return false;
        }
        DragonCompanionRoster roster = roster(player);
        DragonLineage target = roster.activeLineage();
        if (target == null || !roster.stage(target).hasNext()) {
            target = null;
            for (DragonLineage lineage : DragonLineage.values()) {
                if (roster.isHatched(lineage)
                        && roster.stage(lineage).hasNext()) {
                    target = lineage;
                    break;
                }
            }
        }
        if (target == null) {
            player.displayClientMessage(Component.translatable(
                    roster.hasHatchedDragon()
                            ? "message.megadragons.roost.test_all_grown"
                            : "message.megadragons.roost.test_no_hatchling"), false);
            return false;
        }
        DragonGrowthStage current = roster.stage(target);
        roster.setBond(target, current.nextBondTarget());
        roster.markBondNotice(target, current);
        // Growth spends exactly its stage requirement; preparation should
        // therefore provide only the missing item instead of stacking kits.
        int missingFeed = Math.max(0, GROWTH_FEED_REQUIRED - countFeed(player));
        if (missingFeed > 0) {
            ItemStack feed = new ItemStack(MegaDragonContent
                    .DRAGON_GROWTH_FEED.get(), missingFeed);
            player.getInventory().add(feed);
            if (!feed.isEmpty()) {
                player.drop(feed, false);
            }
        }
        player.displayClientMessage(Component.translatable(
                "message.megadragons.roost.test_ready",
                Component.translatable(target.dragonNameKey()),
                current.nextBondTarget(), GROWTH_FEED_REQUIRED), false);
        return true;
    }

    /**
     * Credits bond when the owner kills something while the canonical active dragon is alive in
     * the same level as both. DragonBondPolicy sets the gain from whether the dragon is fully
     * grown, the two distances and the victim's kind, and addCapped bounds the result by the stage
     * target. The ready message is sent once, on the kill that first carries bond across the
     * target.
     */
    static void onOwnerKill(ServerPlayer player, Entity victim) {
        DragonCompanionRoster roster = roster(player);
        DragonLineage active = roster.activeLineage();
        Entity entity = activeEntity(player.getServer(), roster);
        if (active == null || !(entity instanceof LivingEntity dragon)
                || !dragon.isAlive() || entity.level() != player.level()
                || victim.level() != dragon.level()
                || !isCanonicalActive(player, entity)) {
            return;
        }
        DragonGrowthStage growth = roster.stage(active);
        int gained = DragonBondPolicy.earned(!growth.hasNext(),
                DragonBondPolicy.withinRadius(
                        dragon.distanceToSqr(player)),
                DragonBondPolicy.withinRadius(
                        dragon.distanceToSqr(victim)),
                IceAndFireDragonAdapter.isManaged(victim),
                victim instanceof Enemy);
        if (gained <= 0) {
            return;
        }
        // Quest sync runs whether or not bond changed, so a lagging quest is caught up on any
        // qualifying kill.
        int before = roster.bond(active);
        int after = DragonBondPolicy.addCapped(
                before, gained, growth.nextBondTarget());
        if (after != before) {
            roster.setBond(active, after);
            ControlledUnitHudService.sync(player);
        }
        syncGrowthExperienceQuest(player, growth, after);
        if (after == before) {
            return;
        }
        // Crossing means before under and after at or over the target: 19 to 20 against 20
        // crosses, 20 to 20 never reaches here.
        if (before < growth.nextBondTarget()
                && after >= growth.nextBondTarget()
                && !roster.bondNotice(active, growth)) {
            roster.markBondNotice(active, growth);
            player.displayClientMessage(Component.translatable(
                    growth == DragonGrowthStage.HATCHLING
                            ? "message.megadragons.roost.bond_ready"
                            : "message.megadragons.roost.adult_bond_ready",
                    Component.translatable(active.dragonNameKey()),
                    growth.nextFeedRequired()), false);
        }
    }

    /**
     * Runs when the server tick count is a multiple of 20, once a second. Each marked mob is
     * discarded if not admitted, parked if it has no canonical owner, or, when in its owner's
     * level, has its vitals stored, an unauthorized adult target cleared and its follow behaviour
     * maintained. Every online player's missing companion is then respawned.
     */
    static void tick(MinecraftServer server) {
        if (server.getTickCount() % 20 != 0) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            // A copy, so discarding entities inside the loop does not change the sequence being
            // iterated.
            for (Entity entity : ImmutableList.copyOf(
                    level.getAllEntities())) {
                if (!(entity instanceof Mob companion)
                        || !IceAndFireDragonAdapter
                                .hasCompanionMarker(companion)) {
                    continue;
                }
                if (!isAdmittedCompanionProjection(companion)) {
                    entity.discard();
                    continue;
                }
                ServerPlayer owner = canonicalOwner(companion);
                if (owner == null) {
                    IceAndFireDragonAdapter
                            .maintainParkedCompanion(companion);
                    continue;
                }
                DragonCompanionRoster roster = roster(owner);
                DragonLineage active = roster.activeLineage();
                // A companion in another level than its owner is skipped; recoverActiveCompanion
                // below then spawns a replacement beside the owner and retires this one, unless a
                // recovery timer is pending.
                if (owner.level() != companion.level()) {
                    continue;
                }
                DragonGrowthStage stage = roster.stage(active);
                rememberActiveVitals(roster, companion);
                if (stage == DragonGrowthStage.ADULT
                        && companion.getTarget() != null
                        && !isAuthorizedAdultTarget(
                                owner, companion, companion.getTarget())) {
                    companion.setTarget(null);
                }
                // The roost is passed only when it lies in the owner's current level, otherwise
                // null.
                IceAndFireDragonAdapter.maintainFollowingCompanion(
                        companion, owner, stage,
                        roostPosition(owner, owner.serverLevel())
                                .orElse(null));
            }
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            recoverActiveCompanion(player);
        }
    }

    /** True only for the one authoritative currently-active projection. */
    public static boolean isCompanion(Entity entity) {
        // canonicalOwner also rewrites the entity's projection on success, so this check is not
        // read-only.
        return canonicalOwner(entity) != null;
    }

    /**
     * Decides whether a marked dragon may stay loaded: projections still
     * spawning need complete data, canonical companions stay, projections
     * whose owner is online without claiming them are rejected, and the rest
     * stay only while their projection data is complete.
     */
    static boolean isAdmittedCompanionProjection(Entity entity) {
        if (!IceAndFireDragonAdapter.hasCompanionMarker(entity)) {
            return false;
        }
        // Spawning entities are judged by projection completeness alone, before any owner lookup.
        if (IceAndFireDragonAdapter.isSpawnInProgress(entity)) {
            return IceAndFireDragonAdapter
                    .hasCompleteCompanionProjection(entity);
        }
        ServerPlayer owner = canonicalOwner(entity);
        if (owner != null) {
            return true;
        }
        MinecraftServer server = entity.getServer();
        java.util.UUID ownerId =
                IceAndFireDragonAdapter.companionOwner(entity);
        // An online owner whose roster did not claim this copy through canonicalOwner makes it a
        // stale projection, which tick discards.
        if (server != null && ownerId != null
                && server.getPlayerList().getPlayer(ownerId) != null) {
            return false;
        }
        // Preserve an intact, still-untrusted parked projection while its
        // owner is unavailable. Anything without its complete recognized
        // owner/lineage/stage data remains an orphan.
        return IceAndFireDragonAdapter
                .hasCompleteCompanionProjection(entity);
    }

    /** Checks projection data only; this never grants authority. */
    public static boolean isCompanionProjection(Entity entity) {
        return IceAndFireDragonAdapter.hasCompleteCompanionProjection(entity);
    }

    private static boolean isCanonicalActive(ServerPlayer owner,
            Entity entity) {
        // Reference comparison with the resolved owner; carries the same projection rewrite as
        // canonicalOwner.
        return canonicalOwner(entity) == owner;
    }

    /**
     * The loaded projection is only a hint. The owner is the single online
     * player whose roster expects this entity UUID in this dimension; any
     * ambiguity admits nobody.
     */
    private static ServerPlayer canonicalOwner(Entity candidate) {
        // Only marked native dragons that are tamable mobs can be companions.
        if (!IceAndFireDragonAdapter.hasCompanionMarker(candidate)
                || !IceAndFireDragonAdapter.isNativeDragon(candidate)
                || !(candidate instanceof Mob)
                || !(candidate instanceof TamableAnimal)) {
            return null;
        }
        MinecraftServer server = candidate.getServer();
        if (server == null) {
            return null;
        }
        ResourceLocation loadedDimension =
                candidate.level().dimension().location();
        ServerPlayer match = null;
        DragonCompanionRoster trustedRoster = null;
        // Every online roster is scanned on each call.
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            DragonCompanionRoster roster = roster(online);
            if (!roster.expectsEntity(candidate.getUUID())) {
                continue;
            }
            // A roster bound to another dimension does not claim this copy.
            ResourceLocation expectedDimension = roster.activeDimension();
            if (expectedDimension != null
                    && !expectedDimension.equals(loadedDimension)) {
                continue;
            }
            // A second claimant makes ownership ambiguous, so nobody is returned.
            if (match != null) {
                return null;
            }
            match = online;
            trustedRoster = roster;
        }
        // bindLoadedDimension can refuse to record this dimension for the UUID, and the candidate
        // is then not admitted.
        if (match == null || trustedRoster == null
                || !trustedRoster.bindLoadedDimension(
                        candidate.getUUID(), loadedDimension)) {
            return null;
        }
        DragonLineage lineage = trustedRoster.activeLineage();
        if (lineage == null) {
            return null;
        }
        // Rewrite the projection from the roster instead of accepting the
        // loaded copy's own claims.
        IceAndFireDragonAdapter.projectCompanion(candidate,
                match, lineage,
                trustedRoster.stage(lineage));
        return match;
    }

    /**
     * Sets the adult's target on the owner's command, only for a loaded mob carrying no rider and
     * a target that passes isAuthorizedAdultTarget.
     */
    static boolean commandAdultToEngage(ServerPlayer owner, LivingEntity target) {
        DragonCompanionRoster roster = roster(owner);
        DragonLineage active = roster.activeLineage();
        Entity entity = activeEntity(owner.getServer(), roster);
        if (active == null || roster.stage(active) != DragonGrowthStage.ADULT
                || !(entity instanceof Mob dragon) || dragon.isVehicle()
                || !isAuthorizedAdultTarget(owner, dragon, target)) {
            return false;
        }
        IceAndFireDragonAdapter.setCompanionTarget(dragon, target);
        return true;
    }

    /**
     * Combines the adult-stage and canonical checks with DragonCompanionCombatPolicy. Friendly
     * covers a tamable owned by the owner and alliance in either direction; hostile covers Enemy
     * types and dragons the adapter manages. The three distances are squared: dragon to owner,
     * owner to target and dragon to target.
     */
    static boolean isAuthorizedAdultTarget(ServerPlayer owner, Mob dragon,
            LivingEntity target) {
        boolean loyalToOwner = target instanceof TamableAnimal tameable
                && owner.getUUID().equals(tameable.getOwnerUUID());
        boolean friendly = loyalToOwner
                || owner.isAlliedTo(target) || target.isAlliedTo(owner);
        DragonCompanionRoster roster = roster(owner);
        DragonLineage active = roster.activeLineage();
        return active != null
                && roster.stage(active) == DragonGrowthStage.ADULT
                && isCanonicalActive(owner, dragon)
                && DragonCompanionCombatPolicy.canEngage(true,
                owner.isAlive(),
                owner.level() == dragon.level()
                        && target.level() == dragon.level(),
                target.isAlive(), target instanceof Player, friendly,
                target instanceof Enemy
                        || IceAndFireDragonAdapter.isManaged(target),
                dragon.distanceToSqr(owner),
                owner.distanceToSqr(target),
                dragon.distanceToSqr(target));
    }

    /**
     * For callers holding only the dragon; resolves the owner first, with the projection rewrite
     * that implies.
     */
    static boolean isAuthorizedAdultTarget(Mob dragon, LivingEntity target) {
        ServerPlayer owner = canonicalOwner(dragon);
        return owner != null
                && isAuthorizedAdultTarget(owner, dragon, target);
    }

    /**
     * Lets damage through only from a canonical adult against an authorized
     * target, when the damage cadence accepts it, capped at 4.
     */
    static float authorizeOutgoingDamage(Mob dragon,
            LivingEntity target, float proposed) {
        ServerPlayer owner = canonicalOwner(dragon);
        // The cadence is asked last, only for otherwise authorized hits, keyed by dragon, target
        // and game time.
        if (owner == null || proposed <= 0.0F
                || !isAuthorizedAdultTarget(owner, dragon, target)
                || !DragonCompanionDamageCadence.tryAccept(
                        dragon.getUUID(), target.getUUID(),
                        target.level().getGameTime())) {
            return 0.0F;
        }
        // Example: 9.5 proposed becomes 4.0, while 2.5 stays 2.5.
        return Math.min(proposed, 4.0F);
    }

    /**
     * Filters damage taken by a companion. Only a canonical adult can be hurt, and only by a
     * living attacker that is not a player, not a companion, not allied either way, and is an
     * Enemy or a managed dragon. Hatchlings, young dragons and non-living sources get 0.
     */
    static float authorizeIncomingDamage(LivingEntity dragon,
            net.minecraft.world.entity.Entity source, float proposed) {
        ServerPlayer owner = canonicalOwner(dragon);
        DragonCompanionRoster roster =
                owner == null ? null : roster(owner);
        DragonLineage active = roster == null ? null : roster.activeLineage();
        if (owner == null || active == null
                || roster.stage(active) != DragonGrowthStage.ADULT
                || !(source instanceof LivingEntity attacker)
                || attacker instanceof Player || isCompanion(attacker)
                || owner.isAlliedTo(attacker)
                || attacker.isAlliedTo(owner)
                || !(attacker instanceof Enemy
                        || IceAndFireDragonAdapter.isManaged(attacker))) {
            return 0.0F;
        }
        // Clamped to 0 through 12: -3 becomes 0, 30 becomes 12. A hit that would take health to 0
        // or below recalls the dragon instead, for example 8 against 8 health.
        float accepted = Math.min(Math.max(0.0F, proposed), 12.0F);
        if (accepted >= dragon.getHealth()) {
            recallWoundedAdult(owner, dragon);
            return 0.0F;
        }
        return accepted;
    }

    /** Removes a mortally wounded adult and starts its recovery timer instead of letting it die. */
    private static void recallWoundedAdult(ServerPlayer owner,
            LivingEntity entity) {
        DragonCompanionRoster roster = roster(owner);
        // A non-canonical entity is neither discarded nor put on a timer.
        if (!isCanonicalActive(owner, entity)) {
            return;
        }
        // Sets recoveryUntil to the current game time plus 2,400, which controlledUnitHudEntries
        // and recoverActiveCompanion read.
        roster.beginRecovery(owner.serverLevel().getGameTime()
                + ADULT_RECOVERY_TICKS);
        entity.discard();
        ControlledUnitHudService.sync(owner);
        owner.displayClientMessage(Component.translatable("message.megadragons.companion.wounded",
                ADULT_RECOVERY_TICKS / 20), false);
    }

    /**
     * Flattens the roster into its masks, the active index, a bond array indexed by
     * lineage.index() and the feed count held in the inventory.
     */
    public static RosterSnapshot snapshot(ServerPlayer player) {
        DragonCompanionRoster roster = roster(player);
        int[] bonds = new int[DragonLineage.values().length];
        for (DragonLineage lineage : DragonLineage.values()) {
            bonds[lineage.index()] = roster.bond(lineage);
        }
        return new RosterSnapshot(roster.eligibleMask(), roster.claimedMask(),
                roster.hatchedMask(), roster.youngMask(),
                roster.adultMask(), roster.activeIndex(),
                bonds, countFeed(player));
    }

    private static Mob createCompanion(ServerPlayer player,
            DragonLineage lineage, BlockPos origin, DragonGrowthStage stage) {
        // Spawns in the player's current level, so origin is read as a position in that level.
        return IceAndFireDragonAdapter.spawnCompanion(player.serverLevel(),
                        player, origin, lineage, stage);
    }

    /**
     * The replacement takes the roster binding before its predecessor is
     * discarded, so there is never a moment without a bound companion.
     */
    private static void commitActive(ServerPlayer player,
            DragonCompanionRoster roster,
            DragonLineage lineage, Mob replacement, Entity predecessor) {
        // Worked out before activate rebinds the roster; afterwards the predecessor would no
        // longer be canonical and would never be retired.
        boolean retirePredecessor = predecessor != null
                && predecessor != replacement
                && isCanonicalActive(player, predecessor);
        roster.activate(lineage, replacement.getUUID(),
                replacement.level().dimension().location(),
                replacement.blockPosition(), replacement.getHealth(),
                replacement.getMaxHealth());
        // Overwrites the new entity's projection from the roster rather than from its spawn data.
        IceAndFireDragonAdapter.projectCompanion(replacement, player,
                lineage, roster.stage(lineage));
        if (retirePredecessor) {
            predecessor.discard();
        }
        ControlledUnitHudService.sync(player);
    }

    /** Respawns the active dragon near its owner when it is missing and no recovery is pending. */
    private static void recoverActiveCompanion(ServerPlayer player) {
        DragonCompanionRoster roster = roster(player);
        DragonLineage lineage = roster.activeLineage();
        if (lineage == null) {
            return;
        }
        Entity current = activeEntity(player.getServer(), roster);
        // A canonical companion in the player's own level needs nothing; one elsewhere or missing
        // is replaced below.
        if (current != null && current.level() == player.level()
                && isCanonicalActive(player, current)) {
            return;
        }
        long recoveryUntil = roster.recoveryUntil();
        // Still recovering: the dragon stays absent until the timer passes.
        if (recoveryUntil > player.serverLevel().getGameTime()) {
            return;
        }
        // A non-zero timer that has passed means a wounded recall; it is cleared before spawning,
        // so the recovered message is shown once.
        boolean recoveredFromWounds = recoveryUntil > 0L;
        roster.finishRecovery();
        // The roost when it is in this level, otherwise the player's own block.
        BlockPos origin = roostPosition(player, player.serverLevel())
                .orElse(player.blockPosition());
        Mob recovered = createCompanion(player, lineage, origin,
                roster.stage(lineage));
        // A failed spawn leaves the binding unchanged and is retried on the next call, such as the
        // next tick cycle.
        if (recovered != null) {
            commitActive(player, roster, lineage, recovered, current);
            if (recoveredFromWounds) {
                player.displayClientMessage(Component
                        .translatable("message.megadragons.companion.recovered",
                        Component.translatable(lineage.dragonNameKey())),
                        false);
            }
            MegaDragons.LOGGER.info("Recovered active controlled companion {} for {}",
                    lineage.id(), player.getGameProfile().getName());
        }
    }

    private static void discardActive(ServerPlayer owner,
            DragonCompanionRoster roster) {
        // Only the canonical entity is discarded, but the binding is cleared in every case.
        Entity entity = activeEntity(owner.getServer(), roster);
        if (entity != null && isCanonicalActive(owner, entity)) {
            entity.discard();
        }
        roster.clearEntityBinding();
    }

    /**
     * Looks up the bound UUID in the bound dimension; null when either is unset, the level is
     * missing or the entity is not loaded. Canonical ownership is not checked here.
     */
    private static Entity activeEntity(
            net.minecraft.server.MinecraftServer server,
            DragonCompanionRoster roster) {
        UUID id = roster.activeEntityId();
        ResourceLocation dimension = roster.activeDimension();
        if (id == null || dimension == null) {
            return null;
        }
        ServerLevel level = server.getLevel(
                ResourceKey.create(Registries.DIMENSION, dimension));
        return level == null ? null : level.getEntity(id);
    }

    /**
     * Stored each tick cycle so the HUD and quest guidance can still use health and position while
     * the entity is unloaded.
     */
    private static void rememberActiveVitals(DragonCompanionRoster roster,
            LivingEntity entity) {
        roster.rememberVitals(entity.getHealth(), entity.getMaxHealth());
        roster.rememberActivePosition(entity.getUUID(),
                entity.level().dimension().location(),
                entity.blockPosition());
    }

    /**
     * Turns the found nest active for this lineage, or places a new active nest three blocks under
     * the anchor, replacing whatever block stands there. Flag 3 updates neighbours and sends the
     * change to clients. The actual position is recorded as the lineage's nest anchor in world
     * data.
     */
    private static BlockPos activateNest(ServerLevel level, BlockPos anchor,
            DragonLineage lineage) {
        BlockPos actual = findNest(level, anchor, lineage)
                .orElse(anchor.offset(0, -3, 0));
        BlockState state = level.getBlockState(actual);
        BlockState active = state.is(MegaDragonContent.DRAGON_EGG_NEST.get())
                ? state.setValue(DragonEggNestBlock.LINEAGE, lineage)
                        .setValue(DragonEggNestBlock.ACTIVE, true)
                : MegaDragonContent.DRAGON_EGG_NEST.get().defaultBlockState()
                        .setValue(DragonEggNestBlock.LINEAGE, lineage)
                        .setValue(DragonEggNestBlock.ACTIVE, true);
        level.setBlock(actual, active, 3);
        DragonWorldData.get(level).rememberEggNestAnchor(lineage, actual);
        return actual;
    }

    private static void collectPhysicalEgg(ServerLevel level, BlockPos pos,
            DragonLineage lineage) {
        // The world egg is marked collected even when the nest is already gone; the block is
        // cleared with effects only if it is still this lineage's nest.
        DragonWorldData.get(level).markEggCollected(lineage);
        if (isNestFor(level.getBlockState(pos), lineage)) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            level.sendParticles(ParticleTypes.DRAGON_BREATH, pos.getX() + 0.5,
                    pos.getY() + 0.7, pos.getZ() + 0.5, 18, 0.25, 0.35, 0.25,
                    0.01);
            level.playSound(null, pos, SoundEvents.ITEM_PICKUP,
                    SoundSource.BLOCKS, 0.8F, 0.9F);
        }
    }

    private static void removeNest(ServerLevel level, BlockPos anchor,
            DragonLineage lineage) {
        // Quiet variant used on login: no effects, and nothing happens when no nest is found.
        findNest(level, anchor, lineage).ifPresent(pos -> {
            if (isNestFor(level.getBlockState(pos), lineage)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        });
    }

    private static boolean giveEggToCollector(ServerPlayer player,
            DragonLineage lineage) {
        // The egg is bound to the collector's UUID; the roster is marked claimed only after add
        // reports success.
        ItemStack egg = BoundDragonEggItem.create(lineage, player.getUUID(), 0L);
        if (!player.getInventory().add(egg)) {
            player.displayClientMessage(Component.translatable(
                    "message.megadragons.egg.inventory_full"), true);
            return false;
        }
        roster(player).markClaimed(lineage);
        QuestService.onExternalTrigger(player, lineage.eggClaimedTrigger());
        player.displayClientMessage(Component.translatable(
                "message.megadragons.egg.claimed",
                Component.translatable(lineage.dragonNameKey())), false);
        return true;
    }

    private static void completeSharedRecoveryWithoutDuplicate(
            ServerPlayer player,
            DragonEncounterProfile profile,
            DragonLineage lineage) {
        // Credit is given only while the recovery quest is active, by firing the egg-claimed
        // trigger without creating an item.
        if (QuestProgress.status(player, profile.recoveryQuest())
                != QuestStatus.ACTIVE) {
            return;
        }
        QuestService.onExternalTrigger(player, lineage.eggClaimedTrigger());
    }

    private static boolean hasEggEntitlement(ServerPlayer player,
            DragonLineage lineage) {
        // Claimed or hatched both count as holding the egg.
        return roster(player).isClaimedOrHatched(lineage);
    }

    /**
     * Checks the usual spot three blocks under the anchor first, then scans the 17-block cube
     * around the anchor, skipping unloaded chunks, and keeps the match nearest that usual spot.
     * With the strict comparison, ties keep the first found, lowest dy, then dx, then dz.
     */
    private static Optional<BlockPos> findNest(ServerLevel level,
            BlockPos anchor,
            DragonLineage lineage) {
        BlockPos first = anchor.offset(0, -3, 0);
        BlockState exact = level.getBlockState(first);
        if (isNestFor(exact, lineage)) {
            return Optional.of(first);
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int dy = -NEST_SEARCH_VERTICAL_RADIUS;
                dy <= NEST_SEARCH_VERTICAL_RADIUS; dy++) {
            for (int dx = -NEST_SEARCH_HORIZONTAL_RADIUS;
                    dx <= NEST_SEARCH_HORIZONTAL_RADIUS; dx++) {
                for (int dz = -NEST_SEARCH_HORIZONTAL_RADIUS;
                        dz <= NEST_SEARCH_HORIZONTAL_RADIUS; dz++) {
                    cursor.setWithOffset(anchor, dx, dy, dz);
                    if (!level.hasChunkAt(cursor)
                            || !isNestFor(level.getBlockState(cursor), lineage)) {
                        continue;
                    }
                    // Example: a nest at anchor + (1, -3, 2) lies at squared distance 1 + 0 + 4 =
                    // 5 from the usual spot.
                    double distance = cursor.distSqr(first);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        // An immutable copy, because the cursor keeps moving.
                        best = cursor.immutable();
                    }
                }
            }
        }
        return Optional.ofNullable(best);
    }

    private static boolean isNestFor(BlockState state, DragonLineage lineage) {
        // Matches any nest of this lineage, active or dormant.
        return state.is(MegaDragonContent.DRAGON_EGG_NEST.get())
                && state.getValue(DragonEggNestBlock.LINEAGE) == lineage;
    }

    /**
     * Reactivates a dormant nest while the player's defeat quest is complete
     * and the matching recovery quest is still active.
     */
    private static BlockState repairDormantNestForActiveRecovery(
            ServerPlayer player,
            BlockPos pos,
            BlockState state,
            DragonLineage lineage) {
        DragonEncounterProfile profile =
                DragonEncounterProfile.atIndex(lineage.index());
        if (profile == null
                || QuestProgress.status(player, profile.defeatQuest())
                != QuestStatus.COMPLETED
                || QuestProgress.status(player, profile.recoveryQuest())
                != QuestStatus.ACTIVE) {
            return state;
        }
        // Writes the active state and returns it so claimEgg continues with it; otherwise the
        // unchanged state goes back and claimEgg treats the nest as dormant.
        BlockState active = state.setValue(
                DragonEggNestBlock.ACTIVE, true);
        player.serverLevel().setBlock(pos, active, 3);
        MegaDragons.LOGGER.info(
                "Reactivated dormant {} egg nest at {} for recovery quest of {}",
                lineage.id(), pos, player.getGameProfile().getName());
        return active;
    }

    /**
     * Drops a half-written or unparseable record at once. A complete record is checked only when
     * its level exists and its chunk is loaded, and then removed unless an incubator owned by this
     * player stands there; records in unloaded chunks are kept unchecked.
     */
    private static void reconcileIncubatorRecord(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        ResourceLocation dimension = ResourceLocation.tryParse(
                data.getString(INCUBATOR_DIMENSION));
        if (dimension == null || !data.contains(INCUBATOR_POS)) {
            data.remove(INCUBATOR_DIMENSION);
            data.remove(INCUBATOR_POS);
            return;
        }
        ServerLevel level = player.getServer().getLevel(
                ResourceKey.create(Registries.DIMENSION, dimension));
        BlockPos pos = BlockPos.of(data.getLong(INCUBATOR_POS));
        if (level == null || !level.hasChunkAt(pos)) {
            return;
        }
        if (!(level.getBlockEntity(pos)
                instanceof DragonIncubatorBlockEntity incubator)
                || !player.getUUID().equals(incubator.ownerId())) {
            data.remove(INCUBATOR_DIMENSION);
            data.remove(INCUBATOR_POS);
        }
    }

    /**
     * Same rules as reconcileIncubatorRecord for the roost record in the roster.
     */
    private static void reconcileRoostRecord(ServerPlayer player) {
        DragonCompanionRoster roster = roster(player);
        ResourceLocation dimension = roster.roostDimension();
        BlockPos pos = roster.roostPosition();
        if (dimension == null || pos == null) {
            roster.clearRoost();
            return;
        }
        ServerLevel level = player.getServer().getLevel(
                ResourceKey.create(Registries.DIMENSION, dimension));
        if (level == null || !level.hasChunkAt(pos)) {
            return;
        }
        if (!(level.getBlockEntity(pos)
                instanceof DragonRoostBlockEntity roost)
                || !player.getUUID().equals(roost.ownerId())) {
            roster.clearRoost();
        }
    }

    /**
     * True only when the roster's roost is this block in the player's current dimension and a
     * roost block entity there names this player as owner.
     */
    private static boolean ownsRoostAt(ServerPlayer player, BlockPos pos) {
        DragonCompanionRoster roster = roster(player);
        return roster.isRoost(player.serverLevel().dimension().location(),
                pos)
                && player.serverLevel().getBlockEntity(pos)
                        instanceof DragonRoostBlockEntity roost
                && player.getUUID().equals(roost.ownerId());
    }

    /**
     * Empty when the roost lies in another dimension than the given level or is not set.
     */
    private static Optional<BlockPos> roostPosition(ServerPlayer player,
            ServerLevel level) {
        DragonCompanionRoster roster = roster(player);
        return !level.dimension().location().equals(roster.roostDimension())
                ? Optional.empty()
                : Optional.ofNullable(roster.roostPosition());
    }

    private static void announceGrowth(ServerPlayer player, DragonLineage lineage,
            DragonGrowthStage stage) {
        // Hatchlings fire neither trigger; any stage other than adult gets the young message.
        if (stage == DragonGrowthStage.YOUNG) {
            QuestService.onExternalTrigger(player, YOUNG_DRAGON_TRIGGER);
        } else if (stage == DragonGrowthStage.ADULT) {
            QuestService.onExternalTrigger(player, ADULT_DRAGON_TRIGGER);
        }
        ControlledUnitHudService.sync(player);
        player.displayClientMessage(Component.translatable(
                stage == DragonGrowthStage.ADULT
                        ? "message.megadragons.roost.grown_adult"
                        : "message.megadragons.roost.grown_young",
                Component.translatable(lineage.dragonNameKey())), false);
    }

    private static int countFeed(ServerPlayer player) {
        return player.getInventory().countItem(
                MegaDragonContent.DRAGON_GROWTH_FEED.get());
    }

    /** Test growth still advances the quest through its trigger, one point at a time. */
    private static void completeGrowthExperienceForTesting(
            ServerPlayer player, int amount) {
        // Example: an amount of 20 fires 20 separate triggers.
        for (int gained = 0; gained < amount; gained++) {
            QuestService.onExternalTrigger(player, GROWTH_EXPERIENCE_TRIGGER);
        }
    }

    private static DragonCompanionRoster roster(ServerPlayer player) {
        // All roster reads and writes in this class go through this lookup.
        return DragonCompanionRoster.get(player);
    }

    /**
     * Does nothing without an active lineage.
     */
    private static void syncActiveGrowthQuest(ServerPlayer player) {
        DragonCompanionRoster roster = roster(player);
        DragonLineage active = roster.activeLineage();
        if (active != null) {
            syncGrowthExperienceQuest(player,
                    roster.stage(active), roster.bond(active));
        }
    }

    /**
     * Catches the growth quest up to the bond by firing one trigger per missing point. Hatchlings
     * feed the young quest, young dragons the adult quest, and any other stage none. Quest
     * progress is never lowered.
     */
    private static void syncGrowthExperienceQuest(ServerPlayer player,
            DragonGrowthStage stage, int bond) {
        ResourceLocation questId = stage == DragonGrowthStage.HATCHLING
                ? YOUNG_QUEST
                : stage == DragonGrowthStage.YOUNG ? ADULT_QUEST : null;
        if (questId == null
                || QuestProgress.status(player, questId) != QuestStatus.ACTIVE) {
            return;
        }
        // Example: target 20, bond 12 and quest progress 9 give min(20, 12) = 12, so 3 triggers
        // fire; progress 15 fires none.
        int target = Math.min(stage.nextBondTarget(), bond);
        int current = QuestProgress.current(player, questId);
        int missing = Math.max(0, target - current);
        for (int gained = 0; gained < missing; gained++) {
            QuestService.onExternalTrigger(
                    player, GROWTH_EXPERIENCE_TRIGGER);
        }
    }

    /**
     * Copies only when the key exists, so an absent key stays absent on the replacement.
     */
    private static void copyLong(CompoundTag from, CompoundTag to, String key) {
        if (from.contains(key)) {
            to.putLong(key, from.getLong(key));
        }
    }

    private static void copyString(CompoundTag from, CompoundTag to,
            String key) {
        if (from.contains(key)) {
            to.putString(key, from.getString(key));
        }
    }

    /** Moves the old single-companion flags into the roster and removes them. */
    private static void migrateLegacy(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        DragonCompanionRoster roster = roster(player);
        DragonLineage lineage = DragonLineage.FIRST_OMEN;
        // Absent keys read false, so calls after the keys were removed change nothing.
        if (data.getBoolean(LEGACY_ELIGIBLE)) {
            roster.markEligible(lineage);
        }
        if (data.getBoolean(LEGACY_CLAIMED)) {
            roster.markClaimed(lineage);
        }
        if (data.getBoolean(LEGACY_HATCHED)) {
            roster.markHatched(lineage);
            // UUID and dimension may each be null when missing or unparseable.
            roster.selectLegacyActive(lineage,
                    readUuid(data, LEGACY_BABY_UUID),
                    ResourceLocation.tryParse(
                            data.getString(LEGACY_BABY_DIMENSION)));
        }
        // Removed whatever they held, so each legacy value is migrated at most once.
        data.remove(LEGACY_ELIGIBLE);
        data.remove(LEGACY_CLAIMED);
        data.remove(LEGACY_HATCHED);
        data.remove(LEGACY_BABY_UUID);
        data.remove(LEGACY_BABY_DIMENSION);
    }

    /**
     * Null when the key does not hold a UUID or getUUID rejects it with IllegalArgumentException.
     */
    private static UUID readUuid(CompoundTag data, String key) {
        if (!data.hasUUID(key)) {
            return null;
        }
        try {
            return data.getUUID(key);
        } catch (IllegalArgumentException invalidLegacyData) {
            return null;
        }
    }

    private static ResourceLocation id(String path) {
        // Every id built in this class uses the megadragons namespace.
        return ResourceLocation.fromNamespaceAndPath("megadragons", path);
    }

    /**
     * Plain copy of roster state; bonds is indexed by lineage.index() as snapshot fills it, and
     * feedCount is the growth feed in the player's inventory.
     */
    public record RosterSnapshot(int eligibleMask, int claimedMask,
            int hatchedMask, int youngMask, int adultMask,
            int activeIndex, int[] bonds, int feedCount) {}
}
