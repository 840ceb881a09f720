/*
 * Runs the ogre road onboarding on the server from a per-player tick that does its work every
 * tenth tick. While the find-merchant quest is active, that tick keeps an owned merchant bound as
 * the quest target. Otherwise it clears leftover target state and, in the overworld, spawns, binds
 * and despawns an ambient caravan. Merchants tagged as managed caravan members are walked
 * separately by tickManagedRoadMovement, either patrolling three stored stands around a quest
 * anchor or travelling along a stored heading. Near the remembered tutorial outpost the tick
 * grants safe passage and makes sure a leader and an outpost merchant exist. Entity state lives in
 * persistent data under the keys below and player state in QuestProgress and OgreRoadIntroState,
 * so tagging, binding and releasing run in set orders to keep both sides matched.
 */
package com.elneren.megabic.ogre;

import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megacore.quest.QuestLifecycleState;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.world.interest.WorldInterestPointRegistry;
import com.elneren.megacore.world.road.OwnedRoadNavigation;
import com.elneren.megacore.world.road.OwnedRoadTerrain;
import com.elneren.megacore.world.road.RoadAccessPoint;
import com.elneren.megacore.world.road.RoadNetworkService;
import com.elneren.megacore.world.road.RoadNetworkSnapshot;
import com.elneren.megacore.world.road.RoadPoint;
import com.elneren.megacore.world.road.RoadRoute;
import com.elneren.megacore.world.road.RoadRoutePoint;
import com.elneren.megacore.world.road.RoadSegment;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side driver for the ogre road onboarding: quest merchant targets, ambient caravans
 * and the tutorial outpost.
 */
final class OgreRoadIntroService {

    static final double SPAWN_MIN_DISTANCE = 96.0;
    /**
     * Midpoint of the spawn band: (96 + 128) / 2 = 112 blocks from the route origin. Quest plans
     * anchor at the first route waypoint at or beyond this distance.
     */
    static final double SPAWN_TARGET_DISTANCE = (SPAWN_MIN_DISTANCE + 128.0) / 2.0;
    static final double SPAWN_MAX_DISTANCE = 128.0;
    /**
     * An ambient merchant may only vanish when every player in its level is farther than this
     * (compared squared, 36864), none has line of sight, and that has held for
     * UNSEEN_DESPAWN_TICKS.
     */
    static final double DESPAWN_DISTANCE = 192.0;
    static final long UNSEEN_DESPAWN_TICKS = 200L;
    /**
     * After a caravan is discarded or lost, the next ambient spawn is pushed this many ticks into
     * the future.
     */
    static final long RESPAWN_COOLDOWN_TICKS = 1200L;

    /**
     * tick only does its work when the player's tickCount is a multiple of this. Counters advanced
     * once per run, such as the missing-merchant ticks, therefore step by 10.
     */
    private static final int PLAYER_TICK_INTERVAL = 10;
    /**
     * Ambient spawn attempts also need tickCount to be a multiple of 20. Since tick only runs on
     * multiples of 10, this means every second run.
     */
    private static final int SPAWN_ATTEMPT_INTERVAL = 20;
    /**
     * Largest horizontal gap, in blocks, at which a position still joins a road in snapshot
     * lookups.
     */
    private static final double ROAD_JOIN_DISTANCE = 10.0;
    /**
     * A snapshot spans this many chunks out from the centre chunk on each side. That gives 21 by
     * 21 chunks for spawning and planning, and 13 by 13 (the walking radius below) for walking.
     */
    private static final int SPAWN_SNAPSHOT_RADIUS_CHUNKS = 10;
    private static final int WALK_SNAPSHOT_RADIUS_CHUNKS = 6;
    /**
     * Ambient travel asks for a route only 6 blocks ahead with waypoints every 2 blocks, so each
     * replan covers a short stretch.
     */
    private static final double WALK_LOOKAHEAD = 6.0;
    private static final double WALK_WAYPOINT_SPACING = 2.0;
    private static final double WALK_SPEED = 0.85;

    /**
     * Managed movement replans on ticks that are multiples of 5, or at once whenever the current
     * navigation has finished.
     */
    private static final int ROAD_MOVEMENT_TICK_INTERVAL = 5;

    /**
     * MANAGED_CARAVAN and CARAVAN_MERCHANT tie every member of a group, the merchant included, to
     * the merchant's UUID, so discardCaravan can remove the whole group. The owner keys below hold
     * the UUID returned by QuestProgress.lifecycleOwner for the matching quest.
     */
    private static final String MANAGED_CARAVAN = "megabic_ogre_road_caravan";
    private static final String CARAVAN_MERCHANT = "megabic_ogre_road_caravan_merchant";
    private static final String HEADING_X = "megabic_ogre_road_heading_x";
    private static final String HEADING_Z = "megabic_ogre_road_heading_z";
    private static final String ROAD_ID = "megabic_ogre_road_id";
    /**
     * Game time at which the merchant was first found unobserved and out of range. Absent, read as
     * 0, means not yet recorded.
     */
    private static final String UNSEEN_SINCE = "megabic_ogre_road_unseen_since";
    /**
     * Count of consecutive failing movement results during ambient travel. Six in a row reverse
     * the heading.
     */
    private static final String PATH_FAILURES = "megabic_ogre_road_path_failures";
    /**
     * Set by beginConversation and removed by endConversation. While it is present, managed road
     * movement is halted.
     */
    private static final String CONVERSING = "megabic_ogre_road_conversing";
    private static final String QUEST_MERCHANT = "megabic_ogre_quest_merchant";
    private static final String QUEST_MERCHANT_OWNER = "megabic_ogre_quest_merchant_owner";
    private static final String OUTPOST_QUEST_MERCHANT = "megabic_ogre_outpost_quest_merchant";
    private static final String OUTPOST_QUEST_MERCHANT_OWNER = "megabic_ogre_outpost_quest_merchant_owner";
    private static final String OUTPOST_ROAD_CONFIGURED = "megabic_ogre_outpost_road_configured";

    /**
     * Quest patrol stands, each stored as three int keys: the anchor, plus one stand on either
     * side along the route. storedRoadPosition returns null unless all three keys of a stand
     * exist.
     */
    private static final String QUEST_ROAD_ANCHOR_X = "megabic_ogre_quest_road_anchor_x";
    private static final String QUEST_ROAD_ANCHOR_Y = "megabic_ogre_quest_road_anchor_y";
    private static final String QUEST_ROAD_ANCHOR_Z = "megabic_ogre_quest_road_anchor_z";
    private static final String QUEST_ROAD_FIRST_X = "megabic_ogre_quest_road_first_x";
    private static final String QUEST_ROAD_FIRST_Y = "megabic_ogre_quest_road_first_y";
    private static final String QUEST_ROAD_FIRST_Z = "megabic_ogre_quest_road_first_z";
    private static final String QUEST_ROAD_SECOND_X = "megabic_ogre_quest_road_second_x";
    private static final String QUEST_ROAD_SECOND_Y = "megabic_ogre_quest_road_second_y";
    private static final String QUEST_ROAD_SECOND_Z = "megabic_ogre_quest_road_second_z";
    /**
     * True while the patrol is heading for the second stand. It is stored between steps so the
     * movement policy can alternate between the stands.
     */
    private static final String QUEST_ROAD_PATROL_SECOND = "megabic_ogre_quest_road_patrol_second";
    private static final String QUEST_ROAD_ID = "megabic_ogre_quest_road_id";
    /**
     * Half-width of the search box for reusing an existing merchant, giving 512 by 128 by 512
     * blocks around the planned target or the player.
     */
    private static final double EXISTING_MERCHANT_RADIUS = 256.0;

    /**
     * Leash radius passed to restrictTo for quest and outpost merchants. It is also the radius
     * used when recovering a merchant to a road stand.
     */
    private static final int QUEST_ANCHOR_RADIUS = 12;
    private static final int QUEST_RECOVERY_SCAN_RADIUS = 12;
    /**
     * Ticks an outpost leader must stay missing before a fallback captain is spawned.
     */
    private static final long FALLBACK_LEADER_DELAY_TICKS = 100L;
    /**
     * No-road quest plans cached per overworld. Weak keys let an unloaded level drop out, and the
     * map is synchronized. Plans built from the live road network are never stored here.
     */
    private static final Map<ServerLevel, QuestRoadPlan> NO_ROAD_QUEST_PLANS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private OgreRoadIntroService() {
    }

    /**
     * Order matters here. Outpost binding runs first on every run. An active find-merchant quest
     * then takes over and returns early, so ambient caravan logic never runs in the same pass.
     * Outside the overworld the bound ambient caravan is dropped and the respawn cooldown starts.
     */
    static void tick(final ServerPlayer player) {
        if (Math.floorMod(player.tickCount, PLAYER_TICK_INTERVAL) != 0) {
            return;
        }
        tickOutpostBinding(player);
        if (QuestProgress.status(player, OgreRoadIntroIds.FIND_MERCHANT) == QuestStatus.ACTIVE) {
            tickQuestMerchantTarget(player);
            return;
        }
        cleanInactiveQuestTarget(player);
        if (!player.serverLevel().dimension().equals(Level.OVERWORLD)) {
            discardBoundCaravan(player, true);
            return;
        }
        tickAmbientCaravan(player);
    }

    /**
     * Returns the planned quest target on the shelter road: the block containing the planned
     * waypoint, not a spawned merchant's position. Returns null when the overworld or a plan is
     * missing.
     */
    static QuestTarget plannedMerchantTarget(final ServerPlayer player) {
        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) {
            return null;
        }
        QuestRoadPlan plan = questRoadPlan(overworld);
        return plan == null ? null : plan.plannedTarget();
    }

    /**
     * On logout the ambient caravan is discarded with a cooldown, unless the quest merchant or the
     * outpost merchant is still needed, in which case it stays in the world. discardBoundCaravan
     * leaves the entities alone when another online player relies on them.
     */
    static void onLogout(final ServerPlayer player) {
        if (QuestProgress.status(player, OgreRoadIntroIds.FIND_MERCHANT)
                != QuestStatus.ACTIVE && !outpostMerchantRequired(player)) {
            discardBoundCaravan(player, true);
        }
    }

    /**
     * Kings defer to OgreKingQuestService. A managed merchant qualifies if any online player is
     * bound to it, and an outpost leader if any online player has it as leader. Dead entities
     * never qualify.
     */
    static boolean isDialogueBody(final Entity entity) {
        if (!entity.isAlive()) {
            return false;
        }
        if (KingsAndMonstersAdapter.isKing(entity)) {
            return OgreKingQuestService.isDialogueKing(entity);
        }
        if (isManagedMerchant(entity)) {
            return onlinePlayers(entity).stream().anyMatch(player -> isBoundMerchant(player, entity));
        }
        if (KingsAndMonstersAdapter.isOutpostLeader(entity)) {
            return onlinePlayers(entity).stream().anyMatch(player -> OgreRoadIntroState.isLeader(player, entity));
        }
        return false;
    }

    /**
     * The entity must be this player's bound merchant, and one of four stages must be current:
     * finding the merchant, the outpost quest being offerable, returning to the merchant, or the
     * royal toll being offerable.
     */
    static boolean canInteractWithMerchant(final ServerPlayer player, final Entity entity) {
        return KingsAndMonstersAdapter.isMerchant(entity)
                && isBoundMerchant(player, entity)
                && (QuestProgress.status(player, OgreRoadIntroIds.FIND_MERCHANT)
                        == QuestStatus.ACTIVE
                        || QuestService.lifecycleState(player, OgreRoadIntroIds.FIND_OUTPOST)
                                == QuestLifecycleState.AVAILABLE
                        || QuestProgress.status(player,
                                OgreRoadIntroIds.RETURN_TO_MERCHANT) == QuestStatus.ACTIVE
                        || QuestService.lifecycleState(player,
                                OgreRoadIntroIds.ROYAL_TOLL) == QuestLifecycleState.AVAILABLE);
    }

    /**
     * && binds tighter than ||. The condition reads: a leader bound to this player, and either
     * HEAR_TERMS is active, or HEAR_TERMS was once completed and RETURN_TO_MERCHANT is active.
     */
    static boolean canInteractWithLeader(final ServerPlayer player, final Entity entity) {
        return KingsAndMonstersAdapter.isOutpostLeader(entity)
                && OgreRoadIntroState.isLeader(player, entity)
                && (QuestProgress.status(player, OgreRoadIntroIds.HEAR_TERMS)
                        == QuestStatus.ACTIVE
                        || QuestProgress.everCompleted(player, OgreRoadIntroIds.HEAR_TERMS)
                                && QuestProgress.status(player,
                                        OgreRoadIntroIds.RETURN_TO_MERCHANT)
                                        == QuestStatus.ACTIVE);
    }

    /**
     * While the find-merchant quest is active, binding is checked strictly against the quest's
     * target UUID, the overworld and the ownership tags. At any other time the ambient binding in
     * OgreRoadIntroState decides.
     */
    static boolean isBoundMerchant(final ServerPlayer player, final Entity entity) {
        var questTarget = QuestProgress.targetEntityUuid(player, OgreRoadIntroIds.FIND_MERCHANT)
                .orElse(null);
        if (QuestProgress.status(player, OgreRoadIntroIds.FIND_MERCHANT) == QuestStatus.ACTIVE) {
            return entity.level().dimension().equals(Level.OVERWORLD)
                    && questTarget != null
                    && questTarget.equals(entity.getUUID())
                    && isConfirmedQuestMerchant(player, entity);
        }
        return OgreRoadIntroState.isMerchant(player, entity);
    }

    /**
     * Hands the quest's target entity over to the ambient binding, with its last authoritative
     * position when known and null otherwise. Nothing happens if the quest has no target UUID.
     */
    static void promoteQuestMerchantToAmbient(final ServerPlayer player) {
        var questTarget = QuestProgress.targetEntityUuid(player, OgreRoadIntroIds.FIND_MERCHANT)
                .orElse(null);
        if (questTarget != null) {
            OgreRoadIntroState.bindMerchant(player, questTarget,
                    QuestProgress.persistentEntityTarget(player,
                            OgreRoadIntroIds.FIND_MERCHANT)
                            .map(QuestProgress.PersistentEntityTarget::lastAuthoritativePosition)
                            .orElse(null));
        }
    }

    static boolean isBoundLeader(final ServerPlayer player, final Entity entity) {
        return OgreRoadIntroState.isLeader(player, entity);
    }

    /**
     * Parley holds through three routes, checked in order. First, a king quest parley. Second,
     * membership in the player's bound caravan while parley is intact and a merchant is still
     * needed. Third, safe passage with the remembered outpost in the player's current dimension
     * and the ogre within 96 blocks of it horizontally (9216 squared).
     */
    static boolean hasParley(final ServerPlayer player, final Entity ogre) {
        if (!KingsAndMonstersAdapter.isOgre(ogre)) {
            return false;
        }
        if (OgreKingQuestService.hasParley(player, ogre)) {
            return true;
        }
        if (belongsToBoundCaravan(player, ogre)) {
            return OgreRoadIntroState.parleyIntact(player)
                    && (QuestProgress.status(player, OgreRoadIntroIds.FIND_MERCHANT)
                            == QuestStatus.ACTIVE || outpostMerchantRequired(player));
        }

        QuestTarget outpost = OgreRoadIntroState.outpost(player);
        return outpost != null
                && OgreRoadIntroState.safePassage(player)
                && sameDimension(player.serverLevel(), outpost)
                && horizontalDistanceSquared(ogre.getX(), ogre.getZ(), outpost.x(), outpost.z())
                        <= (double) 96 * 96;
    }

    static boolean breakParley(final ServerPlayer player) {
        return OgreRoadIntroState.breakParley(player);
    }

    /**
     * Navigation is stopped right away so the mob does not finish its current path. The flag then
     * makes canUseManagedRoadMovement false until endConversation removes it.
     */
    static void beginConversation(final Entity entity) {
        entity.getPersistentData().putBoolean(CONVERSING, true);
        if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
        }
    }

    static void endConversation(final Entity entity) {
        entity.getPersistentData().remove(CONVERSING);
    }

    /**
     * Managed movement applies only to living, server-side caravan members that are not in
     * conversation and, for villagers, not trading with anyone.
     */
    public static boolean canUseManagedRoadMovement(final Mob merchant) {
        return merchant.isAlive()
                && merchant.level() instanceof ServerLevel
                && merchant.getPersistentData().getBoolean(MANAGED_CARAVAN)
                && !merchant.getPersistentData().getBoolean(CONVERSING)
                && (!(merchant instanceof AbstractVillager villager)
                        || villager.getTradingPlayer() == null);
    }

    /**
     * Each call either halts the mob or plans one step. Outpost quest merchants are held still,
     * quest merchants patrol their stands, and other caravan members travel along their heading.
     */
    public static void tickManagedRoadMovement(final Mob merchant) {
        if (!canUseManagedRoadMovement(merchant) || !(merchant.level() instanceof ServerLevel level)) {
            merchant.getNavigation().stop();
            return;
        }

        if (!RoadNetworkService.enabled()) {
            merchant.getNavigation().stop();
            return;
        }

        if (merchant.getPersistentData().getBoolean(OUTPOST_QUEST_MERCHANT)) {
            merchant.getNavigation().stop();
            return;
        }

        // Most ticks are skipped while a path is in progress. When navigation is done, the step
        // runs at once so the mob does not idle until the next multiple of 5.
        if (Math.floorMod(merchant.tickCount, ROAD_MOVEMENT_TICK_INTERVAL) != 0
                && !merchant.getNavigation().isDone()) {
            return;
        }
        if (merchant.getPersistentData().getBoolean(QUEST_MERCHANT)) {
            tickQuestRoadPatrol(merchant, level);
        } else {
            tickAmbientRoadTravel(merchant, level);
        }
    }

    /**
     * Patrols between three stored stands. If any stand is missing, the merchant stands still;
     * clearQuestRoadPatrol leaves it in that state.
     */
    private static void tickQuestRoadPatrol(final Mob merchant, final ServerLevel level) {
        BlockPos anchor = storedRoadPosition(merchant,
                QUEST_ROAD_ANCHOR_X, QUEST_ROAD_ANCHOR_Y, QUEST_ROAD_ANCHOR_Z);
        BlockPos first = storedRoadPosition(merchant,
                QUEST_ROAD_FIRST_X, QUEST_ROAD_FIRST_Y, QUEST_ROAD_FIRST_Z);
        BlockPos second = storedRoadPosition(merchant,
                QUEST_ROAD_SECOND_X, QUEST_ROAD_SECOND_Y, QUEST_ROAD_SECOND_Z);
        if (anchor == null || first == null || second == null) {
            merchant.getNavigation().stop();
            return;
        }

        RoadNetworkSnapshot snapshot = snapshotAround(level, merchant.blockPosition(),
                WALK_SNAPSHOT_RADIUS_CHUNKS);
        String roadId = merchant.getPersistentData().getString(QUEST_ROAD_ID);
        // With no stored quest road id, the road nearest the anchor within 10 blocks is adopted
        // and saved under both road keys. With no road there, there is no movement this tick.
        if (roadId.isBlank()) {
            var legacyAccess = snapshot.nearest(anchor.getX() + 0.5, anchor.getZ() + 0.5, ROAD_JOIN_DISTANCE)
                    .orElse(null);
            if (legacyAccess == null) {
                merchant.getNavigation().stop();
                return;
            }
            roadId = legacyAccess.roadId();
            merchant.getPersistentData().putString(QUEST_ROAD_ID, roadId);
            merchant.getPersistentData().putString(ROAD_ID, roadId);
        }
        // The policy picks anchor, first or second from the three horizontal distances and the
        // stored direction. The returned direction is saved before moving so it persists with the
        // entity.
        var decision = OgreMerchantRoadMovementPolicy.decide(
                horizontalDistance(merchant, anchor),
                horizontalDistance(merchant, first),
                horizontalDistance(merchant, second),
                merchant.getPersistentData().getBoolean(QUEST_ROAD_PATROL_SECOND));
        merchant.getPersistentData().putBoolean(QUEST_ROAD_PATROL_SECOND,
                decision.patrolSecond());
        BlockPos target = switch (decision.target()) {
            case ANCHOR -> anchor;
            case FIRST -> first;
            case SECOND -> second;
        };

        // Heading back to the anchor goes through recover with the leash radius, not through a
        // route along the road.
        if (decision.target() == OgreMerchantRoadMovementPolicy.Target.ANCHOR) {
            OwnedRoadNavigation.recover(merchant, level, snapshot, roadId, anchor,
                    WALK_SPEED, QUEST_ANCHOR_RADIUS);
            return;
        }

        // Route on the merchant's stored road from its position to the centre of the target block.
        // The route may be null here and is passed to follow as is.
        RoadRoute route = snapshot.routeBetween(roadId, merchant.getX(), merchant.getZ(),
                target.getX() + 0.5, target.getZ() + 0.5, ROAD_JOIN_DISTANCE, 2.0).orElse(null);
        var moveResult = OwnedRoadNavigation.follow(
                merchant, level, snapshot, route,
                WALK_SPEED);
        // Leaving the road corridor sends the merchant back toward its anchor within the 12-block
        // leash.
        if (moveResult.status() == OwnedRoadNavigation.MoveStatus.OFF_CORRIDOR) {
            OwnedRoadNavigation.recover(merchant, level, snapshot, roadId, anchor,
                    WALK_SPEED, QUEST_ANCHOR_RADIUS);
        }
    }

    static boolean isManagedCaravanMember(final Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(MANAGED_CARAVAN);
    }

    /**
     * Reconciles the find-merchant quest with the world on each run. The quest target is first
     * repaired against the current road plan. Observations about the bound entity and possible
     * candidates are then gathered, and OgreMerchantTargetPolicy picks one action to carry out.
     */
    private static void tickQuestMerchantTarget(final ServerPlayer player) {
        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) {
            return;
        }

        QuestTarget target = QuestProgress.target(player, OgreRoadIntroIds.FIND_MERCHANT)
                .orElse(null);
        QuestRoadPlan roadPlan = questRoadPlan(overworld);
        // A target that is missing, or no longer maps to a point on the plan's road inside the
        // envelope, is replaced by the planned target and the quest state is synced.
        if (roadPlan != null && (target == null || roadPlan.routePoint(target) == null)) {
            target = roadPlan.plannedTarget();
            QuestProgress.setTarget(player, OgreRoadIntroIds.FIND_MERCHANT, target);
            QuestService.syncAll(player, "");
        }
        QuestTarget lastKnown = QuestProgress.targetEntityLastPosition(player,
                OgreRoadIntroIds.FIND_MERCHANT).orElse(null);
        UUID boundId = QuestProgress.targetEntityUuid(player, OgreRoadIntroIds.FIND_MERCHANT)
                .orElse(null);
        // findEntity searches every level. A bound merchant found in another dimension is kept in
        // locatedBound but not in bound, so the policy can tell a wrong-dimension entity from a
        // missing one.
        Entity locatedBound = boundId == null ? null : findEntity(player, boundId);
        boolean boundInOverworld = locatedBound == null
                || locatedBound.level().dimension().equals(Level.OVERWORLD);
        Entity bound = boundInOverworld ? locatedBound : null;
        boolean boundValid = bound != null && isConfirmedQuestMerchant(player, bound);
        // The stored anchor and the last known position must each be an overworld position when
        // present. Null counts as valid.
        boolean anchorDimensionValid = (target == null
                || Level.OVERWORLD.location().equals(target.dimension()))
                && (lastKnown == null
                || Level.OVERWORLD.location().equals(lastKnown.dimension()));
        boolean inOverworld = player.serverLevel().dimension().equals(Level.OVERWORLD);
        boolean anchorChunkLoaded = target == null || chunkLoaded(overworld, target);
        boolean hadConfirmedIdentity = boundId != null || lastKnown != null;
        int missingTicks = QuestProgress.targetEntityMissingTicks(player,
                OgreRoadIntroIds.FIND_MERCHANT);
        // The missing counter only grows when absence means something: the entity was identified
        // before, is not found in any level, and the player is in the overworld with the anchor
        // chunk loaded. Each qualifying run adds 10 ticks.
        if (!boundValid
                && locatedBound == null
                && inOverworld
                && anchorDimensionValid
                && anchorChunkLoaded
                && hadConfirmedIdentity) {
            missingTicks = QuestProgress.advanceTargetEntityMissingTicks(player,
                    OgreRoadIntroIds.FIND_MERCHANT, PLAYER_TICK_INTERVAL);
        }
        // Owned candidates are this owner's tagged merchants in the overworld that the road plan
        // rates valid. They are only gathered when the bound merchant is not valid.
        List<Entity> ownedCandidates = !boundValid && roadPlan != null
                ? ownedQuestMerchants(overworld, questMerchantOwner(player)).stream()
                .filter(candidate -> roadPlan.candidate(overworld, candidate).valid())
                .toList()
                : List.of();
        // An unowned merchant may only be taken over if nothing was identified before, or the
        // identified one has been missing for at least 100 ticks. That is ten qualifying runs at
        // 10 ticks each.
        boolean maySelectUnowned = !hadConfirmedIdentity || missingTicks >= 20 * 5;
        // Existing merchants are a last resort. They are considered only with no valid bound
        // merchant, no owned candidate, the player in the overworld and a road plan present.
        Entity existingCandidate = !boundValid && ownedCandidates.isEmpty() && maySelectUnowned
                && inOverworld && roadPlan != null
                ? nearestExistingMerchant(overworld, player, roadPlan)
                : null;
        OgreMerchantTargetPolicy.Action action = OgreMerchantTargetPolicy.decide(
                new OgreMerchantTargetPolicy.Observation(true,
                        inOverworld, anchorDimensionValid, target != null, anchorChunkLoaded,
                        locatedBound != null, boundInOverworld, boundValid,
                        hadConfirmedIdentity, missingTicks, !ownedCandidates.isEmpty(),
                        existingCandidate != null));
        // Any action not listed here does nothing this run.
        switch (action) {
            case KEEP_BOUND -> retainLoadedQuestMerchant(player, bound, target, roadPlan);
            case REMOVE_WRONG_DIMENSION_TARGET -> removeWrongDimensionTarget(player,
                    locatedBound);
            case REPAIR_INVALID_ANCHOR -> repairInvalidQuestTarget(player);
            case REPAIR_MISMATCHED_ENTITY_TARGET -> repairMismatchedQuestEntityTarget(
                    player, locatedBound);
            case ADOPT_OWNED_CANDIDATE -> adoptOwnedCandidate(player, ownedCandidates,
                    target);
            case ADOPT_EXISTING_CANDIDATE -> bindQuestMerchant(player, existingCandidate,
                    positionOf(existingCandidate), roadPlan);
            // A replacement is placed near the stored anchor, or near the last known position when
            // no anchor is set.
            case CREATE_REPLACEMENT -> tryCreateQuestMerchant(player,
                    target != null ? target : lastKnown, roadPlan);
            default -> { }
        }
    }

    /**
     * A merchant owned by this player that sits in the wrong dimension is released if another
     * player relies on it, and otherwise discarded with its caravan. The quest's hunt state is
     * cleared either way.
     */
    private static void removeWrongDimensionTarget(final ServerPlayer player,
            final Entity merchant) {
        if (merchant != null && isOwnedQuestMerchant(player, merchant)) {
            if (sharedWithAnotherPlayer(player, merchant.getUUID())) {
                releaseQuestOwnership(merchant);
            } else {
                discardCaravan(player, merchant.getUUID());
            }
        }
        repairQuestEntityBinding(player);
    }

    /**
     * Unlike the wrong-dimension case, the entity is only released here, never discarded.
     */
    private static void repairMismatchedQuestEntityTarget(final ServerPlayer player,
            final Entity merchant) {
        if (merchant != null && isOwnedQuestMerchant(player, merchant)) {
            releaseQuestOwnership(merchant);
        }
        repairQuestEntityBinding(player);
    }

    /**
     * Clears the hunt state but keeps the quest's target position, unlike
     * repairInvalidQuestTarget.
     */
    private static void repairQuestEntityBinding(final ServerPlayer player) {
        QuestProgress.clearHuntState(player, OgreRoadIntroIds.FIND_MERCHANT);
        QuestService.syncAll(player, "");
    }

    /**
     * On each run: refreshes the bound merchant's tags and tracked position, leashes it to the
     * anchor, and rebuilds its patrol stands when roads are enabled. When tickCount is a multiple
     * of 100 (every tenth run) it also removes other merchants owned by the same owner.
     */
    private static void retainLoadedQuestMerchant(final ServerPlayer player,
            final Entity merchant, final QuestTarget questTarget, final QuestRoadPlan roadPlan) {
        markQuestMerchant(player, merchant);
        var position = positionOf(merchant);
        QuestProgress.updateTargetEntityPosition(player, OgreRoadIntroIds.FIND_MERCHANT,
                merchant.getUUID(), OgreRoadIntroIds.OGRE_MERCHANT, position);

        QuestTarget canonical = questTarget;
        if (canonical != null && merchant instanceof Mob mob) {
            BlockPos anchor = new BlockPos(canonical.x(), canonical.y(), canonical.z());
            mob.restrictTo(anchor, QUEST_ANCHOR_RADIUS);
            if (roadPlan != null && RoadNetworkService.enabled()) {
                configureQuestRoadPatrol(mob, canonical, roadPlan);
            }
        }
        KingsAndMonstersAdapter.removeUnavailableTrades(merchant);
        if (Math.floorMod(player.tickCount, 100) == 0) {
            discardDuplicateOwnedMerchants(player, merchant.getUUID());
        }
    }

    private static void repairInvalidQuestTarget(final ServerPlayer player) {
        QuestProgress.clearTarget(player, OgreRoadIntroIds.FIND_MERCHANT);
        QuestProgress.clearHuntState(player, OgreRoadIntroIds.FIND_MERCHANT);
        QuestService.syncAll(player, "");
    }

    /**
     * Picks one identity via canonicalIdentity from the current target UUID and the candidate
     * UUIDs, then binds that entity. The old anchor is reused when it is an overworld position;
     * otherwise the candidate's own position becomes the anchor. Duplicates are swept only after a
     * successful bind.
     */
    private static void adoptOwnedCandidate(final ServerPlayer player,
            final List<Entity> candidates, final QuestTarget previousAnchor) {
        UUID selectedId = OgreMerchantTargetPolicy.canonicalIdentity(
                QuestProgress.targetEntityUuid(player, OgreRoadIntroIds.FIND_MERCHANT).orElse(null),
                candidates.stream().map(Entity::getUUID).toList());
        Entity selected = candidates.stream()
                .filter(candidate -> candidate.getUUID().equals(selectedId))
                .findFirst().orElse(null);
        if (selected == null) {
            return;
        }
        QuestTarget selectedPosition = positionOf(selected);
        boolean bound = bindQuestMerchant(player, selected,
                previousAnchor != null
                        && Level.OVERWORLD.location().equals(previousAnchor.dimension())
                        ? previousAnchor : selectedPosition,
                questRoadPlan((ServerLevel) selected.level()));
        if (bound) {
            discardDuplicateOwnedMerchants(player, selected.getUUID());
        }
    }

    /**
     * Guards come first, then tags, entity binding, target and patrol, then everything is read
     * back. If the read-back disagrees or a RuntimeException escapes, the ownership tags are
     * released and the hunt state cleared, so a failed bind does not leave the merchant tagged for
     * this player.
     */
    private static boolean bindQuestMerchant(final ServerPlayer player, final Entity merchant,
            final QuestTarget questTarget, final QuestRoadPlan roadPlan) {
        // The last clause reads as: the merchant carries an owner tag and that owner differs from
        // this player's lifecycle owner. An untagged merchant passes this check.
        if (merchant == null || questTarget == null
                || !Level.OVERWORLD.location().equals(questTarget.dimension())
                || !merchant.level().dimension().equals(Level.OVERWORLD)
                || !merchant.isAlive()
                || !KingsAndMonstersAdapter.isMerchant(merchant)
                || merchant.getPersistentData().hasUUID(QUEST_MERCHANT_OWNER)
                && !questMerchantOwner(player).equals(
                        merchant.getPersistentData().getUUID(QUEST_MERCHANT_OWNER))) {
            return false;
        }

        try {
            // The ambient merchant binding is dropped before the quest binding is made.
            OgreRoadIntroState.clearMerchant(player);
            markQuestMerchant(player, merchant);
            var position = positionOf(merchant);
            QuestProgress.bindTargetEntity(player, OgreRoadIntroIds.FIND_MERCHANT,
                    merchant.getUUID(), OgreRoadIntroIds.OGRE_MERCHANT, position);
            QuestProgress.setTarget(player, OgreRoadIntroIds.FIND_MERCHANT, questTarget);
            if (merchant instanceof Mob mob && roadPlan != null && RoadNetworkService.enabled()) {
                configureQuestRoadPatrol(mob, questTarget, roadPlan);
            }
            KingsAndMonstersAdapter.removeUnavailableTrades(merchant);
            // Confirmation re-reads the quest state and checks that the level's lookup by UUID
            // returns this very instance, which rejects a stale or unregistered object.
            boolean confirmed = QuestProgress.targetEntityUuid(player,
                            OgreRoadIntroIds.FIND_MERCHANT)
                    .filter(merchant.getUUID()::equals)
                    .isPresent()
                    && QuestProgress.target(player, OgreRoadIntroIds.FIND_MERCHANT)
                    .filter(questTarget::equals)
                    .isPresent()
                    && isConfirmedQuestMerchant(player, merchant)
                    && merchant.level() instanceof ServerLevel level
                    && level.getEntity(merchant.getUUID()) == merchant;
            if (!confirmed) {
                releaseQuestOwnership(merchant);
                QuestProgress.clearHuntState(player, OgreRoadIntroIds.FIND_MERCHANT);
                return false;
            }
            QuestService.syncAll(player, "");
            return true;
        } catch (final RuntimeException exception) {
            if (isOwnedQuestMerchant(player, merchant)) {
                releaseQuestOwnership(merchant);
            }
            QuestProgress.clearHuntState(player, OgreRoadIntroIds.FIND_MERCHANT);
            MegaBornInChaos.LOGGER.error(
                    "Could not atomically bind authoritative ogre merchant {} for {}",
                    merchant.getUUID(), player.getGameProfile().getName(), exception);
            return false;
        }
    }

    /**
     * A quest merchant is the caravan head of itself, so discardCaravan on its UUID also removes
     * it.
     */
    private static void markQuestMerchant(final ServerPlayer player, final Entity merchant) {
        markCaravanMember(merchant, merchant.getUUID());
        merchant.getPersistentData().putBoolean(QUEST_MERCHANT, true);
        merchant.getPersistentData().putUUID(QUEST_MERCHANT_OWNER,
                questMerchantOwner(player));
        KingsAndMonstersAdapter.stabilizeQuestMerchant(merchant);
    }

    /**
     * Spawns a replacement quest merchant at a ready road stand. Logs only fire when tickCount is
     * a multiple of 200, which is one run in twenty.
     */
    private static void tryCreateQuestMerchant(final ServerPlayer player,
            final QuestTarget questTarget, final QuestRoadPlan roadPlan) {
        if (roadPlan == null) {
            if (Math.floorMod(player.tickCount, SPAWN_ATTEMPT_INTERVAL * 10) == 0) {
                MegaBornInChaos.LOGGER.debug(
                        "Temporary ogre merchant saver is waiting for the canonical shelter road plan");
            }
            return;
        }
        // A stand at the route point nearest the requested anchor is tried first. The fallback is
        // the best ready stand in the 96 to 128 band, preferring 112.
        ReadyRoadPlacement placement = roadPlan.readyPlacement(player.serverLevel(), questTarget);
        if (placement == null) {
            if (Math.floorMod(player.tickCount, SPAWN_ATTEMPT_INTERVAL * 10) == 0) {
                MegaBornInChaos.LOGGER.debug(
                        "Authoritative ogre merchant has no loaded collision-safe road stand near {}",
                        questTarget);
            }
            return;
        }
        BlockPos spawn = placement.stand();

        // Ogres already within 32 blocks are recorded before spawning, so bindSpawnedGroup only
        // tags ogres that arrived with this spawn.
        Set<UUID> existing = ogresNear(player.serverLevel(), spawn, 32.0);
        Entity merchant = KingsAndMonstersAdapter.spawnQuestMerchantRecovery(
                player.serverLevel(), spawn);
        if (merchant == null) {
            if (Math.floorMod(player.tickCount, SPAWN_ATTEMPT_INTERVAL * 10) == 0) {
                MegaBornInChaos.LOGGER.error(
                        "Temporary saver could not create authoritative ogre merchant at {}", spawn);
            }
            return;
        }
        // The group is tagged with the plan's heading and road id, so all its members share one
        // road.
        bindSpawnedGroup(player.serverLevel(), merchant, existing,
                roadPlan.headingX(), roadPlan.headingZ(), roadPlan.route().roadId());
        // The anchor is the merchant's own spawn position. If binding is rejected, the group and
        // the merchant are discarded instead of being left untracked.
        if (!bindQuestMerchant(player, merchant, positionOf(merchant), roadPlan)) {
            discardCaravan(player, merchant.getUUID());
            merchant.discard();
            if (Math.floorMod(player.tickCount, SPAWN_ATTEMPT_INTERVAL * 10) == 0) {
                MegaBornInChaos.LOGGER.error(
                        "Temporary saver created ogre merchant {} at {} but atomic binding was rejected",
                        merchant.getUUID(), spawn);
            }
            return;
        }
        MegaBornInChaos.LOGGER.info(
                "Temporary saver created and confirmed authoritative ogre merchant target for {} at {} (route distance {})",
                player.getGameProfile().getName(), spawn, placement.point().distanceFromOrigin());
    }

    /**
     * Searches a 512 by 128 by 512 box around the planned target. Only untagged merchants, or
     * those owned by this player's lifecycle owner, are accepted. selectExisting then chooses
     * using the plan's road ratings.
     */
    private static Entity nearestExistingMerchant(final ServerLevel level,
            final ServerPlayer player, final QuestRoadPlan roadPlan) {
        QuestTarget plannedTarget = roadPlan.plannedTarget();
        Vec3 origin = new Vec3(plannedTarget.x() + 0.5, plannedTarget.y(),
                plannedTarget.z() + 0.5);
        AABB area = AABB.ofSize(origin, EXISTING_MERCHANT_RADIUS * 2.0, 128.0,
                EXISTING_MERCHANT_RADIUS * 2.0);
        List<OgreMerchantRoadPlacementPolicy.Candidate<Entity>> candidates = level.getEntities(
                (Entity) null, area, entity -> KingsAndMonstersAdapter.isMerchant(entity)
                        && entity.isAlive()
                        && (!entity.getPersistentData().hasUUID(QUEST_MERCHANT_OWNER)
                        || questMerchantOwner(player).equals(
                        entity.getPersistentData().getUUID(QUEST_MERCHANT_OWNER)))).stream()
                .map(entity -> roadPlan.candidate(level, entity))
                .toList();
        OgreMerchantRoadPlacementPolicy.Candidate<Entity> selected =
                OgreMerchantRoadPlacementPolicy.selectExisting(candidates);
        return selected == null ? null : selected.value();
    }

    /**
     * Scans every entity in the level. The result is sorted by UUID string so repeated calls see
     * the same order, and returned as an unmodifiable copy.
     */
    private static List<Entity> ownedQuestMerchants(final ServerLevel level, final UUID ownerId) {
        var result = new java.util.ArrayList<Entity>();
        for (Entity entity : level.getAllEntities()) {
            if (entity.isAlive()
                    && KingsAndMonstersAdapter.isMerchant(entity)
                    && entity.getPersistentData().getBoolean(QUEST_MERCHANT)
                    && entity.getPersistentData().hasUUID(QUEST_MERCHANT_OWNER)
                    && ownerId.equals(entity.getPersistentData().getUUID(QUEST_MERCHANT_OWNER))) {
                result.add(entity);
            }
        }
        result.sort(Comparator.comparing(entity -> entity.getUUID().toString()));
        return List.copyOf(result);
    }

    /**
     * Every owned quest merchant except the preserved one is released if another player relies on
     * it, and otherwise discarded with its caravan. The overworld check only gates the sweep; the
     * owner search itself covers all levels.
     */
    private static void discardDuplicateOwnedMerchants(final ServerPlayer player,
            final UUID preserved) {
        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) {
            return;
        }
        for (Entity candidate : ownedQuestMerchants(player)) {
            if (!preserved.equals(candidate.getUUID())) {
                if (sharedWithAnotherPlayer(player, candidate.getUUID())) {
                    releaseQuestOwnership(candidate);
                } else {
                    discardCaravan(player, candidate.getUUID());
                }
            }
        }
    }

    /**
     * Runs whenever the find-merchant quest is not active. Any lingering target, entity or
     * last-position data is cleared first. The cleanup policy is then applied to every merchant
     * still tagged for this owner, flagging the one that became the ambient merchant after the
     * quest was completed.
     */
    private static void cleanInactiveQuestTarget(final ServerPlayer player) {
        boolean lingering = QuestProgress.target(player, OgreRoadIntroIds.FIND_MERCHANT).isPresent()
                || QuestProgress.targetEntityUuid(player, OgreRoadIntroIds.FIND_MERCHANT)
                        .isPresent()
                || QuestProgress.targetEntityLastPosition(player,
                        OgreRoadIntroIds.FIND_MERCHANT).isPresent();
        if (lingering) {
            QuestProgress.clearTarget(player, OgreRoadIntroIds.FIND_MERCHANT);
            QuestProgress.clearHuntState(player, OgreRoadIntroIds.FIND_MERCHANT);
            QuestService.syncAll(player, "");
        }

        var ambientMerchant = OgreRoadIntroState.merchant(player);
        boolean completed = QuestProgress.everCompleted(player, OgreRoadIntroIds.FIND_MERCHANT);
        for (Entity candidate : ownedQuestMerchants(player)) {
            OgreMerchantTargetPolicy.CleanupAction action =
                    OgreMerchantTargetPolicy.cleanupAction(
                            completed && candidate.getUUID().equals(ambientMerchant),
                            sharedWithAnotherPlayer(player, candidate.getUUID()));
            switch (action) {
                case RELEASE_OWNERSHIP -> releaseQuestOwnership(candidate);
                case DISCARD_OWNED_ENTITY -> discardCaravan(player, candidate.getUUID());
                default -> { }
            }
        }
    }

    /**
     * Drops the quest tags, patrol stands and leash but keeps the caravan tags, so the entity
     * remains a managed caravan member.
     */
    private static void releaseQuestOwnership(final Entity merchant) {
        merchant.getPersistentData().remove(QUEST_MERCHANT);
        merchant.getPersistentData().remove(QUEST_MERCHANT_OWNER);
        clearQuestRoadPatrol(merchant);
        if (merchant instanceof Mob mob) {
            mob.clearRestriction();
        }
    }

    /**
     * Same owner scan as the per-level version, repeated over every level. The combined list is
     * sorted again by UUID string.
     */
    private static List<Entity> ownedQuestMerchants(final ServerPlayer player) {
        var result = new java.util.ArrayList<Entity>();
        for (ServerLevel level : player.getServer().getAllLevels()) {
            result.addAll(ownedQuestMerchants(level, questMerchantOwner(player)));
        }
        result.sort(Comparator.comparing(entity -> entity.getUUID().toString()));
        return List.copyOf(result);
    }

    /**
     * Block coordinates become chunk coordinates by a shift of 4. For example, x = -1 falls in
     * chunk -1 and x = 31 in chunk 1.
     */
    private static boolean chunkLoaded(final ServerLevel level, final QuestTarget target) {
        return level.hasChunk(
                SectionPos.blockToSectionCoord(target.x()),
                SectionPos.blockToSectionCoord(target.z()));
    }

    /**
     * A fixed copy of the entity's dimension and block position. It does not follow later
     * movement.
     */
    private static QuestTarget positionOf(final Entity entity) {
        return new QuestTarget(entity.level().dimension().location(), entity.blockPosition().getX(),
                entity.blockPosition().getY(), entity.blockPosition().getZ());
    }

    /**
     * Stores three patrol stands around the route point mapped from the target. The anchor stays
     * at its own distance. The first stand lies up to 8 blocks back but not below 96, and the
     * second up to 8 blocks on but not past 128. For an anchor at 112, the first is searched in
     * 104 to 112 preferring 104, and the second in 112 to 120 preferring 120.
     */
    private static void configureQuestRoadPatrol(final Mob merchant, final QuestTarget target,
            final QuestRoadPlan roadPlan) {
        RoadRoutePoint anchor = roadPlan.routePoint(target);
        if (anchor == null) {
            clearQuestRoadPatrol(merchant);
            return;
        }

        ServerLevel level = (ServerLevel) merchant.level();
        // The merchant is passed as the ignored collider, so its own body does not block the
        // stands around it. No anchor stand clears the patrol entirely.
        ReadyRoadPlacement anchorPlacement = roadPlan.readyPlacementAt(
                level, anchor.distanceFromOrigin(), anchor.distanceFromOrigin(),
                anchor.distanceFromOrigin(), merchant);
        ReadyRoadPlacement firstPlacement = roadPlan.readyPlacementAt(
                level, Math.max(SPAWN_MIN_DISTANCE, anchor.distanceFromOrigin() - 8.0),
                Math.max(SPAWN_MIN_DISTANCE, anchor.distanceFromOrigin() - 8.0),
                anchor.distanceFromOrigin(), merchant);
        ReadyRoadPlacement secondPlacement = roadPlan.readyPlacementAt(
                level, Math.min(SPAWN_MAX_DISTANCE, anchor.distanceFromOrigin() + 8.0),
                anchor.distanceFromOrigin(),
                Math.min(SPAWN_MAX_DISTANCE, anchor.distanceFromOrigin() + 8.0), merchant);
        if (anchorPlacement == null) {
            clearQuestRoadPatrol(merchant);
            return;
        }
        // A missing side stand falls back to the anchor, so all three positions are always stored
        // once an anchor stand exists.
        BlockPos anchorPos = anchorPlacement.stand();
        BlockPos first = firstPlacement == null ? anchorPos : firstPlacement.stand();
        BlockPos second = secondPlacement == null ? anchorPos : secondPlacement.stand();

        merchant.getPersistentData().putString(QUEST_ROAD_ID, anchor.roadId());
        merchant.getPersistentData().putString(ROAD_ID, anchor.roadId());
        storeRoadPosition(merchant, anchorPos, QUEST_ROAD_ANCHOR_X,
                QUEST_ROAD_ANCHOR_Y, QUEST_ROAD_ANCHOR_Z);
        storeRoadPosition(merchant, first, QUEST_ROAD_FIRST_X,
                QUEST_ROAD_FIRST_Y, QUEST_ROAD_FIRST_Z);
        storeRoadPosition(merchant, second, QUEST_ROAD_SECOND_X,
                QUEST_ROAD_SECOND_Y, QUEST_ROAD_SECOND_Z);
    }

    private static void storeRoadPosition(final Entity entity, final BlockPos position,
            final String xKey, final String yKey, final String zKey) {
        entity.getPersistentData().putInt(xKey, position.getX());
        entity.getPersistentData().putInt(yKey, position.getY());
        entity.getPersistentData().putInt(zKey, position.getZ());
    }

    /**
     * Returns null unless all three keys exist, because getInt would otherwise read a missing key
     * as 0.
     */
    private static BlockPos storedRoadPosition(final Entity entity,
            final String xKey, final String yKey, final String zKey) {
        if (!entity.getPersistentData().contains(xKey)
                || !entity.getPersistentData().contains(yKey)
                || !entity.getPersistentData().contains(zKey)) {
            return null;
        }
        return new BlockPos(entity.getPersistentData().getInt(xKey),
                entity.getPersistentData().getInt(yKey),
                entity.getPersistentData().getInt(zKey));
    }

    /**
     * Removes every patrol key, including QUEST_ROAD_ID, but leaves ROAD_ID so ambient travel can
     * keep using the road.
     */
    private static void clearQuestRoadPatrol(final Entity entity) {
        for (String key : List.of(QUEST_ROAD_ANCHOR_X, QUEST_ROAD_ANCHOR_Y, QUEST_ROAD_ANCHOR_Z,
                QUEST_ROAD_FIRST_X, QUEST_ROAD_FIRST_Y, QUEST_ROAD_FIRST_Z,
                QUEST_ROAD_SECOND_X, QUEST_ROAD_SECOND_Y, QUEST_ROAD_SECOND_Z,
                QUEST_ROAD_PATROL_SECOND, QUEST_ROAD_ID)) {
            entity.getPersistentData().remove(key);
        }
    }

    /**
     * Ambient caravan cycle for a player outside the find-merchant quest. The bound merchant is
     * validated, then kept or released. Otherwise a nearby managed merchant may be bound, or a new
     * caravan spawned.
     */
    private static void tickAmbientCaravan(final ServerPlayer player) {
        long gameTime = player.serverLevel().getGameTime();
        UUID boundId = OgreRoadIntroState.merchant(player);
        Entity merchant = boundId == null ? null : findEntity(player, boundId);
        // A bound merchant that cannot be found, is dead, or lost its managed tags is dropped and
        // the cooldown starts. Its remaining group members are discarded too, unless another
        // player relies on them.
        if (boundId != null && (merchant == null || !merchant.isAlive()
                || !isManagedMerchant(merchant))) {
            discardCaravan(player, boundId);
            OgreRoadIntroState.clearMerchant(player);
            OgreRoadIntroState.scheduleNextCaravan(player, gameTime + RESPAWN_COOLDOWN_TICKS);
            boundId = null;
            merchant = null;
        }

        if (merchant != null) {
            KingsAndMonstersAdapter.removeUnavailableTrades(merchant);
            // An outpost merchant stays frozen while the outpost stage still needs it. Once it is
            // not needed, its outpost tags and leash are dropped and it goes through the normal
            // despawn check.
            if (isOutpostQuestMerchant(player, merchant)) {
                if (outpostMerchantRequired(player)) {
                    if (merchant instanceof Mob mob) {
                        mob.getNavigation().stop();
                    }
                    return;
                }
                releaseOutpostMerchant(merchant);
            }
            if (!outpostMerchantRequired(player) && eligibleToDisappear(merchant)) {
                discardCaravan(player, merchant.getUUID());
                OgreRoadIntroState.clearMerchant(player);
                OgreRoadIntroState.scheduleNextCaravan(player, gameTime + RESPAWN_COOLDOWN_TICKS);
            }
            return;
        }

        // New caravans only spawn once the find-merchant quest is active or was ever completed.
        if (!caravansUnlocked(player)) {
            return;
        }
        if (gameTime < OgreRoadIntroState.nextCaravan(player)
                || Math.floorMod(player.tickCount, SPAWN_ATTEMPT_INTERVAL) != 0) {
            return;
        }

        // A managed merchant within 256 blocks, such as another player's, is shared instead of
        // spawning a second caravan.
        Entity shared = nearestManagedMerchant(player.serverLevel(), player.position(),
                EXISTING_MERCHANT_RADIUS);
        if (shared != null) {
            OgreRoadIntroState.bindMerchant(player, shared);
            return;
        }
        // Outside onboarding, each attempt proceeds only with a 15 percent chance, and a failed
        // roll or failed spawn waits 400 ticks (20 × 20). During onboarding, a failed spawn is
        // retried on the next qualifying run without delay.
        boolean onboarding = QuestProgress.status(player, OgreRoadIntroIds.FIND_MERCHANT)
                == QuestStatus.ACTIVE || outpostMerchantRequired(player);
        if (!onboarding && player.getRandom().nextFloat() > 0.15F) {
            OgreRoadIntroState.scheduleNextCaravan(player, gameTime + SPAWN_ATTEMPT_INTERVAL * 20L);
            return;
        }
        Entity spawned = trySpawnCaravan(player);
        if (spawned == null && !onboarding) {
            OgreRoadIntroState.scheduleNextCaravan(player,
                    gameTime + SPAWN_ATTEMPT_INTERVAL * 20L);
        }
    }

    private static boolean caravansUnlocked(final ServerPlayer player) {
        return QuestProgress.status(player, OgreRoadIntroIds.FIND_MERCHANT)
                == QuestStatus.ACTIVE
                || QuestProgress.everCompleted(player, OgreRoadIntroIds.FIND_MERCHANT);
    }

    /**
     * The outpost merchant is needed while returning to the merchant, or while the royal toll can
     * be started.
     */
    private static boolean outpostMerchantRequired(final ServerPlayer player) {
        return QuestProgress.status(player, OgreRoadIntroIds.RETURN_TO_MERCHANT)
                == QuestStatus.ACTIVE
                || QuestService.lifecycleState(player, OgreRoadIntroIds.ROYAL_TOLL)
                        == QuestLifecycleState.AVAILABLE;
    }

    /**
     * Spawns an ambient caravan on the road ahead of where the player looks. The horizontal look
     * vector is normalised; looking straight up or down leaves no heading, and nothing spawns.
     */
    private static Entity trySpawnCaravan(final ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        double headingLength = Math.hypot(look.x, look.z);
        if (headingLength < 1.0E-5) {
            return null;
        }
        double headingX = look.x / headingLength;
        double headingZ = look.z / headingLength;

        if (!RoadNetworkService.enabled()) {
            return trySpawnNoRoadCaravan(player, headingX, headingZ);
        }

        RoadNetworkSnapshot snapshot = snapshotAround(player.serverLevel(), player.blockPosition(),
                SPAWN_SNAPSHOT_RADIUS_CHUNKS);
        // Looks up to 128 blocks along a road reachable within 10 blocks in the look direction.
        // The route must offer at least 96 blocks to reach the spawn band.
        RoadRoute route = snapshot.routeAhead(player.getX(), player.getZ(), ROAD_JOIN_DISTANCE,
                headingX, headingZ, SPAWN_MAX_DISTANCE, 4.0).orElse(null);
        if (route == null || route.availableDistance() < SPAWN_MIN_DISTANCE) {
            return null;
        }

        // Five distances are tried. The first is a random value from 96 to 128, and each later one
        // steps 8 blocks further, wrapping within the 33 values of the band. For a first distance
        // of 120 the sequence is 120, 128, 103, 111, 119.
        double firstDistance = SPAWN_MIN_DISTANCE + player.getRandom().nextInt(
                (int) (SPAWN_MAX_DISTANCE - SPAWN_MIN_DISTANCE + 1));
        for (int attempt = 0; attempt < 5; ++attempt) {
            double requested = SPAWN_MIN_DISTANCE + Math.floorMod(
                    (int) Math.round(firstDistance - SPAWN_MIN_DISTANCE) + attempt * 8,
                    (int) (SPAWN_MAX_DISTANCE - SPAWN_MIN_DISTANCE + 1));
            // Takes the first waypoint at or beyond the requested distance. If the route ends
            // before that distance, the attempt is skipped.
            RoadRoutePoint routePoint = route.waypoints().stream()
                    .filter(point -> point.distanceFromOrigin() >= requested)
                    .findFirst().orElse(null);
            if (routePoint == null) {
                continue;
            }

            BlockPos spawn = standPosition(player.serverLevel(), routePoint);
            // The stand must be ready and blocked from the player's eyes by a block, so the
            // caravan does not appear in plain view.
            if (spawn == null || !outsideLineOfSight(player, spawn)) {
                continue;
            }
            Set<UUID> existing = ogresNear(player.serverLevel(),
                    spawn, 32.0);
            Entity merchant = KingsAndMonstersAdapter.spawnMerchantEncounter(player.serverLevel(),
                    spawn);
            if (merchant == null) {
                continue;
            }

            bindSpawnedGroup(player.serverLevel(), merchant, existing, headingX, headingZ,
                    route.roadId());
            OgreRoadIntroState.bindMerchant(player, merchant);
            KingsAndMonstersAdapter.removeUnavailableTrades(merchant);
            MegaBornInChaos.LOGGER.info(
                    "Spawned road ogre caravan for {} at {} along {} blocks of {}",
                    player.getGameProfile().getName(), spawn,
                    Math.round(routePoint.distanceFromOrigin()), route.roadId());
            return merchant;
        }
        return null;
    }

    /**
     * Fallback when roads are disabled. Eight directions are tried, rotated from the heading:
     * ahead, then ±45°, ±90°, ±135°, then behind. The distance is 40, 48 or 56 blocks by attempt %
     * 3; for example attempt 4 (−90°) uses 48 blocks. The caravan is leashed at its spawn and does
     * not walk.
     */
    private static Entity trySpawnNoRoadCaravan(final ServerPlayer player, final double headingX,
            final double headingZ) {
        ServerLevel level = player.serverLevel();
        for (int attempt = 0; attempt < 8; ++attempt) {
            double angle = switch (attempt) {
                case 0 -> 0.0;
                case 1 -> Math.PI / 4.0;
                case 2 -> -Math.PI / 4.0;
                case 3 -> Math.PI / 2.0;
                case 4 -> -Math.PI / 2.0;
                case 5 -> 3.0 * Math.PI / 4.0;
                case 6 -> -3.0 * Math.PI / 4.0;
                default -> Math.PI;
            };
            // Rotates the unit heading by angle in the horizontal plane; the result stays unit
            // length.
            double offsetX = headingX * Math.cos(angle) - headingZ * Math.sin(angle);
            double offsetZ = headingX * Math.sin(angle) + headingZ * Math.cos(angle);
            double distance = 40.0 + (attempt % 3) * 8.0;
            BlockPos column = BlockPos.containing(player.getX() + offsetX * distance,
                    player.getY(), player.getZ() + offsetZ * distance);
            if (!level.hasChunkAt(column)) {
                continue;
            }
            // The stand is the heightmap position of the highest motion-blocking, non-leaf block
            // in that column.
            BlockPos spawn = level.getHeightmapPos(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            if (!roadStandReady(level, spawn, null) || !outsideLineOfSight(player, spawn)) {
                continue;
            }
            Set<UUID> existing = ogresNear(level, spawn, 32.0);
            Entity merchant = KingsAndMonstersAdapter.spawnMerchantEncounter(level, spawn);
            if (merchant == null) {
                continue;
            }
            bindSpawnedGroup(level, merchant, existing, offsetX, offsetZ,
                    "megabic:no-road-caravan");
            if (merchant instanceof Mob mob) {
                mob.restrictTo(spawn, QUEST_ANCHOR_RADIUS);
                mob.getNavigation().stop();
            }
            OgreRoadIntroState.bindMerchant(player, merchant);
            KingsAndMonstersAdapter.removeUnavailableTrades(merchant);
            MegaBornInChaos.LOGGER.info(
                    "Spawned stationary ogre caravan for {} at {} while roads are disabled",
                    player.getGameProfile().getName(), spawn);
            return merchant;
        }
        return null;
    }

    /**
     * The merchant and every ogre within 32 horizontal and 12 vertical blocks of its bounds that
     * was not in the pre-spawn set are tagged as one caravan under the merchant's UUID. The
     * heading is stored only on the merchant.
     */
    private static void bindSpawnedGroup(final ServerLevel level, final Entity merchant,
            final Set<UUID> existing, final double headingX, final double headingZ,
            final String roadId) {
        UUID merchantId = merchant.getUUID();
        AABB area = merchant.getBoundingBox().inflate(32.0, 12.0, 32.0);
        for (Entity entity : level.getEntities(merchant, area, KingsAndMonstersAdapter::isOgre)) {
            if (!existing.contains(entity.getUUID())) {
                markCaravanMember(entity, merchantId);
                entity.getPersistentData().putString(ROAD_ID, roadId);
            }
        }
        markCaravanMember(merchant, merchantId);
        merchant.getPersistentData().putDouble(HEADING_X, headingX);
        merchant.getPersistentData().putDouble(HEADING_Z, headingZ);
        merchant.getPersistentData().putString(ROAD_ID, roadId);
    }

    /**
     * setPersistenceRequired stops the tagged mob from despawning naturally while its caravan is
     * tracked.
     */
    private static void markCaravanMember(final Entity entity, final UUID merchantId) {
        entity.getPersistentData().putBoolean(MANAGED_CARAVAN, true);
        entity.getPersistentData().putUUID(CARAVAN_MERCHANT, merchantId);
        if (entity instanceof Mob mob) {
            mob.setPersistenceRequired();
        }
    }

    /**
     * Walks an ambient merchant a short way along its road in its stored heading. A zero heading
     * falls back to +X. A road id is adopted from the nearest road on first use.
     */
    private static void tickAmbientRoadTravel(final Mob merchant, final ServerLevel level) {
        double headingX = merchant.getPersistentData().getDouble(HEADING_X);
        double headingZ = merchant.getPersistentData().getDouble(HEADING_Z);
        if (Math.hypot(headingX, headingZ) < 1.0E-5) {
            headingX = 1.0;
            headingZ = 0.0;
        }

        RoadNetworkSnapshot snapshot = snapshotAround(level, merchant.blockPosition(),
                WALK_SNAPSHOT_RADIUS_CHUNKS);
        String roadId = merchant.getPersistentData().getString(ROAD_ID);
        if (roadId.isBlank()) {
            RoadAccessPoint nearest = snapshot.nearest(merchant.getX(), merchant.getZ(), ROAD_JOIN_DISTANCE)
                    .orElse(null);
            if (nearest == null) {
                merchant.getNavigation().stop();
                return;
            }
            roadId = nearest.roadId();
            merchant.getPersistentData().putString(ROAD_ID, roadId);
        }

        RoadRoute route = snapshot.routeAheadOnRoad(roadId, merchant.getX(), merchant.getZ(),
                ROAD_JOIN_DISTANCE, headingX, headingZ, WALK_LOOKAHEAD, WALK_WAYPOINT_SPACING).orElse(null);
        // With no route ahead, the heading is flipped so the next step tries the other way.
        if (route == null || route.waypoints().isEmpty()) {
            reverseHeading(merchant);
            merchant.getNavigation().stop();
            return;
        }

        var moveResult = OwnedRoadNavigation.follow(
                merchant, level, snapshot, route,
                WALK_SPEED);
        // Off the corridor, the merchant is sent back to the nearest loaded stand on its road
        // within 12 blocks. Without such a stand, OFF_CORRIDOR remains and counts as neither
        // success nor failure below.
        if (moveResult.status() == OwnedRoadNavigation.MoveStatus.OFF_CORRIDOR) {
            BlockPos recovery = OwnedRoadNavigation.nearestLoadedRoadStand(
                    merchant, level, snapshot, roadId, QUEST_ANCHOR_RADIUS);
            if (recovery != null) {
                moveResult = OwnedRoadNavigation.recover(merchant, level, snapshot, roadId,
                        recovery, WALK_SPEED,
                        QUEST_ANCHOR_RADIUS);
            }
        }
        // Progress resets the failure count. Six failing results in a row flip the heading and
        // reset the count.
        if (moveResult.status() == OwnedRoadNavigation.MoveStatus.MOVING
                || moveResult.status() == OwnedRoadNavigation.MoveStatus.RECOVERING) {
            merchant.getPersistentData().putInt(PATH_FAILURES, 0);
        } else if (moveResult.status() == OwnedRoadNavigation.MoveStatus.BLOCKED
                || moveResult.status() == OwnedRoadNavigation.MoveStatus.RECOVERY_REJECTED
                || moveResult.status() == OwnedRoadNavigation.MoveStatus.NO_ROUTE) {
            int failures = merchant.getPersistentData().getInt(PATH_FAILURES) + 1;
            merchant.getPersistentData().putInt(PATH_FAILURES, failures);
            merchant.getNavigation().stop();
            if (failures >= 6) {
                reverseHeading(merchant);
                merchant.getPersistentData().putInt(PATH_FAILURES, 0);
            }
        }
    }

    /**
     * Negating both components reverses direction; for example (0.6, -0.8) becomes (-0.6, 0.8).
     */
    private static void reverseHeading(final Entity merchant) {
        merchant.getPersistentData().putDouble(HEADING_X,
                -merchant.getPersistentData().getDouble(HEADING_X));
        merchant.getPersistentData().putDouble(HEADING_Z,
                -merchant.getPersistentData().getDouble(HEADING_Z));
    }

    /**
     * Gives an outpost merchant a road identity once. The heading is aligned with the nearest road
     * tangent and flipped when the old heading points against it. Old heading (1, 0) with tangent
     * (-0.6, 0.8) has dot product -0.6, so the heading becomes (0.6, -0.8). With roads disabled,
     * the merchant is marked configured with no road; with no road nearby, it stays unconfigured
     * and is retried.
     */
    private static void configureRoadIdentityAt(
            final Mob merchant, final BlockPos position) {
        if (merchant.getPersistentData().getBoolean(OUTPOST_ROAD_CONFIGURED)) {
            return;
        }
        if (!(merchant.level() instanceof ServerLevel level)) {
            return;
        }
        if (!RoadNetworkService.enabled()) {
            merchant.getPersistentData().remove(ROAD_ID);
            merchant.getPersistentData().putBoolean(OUTPOST_ROAD_CONFIGURED, true);
            merchant.getNavigation().stop();
            return;
        }

        RoadNetworkSnapshot snapshot = snapshotAround(
                level, position, WALK_SNAPSHOT_RADIUS_CHUNKS);
        RoadAccessPoint access = snapshot.nearest(
                position.getX() + 0.5, position.getZ() + 0.5, ROAD_JOIN_DISTANCE).orElse(null);
        if (access == null) {
            merchant.getPersistentData().remove(ROAD_ID);
            return;
        }
        double oldHeadingX = merchant.getPersistentData().getDouble(HEADING_X);
        double oldHeadingZ = merchant.getPersistentData().getDouble(HEADING_Z);
        double sign = oldHeadingX * access.tangentX()
                + oldHeadingZ * access.tangentZ() < 0.0 ? -1.0 : 1.0;
        merchant.getPersistentData().putString(ROAD_ID, access.roadId());
        merchant.getPersistentData().putDouble(HEADING_X, access.tangentX() * sign);
        merchant.getPersistentData().putDouble(HEADING_Z, access.tangentZ() * sign);
        merchant.getPersistentData().putBoolean(OUTPOST_ROAD_CONFIGURED, true);
    }

    /**
     * A merchant may disappear only after staying out of range and out of every player's line of
     * sight for 200 ticks. The first unobserved check only records the time, so at least two
     * checks are needed. Being seen or in range clears the record.
     */
    private static boolean eligibleToDisappear(final Entity merchant) {
        ServerLevel level = (ServerLevel) merchant.level();
        double nearest = level.players().stream().mapToDouble(player -> player.distanceToSqr(merchant))
                .min().orElse(Double.POSITIVE_INFINITY);
        boolean seen = level.players().stream().anyMatch(player -> player.hasLineOfSight(merchant));
        long gameTime = level.getGameTime();
        // Compared squared: 192 × 192 = 36864.
        if (nearest <= DESPAWN_DISTANCE * DESPAWN_DISTANCE || seen) {
            merchant.getPersistentData().remove(UNSEEN_SINCE);
            return false;
        }
        long since = merchant.getPersistentData().getLong(UNSEEN_SINCE);
        if (since == 0L) {
            merchant.getPersistentData().putLong(UNSEEN_SINCE, gameTime);
            return false;
        }
        return gameTime - since >= UNSEEN_DESPAWN_TICKS;
    }

    /**
     * Remembers the outpost from the active find-outpost quest. Safe passage is granted within 160
     * blocks (25600 squared) and ended beyond that or in another dimension. Within 112 blocks
     * (12544 squared), arrival is reported and the leader and outpost merchant the current stage
     * needs are ensured.
     */
    private static void tickOutpostBinding(final ServerPlayer player) {
        if (QuestProgress.status(player, OgreRoadIntroIds.FIND_OUTPOST) == QuestStatus.ACTIVE) {
            QuestProgress.target(player, OgreRoadIntroIds.FIND_OUTPOST)
                    .ifPresent(target -> OgreRoadIntroState.rememberOutpost(player, target));
        }

        QuestTarget target = OgreRoadIntroState.outpost(player);
        if (target == null || !sameDimension(player.serverLevel(), target)) {
            OgreRoadIntroState.endSafePassage(player);
            return;
        }

        double distanceSquared = horizontalDistanceSquared(player.getX(), player.getZ(),
                target.x(), target.z());
        boolean leaderRequired = QuestProgress.status(player, OgreRoadIntroIds.HEAR_TERMS)
                == QuestStatus.ACTIVE;
        boolean merchantRequired = outpostMerchantRequired(player);
        boolean relevant = QuestProgress.status(player, OgreRoadIntroIds.FIND_OUTPOST)
                == QuestStatus.ACTIVE
                || leaderRequired
                || merchantRequired;
        // When no stage needs the outpost and HEAR_TERMS was never completed, the method returns
        // without changing safe passage.
        if (!relevant && !QuestProgress.everCompleted(player, OgreRoadIntroIds.HEAR_TERMS)) {
            return;
        }

        if (distanceSquared > (double) 160 * 160) {
            OgreRoadIntroState.endSafePassage(player);
            return;
        }

        OgreRoadIntroState.grantSafePassage(player);
        if (distanceSquared <= (double) 112 * 112) {
            OgreQuestContinuityService.onOutpostArrival(player);
            if (leaderRequired) {
                ensureLeader(player, target);
            }
            if (merchantRequired) {
                ensureOutpostMerchant(player, target);
            }
        }
    }

    /**
     * Keeps the bound leader if it is alive. Otherwise it picks the living outpost leader nearest
     * the outpost within a 129-block-wide box spanning the build height. A fallback captain is
     * spawned at the approach only after the leader has been missing for 100 ticks and every chunk
     * within 64 blocks is loaded.
     */
    private static void ensureLeader(final ServerPlayer player, final QuestTarget target) {
        UUID leaderId = OgreRoadIntroState.leader(player);
        Entity bound = leaderId == null ? null : findEntity(player, leaderId);
        if (bound != null && bound.isAlive() && KingsAndMonstersAdapter.isOutpostLeader(bound)) {
            return;
        }
        OgreRoadIntroState.clearLeader(player);

        ServerLevel level = player.serverLevel();
        BlockPos center = new BlockPos(target.x(), target.y(), target.z());
        AABB search = new AABB(center.getX() - 64.0, level.getMinBuildHeight(),
                center.getZ() - 64.0, center.getX() + 65.0, level.getMaxBuildHeight(),
                center.getZ() + 65.0);
        Entity leader = level.getEntities((Entity) null, search, KingsAndMonstersAdapter::isOutpostLeader)
                .stream()
                .filter(Entity::isAlive)
                .min(java.util.Comparator.comparingDouble(entity -> horizontalDistanceSquared(
                        entity.getX(), entity.getZ(), center.getX(), center.getZ())))
                .orElse(null);
        // noteLeaderMissing is called on every miss, and the delay is measured from the time
        // leaderMissingSince returns.
        if (leader == null) {
            long gameTime = level.getGameTime();
            OgreRoadIntroState.noteLeaderMissing(player, gameTime);
            if (gameTime - OgreRoadIntroState.leaderMissingSince(player)
                    < FALLBACK_LEADER_DELAY_TICKS
                    || !allChunksLoaded(level, center, 64)) {
                return;
            }
            BlockPos spawn = outpostApproach(level, center);
            leader = KingsAndMonstersAdapter.spawnFallbackCaptain(level, spawn);
            if (leader == null) {
                return;
            }
            MegaBornInChaos.LOGGER.info("Created a recovery ogre captain at tutorial outpost {}",
                    center);
        }
        OgreRoadIntroState.bindLeader(player, leader);
    }

    /**
     * Settles the outpost merchant in three tiers. First choice is the bound merchant, if it is
     * within 64 blocks of the approach (4096 squared). Next is an owned outpost merchant in the
     * search box, and last a new merchant at the nearest free stand. onMerchantBound gets false
     * when the already bound merchant is reused, and true otherwise.
     */
    private static void ensureOutpostMerchant(
            final ServerPlayer player, final QuestTarget target) {
        ServerLevel level = player.serverLevel();
        BlockPos center = new BlockPos(target.x(), target.y(), target.z());
        BlockPos approach = outpostApproach(level, center);

        UUID boundId = OgreRoadIntroState.merchant(player);
        Entity bound = boundId == null ? null : findEntity(player, boundId);
        boolean boundNearOutpost = bound != null
                && bound.isAlive()
                && bound.level() == level
                && KingsAndMonstersAdapter.isMerchant(bound)
                && horizontalDistanceSquared(bound.getX(), bound.getZ(),
                approach.getX() + 0.5, approach.getZ() + 0.5) <= 64.0 * 64.0;

        Entity ownedCandidate = boundNearOutpost
                ? null
                : nearestOwnedOutpostMerchant(player, approach);
        // The stand search only runs when no existing merchant can be used.
        BlockPos stand = !boundNearOutpost && ownedCandidate == null
                ? outpostMerchantStand(level, approach) : approach;

        if (boundNearOutpost) {
            // This is read before stabilising, because stabilising sets the outpost tags this
            // check looks at.
            boolean newlyOwned = !isOutpostQuestMerchant(player, bound);
            stabilizeOutpostMerchant(player, bound, approach);
            if (newlyOwned) {
                OgreQuestContinuityService.onMerchantBound(player, false);
            }
            return;
        }

        if (ownedCandidate != null) {
            discardStaleBoundMerchant(player, boundId, ownedCandidate.getUUID());
            stabilizeOutpostMerchant(player, ownedCandidate, approach);
            OgreQuestContinuityService.onMerchantBound(player, true);
            return;
        }

        if (stand == null) {
            return;
        }

        // The previously bound merchant is discarded before the new one is created, unless another
        // player relies on it.
        discardStaleBoundMerchant(player, boundId, null);
        Entity created = KingsAndMonstersAdapter.spawnQuestMerchantRecovery(level, stand);
        if (created == null) {
            return;
        }
        stabilizeOutpostMerchant(player, created, approach);
        // Other outpost merchants for this owner in any level are removed after the new one is
        // tagged, except those another player relies on.
        discardDuplicateOutpostMerchants(player, created.getUUID());
        OgreQuestContinuityService.onMerchantBound(player, true);
    }

    /**
     * Makes a merchant this player's outpost merchant. It becomes its own caravan head, gains the
     * outpost tags and loses the quest tags and patrol. It is then leashed at the approach with
     * navigation stopped, and bound as the ambient merchant. The quest target is written and
     * synced only when it changed.
     */
    private static void stabilizeOutpostMerchant(final ServerPlayer player, Entity merchant,
            final BlockPos approach) {
        if (merchant == null || !merchant.isAlive()
                || !KingsAndMonstersAdapter.isMerchant(merchant)) {
            return;
        }
        markCaravanMember(merchant, merchant.getUUID());
        merchant.getPersistentData().putBoolean(OUTPOST_QUEST_MERCHANT, true);
        merchant.getPersistentData().putUUID(OUTPOST_QUEST_MERCHANT_OWNER,
                outpostMerchantOwner(player));
        merchant.getPersistentData().remove(QUEST_MERCHANT);
        merchant.getPersistentData().remove(QUEST_MERCHANT_OWNER);
        clearQuestRoadPatrol(merchant);
        if (merchant instanceof Mob mob) {
            mob.restrictTo(approach, QUEST_ANCHOR_RADIUS);
            mob.getNavigation().stop();
            configureRoadIdentityAt(mob, approach);
        }
        KingsAndMonstersAdapter.stabilizeQuestMerchant(merchant);
        KingsAndMonstersAdapter.removeUnavailableTrades(merchant);
        OgreRoadIntroState.bindMerchant(player, merchant);
        // RETURN_TO_MERCHANT wins over ROYAL_TOLL when both apply. With neither, no quest target
        // is touched. Only the return quest also binds the entity itself.
        ResourceLocation targetQuest = QuestProgress.status(player,
                        OgreRoadIntroIds.RETURN_TO_MERCHANT) == QuestStatus.ACTIVE
                ? OgreRoadIntroIds.RETURN_TO_MERCHANT
                : QuestService.lifecycleState(player, OgreRoadIntroIds.ROYAL_TOLL)
                        == QuestLifecycleState.AVAILABLE
                        ? OgreRoadIntroIds.ROYAL_TOLL : null;
        if (targetQuest != null) {
            QuestTarget target = positionOf(merchant);
            if (OgreRoadIntroIds.RETURN_TO_MERCHANT.equals(targetQuest)) {
                QuestProgress.bindTargetEntity(player, targetQuest, merchant.getUUID(),
                        BuiltInRegistries.ENTITY_TYPE.getKey(merchant.getType()), target);
            }
            if (QuestProgress.target(player, targetQuest).filter(target::equals).isEmpty()) {
                QuestProgress.setTarget(player, targetQuest, target);
                QuestService.syncAll(player, "");
            }
        }
    }

    /**
     * Drops only the outpost tags and the leash; the caravan tags stay.
     */
    private static void releaseOutpostMerchant(final Entity merchant) {
        merchant.getPersistentData().remove(OUTPOST_QUEST_MERCHANT);
        merchant.getPersistentData().remove(OUTPOST_QUEST_MERCHANT_OWNER);
        if (merchant instanceof Mob mob) {
            mob.clearRestriction();
        }
    }

    private static boolean isOutpostQuestMerchant(final ServerPlayer player,
            final Entity merchant) {
        return merchant != null
                && merchant.getPersistentData().getBoolean(OUTPOST_QUEST_MERCHANT)
                && merchant.getPersistentData().hasUUID(OUTPOST_QUEST_MERCHANT_OWNER)
                && outpostMerchantOwner(player).equals(
                        merchant.getPersistentData().getUUID(OUTPOST_QUEST_MERCHANT_OWNER));
    }

    /**
     * Among this owner's outpost merchants in a 129-block-wide box around the approach, picks the
     * smallest UUID string, so the choice is stable across calls.
     */
    private static Entity nearestOwnedOutpostMerchant(
            final ServerPlayer player, final BlockPos approach) {
        ServerLevel level = player.serverLevel();
        AABB search = new AABB(approach.getX() - 64.0, level.getMinBuildHeight(),
                approach.getZ() - 64.0, approach.getX() + 65.0, level.getMaxBuildHeight(),
                approach.getZ() + 65.0);
        return level.getEntities((Entity) null, search,
                        entity -> entity.isAlive()
                                && KingsAndMonstersAdapter.isMerchant(entity)
                                && isOutpostQuestMerchant(player, entity)).stream()
                .min(Comparator.comparing(entity -> entity.getUUID().toString()))
                .orElse(null);
    }

    /**
     * Does nothing when there is no stale id or it equals the preserved one. Otherwise the stale
     * caravan is discarded unless another player relies on it, and the ambient binding is cleared
     * in both cases.
     */
    private static void discardStaleBoundMerchant(final ServerPlayer player, final UUID staleId,
            final UUID preservedId) {
        if (staleId == null || staleId.equals(preservedId)) {
            return;
        }
        if (!sharedWithAnotherPlayer(player, staleId)) {
            discardCaravan(player, staleId);
        }
        OgreRoadIntroState.clearMerchant(player);
    }

    /**
     * Iterates over a copy of each level's entities so discarding does not alter the collection
     * being walked. Only the entity itself is discarded, not its caravan group.
     */
    private static void discardDuplicateOutpostMerchants(
            final ServerPlayer player, final UUID preservedId) {
        for (ServerLevel level : player.getServer().getAllLevels()) {
            for (Entity entity : com.google.common.collect.ImmutableList.copyOf(
                    level.getAllEntities())) {
                if (!preservedId.equals(entity.getUUID())
                        && isOutpostQuestMerchant(player, entity)
                        && !sharedWithAnotherPlayer(player, entity.getUUID())) {
                    entity.discard();
                }
            }
        }
    }

    /**
     * Uses the registered outpost approach when it is in this level's dimension. Otherwise it uses
     * the heightmap surface at the stored centre column.
     */
    private static BlockPos outpostApproach(
            final ServerLevel level, final BlockPos fallbackCenter) {
        var point = WorldInterestPointRegistry.point(
                level.getServer(), OgreRoadIntroIds.OUTPOST_LOCATION).orElse(null);
        if (point != null && point.dimension().equals(level.dimension().location())
                && point.approach() != null) {
            return point.approach();
        }
        return level.getHeightmapPos(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, fallbackCenter);
    }

    /**
     * Searches square rings of radius 0 to 8 around the approach, visiting only the cells on each
     * ring's edge, so nearer stands win. Radius 0 is the approach itself and radius 1 the 8
     * surrounding columns, for up to 289 columns in all. A candidate needs outpost safety, the
     * world border, solid support, and loaded, fluid-free, collision-free merchant bounds.
     */
    private static BlockPos outpostMerchantStand(final ServerLevel level,
            final BlockPos approach) {
        for (int radius = 0; radius <= 8; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (Math.max(Math.abs(x), Math.abs(z)) != radius) {
                        continue;
                    }
                    BlockPos column = approach.offset(x, 0, z);
                    if (!level.hasChunkAt(column)) {
                        continue;
                    }
                    BlockPos candidate = level.getHeightmapPos(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
                    var support = candidate.below();
                    var bounds = KingsAndMonstersAdapter.merchantSpawnBounds(candidate);
                    boolean loadedAndDry = merchantBoundsLoadedAndDry(level, bounds);
                    if (OgreOutpostInterestPoint.isSafe(level, candidate)
                            && level.getWorldBorder().isWithinBounds(candidate)
                            && !level.getBlockState(support)
                                    .getCollisionShape(level, support).isEmpty()
                            && loadedAndDry
                            && level.noCollision(null, bounds)) {
                        return candidate.immutable();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks every chunk the square touches. For example, centre x = 100 with radius 64 spans
     * blocks 36 to 164, which is chunks 2 to 10.
     */
    private static boolean allChunksLoaded(
            final ServerLevel level, final BlockPos center, final int radius) {
        ChunkPos minimum = new ChunkPos(center.offset(-radius, 0, -radius));
        ChunkPos maximum = new ChunkPos(center.offset(radius, 0, radius));
        for (int x = minimum.x; x <= maximum.x; x++) {
            for (int z = minimum.z; z <= maximum.z; z++) {
                if (!level.hasChunk(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the quest road plan from the shelter's approach. With roads enabled, a fresh snapshot
     * and route are resolved on every call; the target is the first waypoint at 112 blocks or more
     * and is rejected if outside the placement envelope. With roads disabled, a synthetic plan is
     * cached per level.
     */
    private static QuestRoadPlan questRoadPlan(final ServerLevel overworld) {
        var shelter = WorldInterestPointRegistry.point(overworld.getServer(),
                WorldInterestPointRegistry.SHELTER).orElse(null);
        if (shelter == null
                || !Level.OVERWORLD.location().equals(shelter.dimension())
                || shelter.approach() == null) {
            return null;
        }
        BlockPos approach = shelter.approach();
        if (!RoadNetworkService.enabled()) {
            // computeIfAbsent stores nothing when noRoadQuestPlan returns null, so a failed
            // synthetic plan is retried on the next call.
            return NO_ROAD_QUEST_PLANS.computeIfAbsent(overworld,
                    ignored -> noRoadQuestPlan(overworld, approach));
        }
        RoadNetworkSnapshot snapshot = snapshotAround(overworld, approach,
                SPAWN_SNAPSHOT_RADIUS_CHUNKS);
        var selected = OgreMerchantRoadRouteResolver.resolve(snapshot,
                approach.getX() + 0.5, approach.getZ() + 0.5,
                ROAD_JOIN_DISTANCE, SPAWN_MAX_DISTANCE, 1.0);
        if (selected == null) {
            return null;
        }
        RoadRoute route = selected.route();
        RoadRoutePoint target = route.waypoints().stream()
                .filter(point -> point.distanceFromOrigin() >= SPAWN_TARGET_DISTANCE)
                .findFirst().orElse(null);
        if (target == null
                || !OgreMerchantRoadPlacementPolicy.insideEnvelope(
                        target.distanceFromOrigin())) {
            return null;
        }
        return new QuestRoadPlan(snapshot, route, target,
                selected.headingX(), selected.headingZ());
    }

    /**
     * Builds a straight synthetic road from the shelter approach in one of eight directions 45°
     * apart. Each direction is scored by dry structure sites sampled every 4 blocks from 96 to
     * 128, which is 9 samples. The strict comparison keeps the earliest direction in rotation
     * order on a tie.
     */
    private static QuestRoadPlan noRoadQuestPlan(final ServerLevel overworld,
            final BlockPos approach) {
        // XOR folds the seed's upper 32 bits into the lower ones, and floorMod keeps a starting
        // direction from 0 to 7.
        int firstDirection = Math.floorMod((int) (overworld.getSeed() ^ (overworld.getSeed() >>> 32)), 8);
        var terrain = OwnedRoadTerrain.forLevel(overworld);
        double angle = firstDirection * Math.PI / 4.0;
        int bestDrySamples = -1;
        for (int offset = 0; offset < 8; offset++) {
            double candidateAngle = Math.floorMod(firstDirection + offset, 8) * Math.PI / 4.0;
            int drySamples = 0;
            for (double distance = SPAWN_MIN_DISTANCE; distance <= SPAWN_MAX_DISTANCE;
                    distance += 4.0) {
                double x = approach.getX() + 0.5 + Math.cos(candidateAngle) * distance;
                double z = approach.getZ() + 0.5 + Math.sin(candidateAngle) * distance;
                if (terrain.isDryStructureSite(x, z)) {
                    drySamples++;
                }
            }
            if (drySamples > bestDrySamples) {
                bestDrySamples = drySamples;
                angle = candidateAngle;
            }
        }
        double headingX = Math.cos(angle);
        double headingZ = Math.sin(angle);
        // The line runs 128 + 16 = 144 blocks, past the end of the spawn band.
        double length = SPAWN_MAX_DISTANCE + 16.0;
        String routeId = "megabic:no-road-quest-merchant";
        RoadPoint start = new RoadPoint(approach.getX() + 0.5,
                terrain.sample(approach.getX() + 0.5, approach.getZ() + 0.5).height(),
                approach.getZ() + 0.5);
        double endX = start.x() + headingX * length;
        double endZ = start.z() + headingZ * length;
        RoadPoint end = new RoadPoint(endX, terrain.sample(endX, endZ).height(), endZ);
        // The snapshot holds only this one segment, so every later lookup against the plan sees
        // just this line.
        RoadNetworkSnapshot snapshot = new RoadNetworkSnapshot(
                RoadNetworkService.provider().backend(),
                List.of(new RoadSegment(routeId, "quest-anchor", 0, start, end, 1.5)));
        var selected = OgreMerchantRoadRouteResolver.resolve(
                snapshot, start.x(), start.z(), ROAD_JOIN_DISTANCE, SPAWN_MAX_DISTANCE, 4.0);
        if (selected == null) {
            return null;
        }
        RoadRoutePoint target = selected.route().waypoints().stream()
                .filter(point -> point.distanceFromOrigin() >= SPAWN_TARGET_DISTANCE)
                .findFirst().orElse(null);
        return target == null ? null : new QuestRoadPlan(
                snapshot, selected.route(), target, selected.headingX(), selected.headingZ());
    }

    /**
     * The snapshot covers chunks from (cx − r, cz − r) to (cx + r, cz + r) around the centre's
     * chunk.
     */
    private static RoadNetworkSnapshot snapshotAround(final ServerLevel level, final BlockPos center,
            final int radiusChunks) {
        ChunkPos chunk = new ChunkPos(center);
        return RoadNetworkService.snapshot(level, List.of(
                new ChunkPos(chunk.x - radiusChunks, chunk.z - radiusChunks),
                new ChunkPos(chunk.x + radiusChunks, chunk.z + radiusChunks)));
    }

    private static BlockPos standPosition(final ServerLevel level, final RoadRoutePoint point) {
        return standPosition(level, point, null);
    }

    private static boolean isOwnedQuestMerchant(final ServerPlayer player, final Entity entity) {
        return entity != null
                && entity.getPersistentData().getBoolean(QUEST_MERCHANT)
                && entity.getPersistentData().hasUUID(QUEST_MERCHANT_OWNER)
                && questMerchantOwner(player).equals(
                        entity.getPersistentData().getUUID(QUEST_MERCHANT_OWNER));
    }

    /**
     * Ownership tags are compared against this lifecycle owner of the find-merchant quest.
     */
    private static UUID questMerchantOwner(final ServerPlayer player) {
        return QuestProgress.lifecycleOwner(player, OgreRoadIntroIds.FIND_MERCHANT);
    }

    /**
     * Outpost ownership tags are compared against the lifecycle owner of the return quest.
     */
    private static UUID outpostMerchantOwner(final ServerPlayer player) {
        return QuestProgress.lifecycleOwner(player, OgreRoadIntroIds.RETURN_TO_MERCHANT);
    }

    private static boolean isConfirmedQuestMerchant(final ServerPlayer player,
            final Entity entity) {
        return entity.isAlive()
                && KingsAndMonstersAdapter.isMerchant(entity)
                && isOwnedQuestMerchant(player, entity);
    }

    /**
     * Collects the five heights from two above to two below the waypoint's block.
     * selectMaterializedRoadStand chooses among them and the heightmap surface, using
     * roadStandReady. Returns null when the waypoint's chunk is not loaded.
     */
    private static BlockPos standPosition(final ServerLevel level, final RoadRoutePoint point,
            final Entity ignoredCollision) {
        BlockPos planned = BlockPos.containing(point.point().x(),
                point.point().y() + 0.5, point.point().z());
        if (!level.hasChunkAt(planned)) {
            return null;
        }
        BlockPos surface = level.getHeightmapPos(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, planned);
        var band = new java.util.ArrayList<BlockPos>(5);
        for (int offset = 2; offset >= -2; offset--) {
            band.add(planned.offset(0, offset, 0));
        }
        return OgreMerchantRoadPlacementPolicy.selectMaterializedRoadStand(
                surface, band, candidate -> roadStandReady(level, candidate, ignoredCollision));
    }

    /**
     * With roads enabled, the support block must also support road travel; with roads disabled,
     * that check is passed as true. Collision is tested only when the bounds are loaded and dry.
     */
    private static boolean roadStandReady(final ServerLevel level, final BlockPos candidate,
            final Entity ignoredCollision) {
        var support = candidate.below();
        var bounds = KingsAndMonstersAdapter.merchantSpawnBounds(candidate);
        boolean loadedAndDry = merchantBoundsLoadedAndDry(level, bounds);
        return OgreMerchantRoadPlacementPolicy.merchantStandReady(
                !RoadNetworkService.enabled()
                        || RoadNetworkService.supportsTravel(level.getBlockState(support)),
                !level.getBlockState(support).getCollisionShape(level, support).isEmpty(),
                loadedAndDry,
                loadedAndDry && level.noCollision(ignoredCollision, bounds));
    }

    /**
     * Lists every block the box overlaps. The tiny subtraction keeps a face lying exactly on a
     * block boundary from adding the next block; for example maxX = 5.0 gives 4. Any unloaded or
     * fluid-filled block fails the check.
     */
    private static boolean merchantBoundsLoadedAndDry(
            final ServerLevel level, final AABB bounds) {
        int minX = Mth.floor(bounds.minX);
        int minY = Mth.floor(bounds.minY);
        int minZ = Mth.floor(bounds.minZ);
        int maxX = Mth.floor(bounds.maxX - 1.0E-7);
        int maxY = Mth.floor(bounds.maxY - 1.0E-7);
        int maxZ = Mth.floor(bounds.maxZ - 1.0E-7);
        for (BlockPos occupied : BlockPos.betweenClosed(
                minX, minY, minZ, maxX, maxY, maxZ)) {
            if (!level.hasChunkAt(occupied)
                    || !level.getFluidState(occupied).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Used to rate existing merchants. It needs solid support below and four blocks from the feet
     * up that are free of both collision and fluid.
     */
    private static boolean clearStand(final ServerLevel level, final BlockPos position) {
        if (!level.hasChunkAt(position)
                || level.getBlockState(position.below()).getCollisionShape(level, position.below())
                        .isEmpty()) {
            return false;
        }
        for (int height = 0; height < 4; ++height) {
            BlockPos occupied = position.above(height);
            if (!level.getBlockState(occupied).getCollisionShape(level, occupied).isEmpty()
                    || !level.getFluidState(occupied).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Casts a block-collider ray from the player's eyes to 1.5 blocks above the bottom centre of
     * the position, ignoring fluids. Returns true only when a block is hit.
     */
    private static boolean outsideLineOfSight(final ServerPlayer player, final BlockPos position) {
        Vec3 destination = Vec3.atBottomCenterOf(position).add(0.0, 1.5, 0.0);
        var hit = player.serverLevel().clip(new ClipContext(player.getEyePosition(), destination,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.BLOCK;
    }

    /**
     * A route point paired with the stand block found for it. Inside readyPlacementAt candidates
     * the stand may be null.
     */
    private record ReadyRoadPlacement(RoadRoutePoint point, BlockPos stand) {
    }

    /**
     * Plan for one road: its snapshot, the route from the shelter, the target waypoint and the
     * route heading. All position lookups go through this stored snapshot rather than a fresh one.
     */
    private record QuestRoadPlan(RoadNetworkSnapshot snapshot, RoadRoute route,
            RoadRoutePoint target, double headingX, double headingZ) {
        /**
         * Adds half a block before flooring y, so a waypoint in the upper half of a block maps to
         * the block above; y = 64.6 gives 65.
         */
        QuestTarget plannedTarget() {
            BlockPos planned = BlockPos.containing(target.point().x(),
                    target.point().y() + 0.5, target.point().z());
            return new QuestTarget(Level.OVERWORLD.location(), planned.getX(),
                    planned.getY(), planned.getZ());
        }

        /**
         * An anchor that maps to a route point inside the envelope is tried first. Otherwise the
         * best ready stand in the full 96 to 128 band, nearest 112, is chosen.
         */
        ReadyRoadPlacement readyPlacement(final ServerLevel level,
                final QuestTarget preferredAnchor) {
            RoadRoutePoint preferred = routePoint(preferredAnchor);
            if (preferred != null) {
                BlockPos stand = standPosition(level, preferred);
                if (stand != null) {
                    return new ReadyRoadPlacement(preferred, stand);
                }
            }
            return readyPlacementAt(level, SPAWN_TARGET_DISTANCE, SPAWN_MIN_DISTANCE,
                    SPAWN_MAX_DISTANCE, null);
        }

        /**
         * Rates every waypoint in the distance range, ready or not, keyed by segment ordinal and
         * distance. selectReadyPlacement then picks relative to the preferred distance.
         */
        ReadyRoadPlacement readyPlacementAt(
                final ServerLevel level, final double preferredDistance,
                final double minimumDistance, final double maximumDistance,
                final Entity ignoredCollision) {
            List<OgreMerchantRoadPlacementPolicy.RoadStand<ReadyRoadPlacement>> candidates =
                    route.waypoints().stream()
                            .filter(point -> point.distanceFromOrigin() >= minimumDistance
                                    && point.distanceFromOrigin() <= maximumDistance)
                            .map(point -> {
                                BlockPos stand = standPosition(level, point, ignoredCollision);
                                ReadyRoadPlacement placement =
                                        new ReadyRoadPlacement(point, stand);
                                return new OgreMerchantRoadPlacementPolicy.RoadStand<>(
                                        placement, point.segmentOrdinal() + ":"
                                        + point.distanceFromOrigin(),
                                        point.distanceFromOrigin(), stand != null);
                            }).toList();
            var selected = OgreMerchantRoadPlacementPolicy.selectReadyPlacement(
                    candidates, preferredDistance);
            return selected == null ? null : selected.value();
        }

        /**
         * Maps an anchor to its nearest waypoint under three conditions. The nearest road within
         * 10 blocks must be the plan's road. The anchor must lie within half the road width plus
         * 0.5 block of it. The waypoint's distance must be inside the envelope.
         */
        RoadRoutePoint routePoint(final QuestTarget anchor) {
            if (anchor == null || !Level.OVERWORLD.location().equals(anchor.dimension())) {
                return null;
            }
            RoadAccessPoint access = snapshot.nearest(anchor.x() + 0.5, anchor.z() + 0.5,
                    ROAD_JOIN_DISTANCE).orElse(null);
            if (access == null || !route.roadId().equals(access.roadId())) {
                return null;
            }
            RoadRoutePoint nearest = nearestRoutePoint(anchor.x() + 0.5, anchor.z() + 0.5);
            return nearest != null
                    && OgreMerchantRoadPlacementPolicy.insideEnvelope(
                            nearest.distanceFromOrigin())
                    && access.distance() <= access.halfWidth() + 0.5 ? nearest : null;
        }

        /**
         * Rates an entity for reuse. Off the plan's road, both distances are Double.MAX_VALUE and
         * the half width is 0.5, so such an entity carries no road closeness.
         */
        OgreMerchantRoadPlacementPolicy.Candidate<Entity> candidate(
                final ServerLevel level, final Entity entity) {
            RoadAccessPoint access = snapshot.nearest(entity.getX(), entity.getZ(), ROAD_JOIN_DISTANCE).orElse(null);
            RoadRoutePoint nearest = nearestRoutePoint(entity.getX(), entity.getZ());
            boolean sameRoad = access != null && route.roadId().equals(access.roadId());
            return new OgreMerchantRoadPlacementPolicy.Candidate<>(entity,
                    entity.getUUID().toString(),
                    sameRoad && nearest != null ? nearest.distanceFromOrigin() : Double.MAX_VALUE,
                    sameRoad ? access.distance() : Double.MAX_VALUE,
                    sameRoad ? access.halfWidth() : 0.5,
                    !RoadNetworkService.enabled()
                            || RoadNetworkService.supportsTravel(
                                    level.getBlockState(entity.blockPosition().below())),
                    clearStand(level, entity.blockPosition()));
        }

        /**
         * Nearest waypoint by horizontal distance. Returns null only when the route has no
         * waypoints.
         */
        private RoadRoutePoint nearestRoutePoint(final double x, final double z) {
            return route.waypoints().stream()
                    .min(Comparator.comparingDouble(point -> horizontalDistanceSquared(
                            x, z, point.point().x(), point.point().z())))
                    .orElse(null);
        }
    }

    /**
     * UUIDs of ogres within radius horizontally and 16 blocks vertically of the block, used as the
     * pre-spawn set.
     */
    private static Set<UUID> ogresNear(final ServerLevel level, final BlockPos center,
            final double radius) {
        Set<UUID> result = new HashSet<>();
        AABB area = new AABB(center).inflate(radius, 16.0, radius);
        for (Entity entity : level.getEntities((Entity) null, area, KingsAndMonstersAdapter::isOgre)) {
            result.add(entity.getUUID());
        }
        return result;
    }

    /**
     * Nearest living managed merchant in a box of 2 × radius by 128 by 2 × radius around the
     * position.
     */
    private static Entity nearestManagedMerchant(final ServerLevel level, final Vec3 position,
            final double radius) {
        AABB area = AABB.ofSize(position, radius * 2.0, 128.0, radius * 2.0);
        return level.getEntities((Entity) null, area, OgreRoadIntroService::isManagedMerchant).stream()
                .filter(Entity::isAlive)
                .min((first, second) -> Double.compare(first.distanceToSqr(position),
                        second.distanceToSqr(position)))
                .orElse(null);
    }

    private static boolean isManagedMerchant(final Entity entity) {
        return KingsAndMonstersAdapter.isMerchant(entity) && isManagedCaravanMember(entity);
    }

    /**
     * The caravan head is the quest target while the merchant is being found, and the ambient
     * merchant otherwise.
     */
    private static boolean belongsToBoundCaravan(final ServerPlayer player, final Entity entity) {
        UUID merchantId = QuestProgress.status(player, OgreRoadIntroIds.FIND_MERCHANT)
                == QuestStatus.ACTIVE
                ? QuestProgress.targetEntityUuid(player,
                        OgreRoadIntroIds.FIND_MERCHANT).orElse(null)
                : OgreRoadIntroState.merchant(player);
        return merchantId != null
                && isManagedCaravanMember(entity)
                && entity.getPersistentData().hasUUID(CARAVAN_MERCHANT)
                && merchantId.equals(entity.getPersistentData().getUUID(CARAVAN_MERCHANT));
    }

    /**
     * Returns the first match across all server levels, or null when no level holds the entity.
     */
    private static Entity findEntity(final ServerPlayer player, final UUID entityId) {
        for (ServerLevel level : player.getServer().getAllLevels()) {
            Entity found = level.getEntity(entityId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Discards the group unless another player relies on it, then always clears this player's
     * binding. startCooldown delays the next ambient spawn by 1200 ticks.
     */
    private static void discardBoundCaravan(final ServerPlayer player, final boolean startCooldown) {
        UUID merchantId = OgreRoadIntroState.merchant(player);
        if (merchantId == null) {
            return;
        }
        if (!sharedWithAnotherPlayer(player, merchantId)) {
            discardCaravan(player, merchantId);
        }
        OgreRoadIntroState.clearMerchant(player);
        if (startCooldown) {
            OgreRoadIntroState.scheduleNextCaravan(player,
                    player.serverLevel().getGameTime() + RESPAWN_COOLDOWN_TICKS);
        }
    }

    /**
     * Does nothing when another player relies on the merchant. Otherwise it removes every managed
     * member tagged with this merchant, the merchant included, from all levels, iterating copies
     * so discarding does not alter the collection being walked.
     */
    private static void discardCaravan(final ServerPlayer player, final UUID merchantId) {
        if (sharedWithAnotherPlayer(player, merchantId)) {
            return;
        }
        for (ServerLevel level : player.getServer().getAllLevels()) {
            for (Entity entity : com.google.common.collect.ImmutableList.copyOf(
                    level.getAllEntities())) {
                if (isManagedCaravanMember(entity)
                        && entity.getPersistentData().hasUUID(CARAVAN_MERCHANT)
                        && merchantId.equals(
                        entity.getPersistentData().getUUID(CARAVAN_MERCHANT))) {
                    entity.discard();
                }
            }
        }
    }

    /**
     * Another online player relies on the merchant if it is their ambient merchant or their
     * find-merchant target.
     */
    private static boolean sharedWithAnotherPlayer(
            final ServerPlayer owner,
            final UUID merchantId) {
        return owner.getServer().getPlayerList().getPlayers().stream()
                .anyMatch(other -> !other.getUUID().equals(owner.getUUID())
                        && (merchantId.equals(OgreRoadIntroState.merchant(other))
                                || QuestProgress.targetEntityUuid(other,
                                        OgreRoadIntroIds.FIND_MERCHANT)
                                        .filter(merchantId::equals)
                                        .isPresent()));
    }

    private static List<ServerPlayer> onlinePlayers(final Entity entity) {
        return entity.level() instanceof ServerLevel level
                ? level.getServer().getPlayerList().getPlayers()
                : List.of();
    }

    private static boolean sameDimension(final ServerLevel level, final QuestTarget target) {
        return level.dimension().location().equals(target.dimension());
    }

    private static double horizontalDistanceSquared(final double x, final double z,
            final double targetX, final double targetZ) {
        double dx = x - targetX;
        double dz = z - targetZ;
        return dx * dx + dz * dz;
    }

    /**
     * Horizontal distance from the entity to the centre of the target block.
     */
    private static double horizontalDistance(final Entity entity, final BlockPos target) {
        return Math.sqrt(horizontalDistanceSquared(entity.getX(), entity.getZ(),
                target.getX() + 0.5, target.getZ() + 0.5));
    }
}
