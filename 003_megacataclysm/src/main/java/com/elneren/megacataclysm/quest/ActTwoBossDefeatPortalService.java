/*
 * Builds an exit portal at the place where a final Act Two boss died. A highest-priority death
 * listener stores a request on the boss's persistent data. Once the defeat is processed and the
 * boss is in the VICTORY phase, the request moves into the level's BossExitRequests and an install
 * is tried. A server-tick listener then retries pending requests every 20 ticks. tryInstall hands
 * a request to the matching boss's install callback. The static install and ensure methods choose
 * a safe anchor, then build or repair the portal and publish it as the quest's exit endpoint.
 * REPAIR_FAILURE_LOGS is a server-wide log throttle that is cleared when the server stops.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.MegaCataclysm;
import com.elneren.megacore.boss.BossEncounterPhase;
import com.elneren.megacore.boss.BossEncounterPhases;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.BossDefeatProcessedEvent;
import com.elneren.megacore.quest.PortalEndpointRole;
import com.elneren.megacore.quest.QuestMarkerText;
import com.elneren.megacore.quest.QuestPortalEndpoint;
import com.elneren.megacore.quest.QuestPortalEndpointService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestTarget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

public final class ActTwoBossDefeatPortalService {
    /**
     * Key of the compound that carries the encoded exit request in the boss's persistent data
     * between death and defeat processing.
     */
    private static final String CAPTURE = "megacataclysm_exit_death";
    /**
     * Maps each portal anchor, qualified by dimension, to the game time of its last repair-failure
     * log. The map is static and shared by all levels.
     */
    private static final Map<GlobalPos, Long> REPAIR_FAILURE_LOGS = new HashMap<>();
    /**
     * Links each final boss's quest id and entity type to its owner lookup and install callback.
     * Lookups use findFirst, so the first matching binding wins.
     */
    private static final List<BossBinding> FINAL_BOSSES = List.of(
            binding(SoulForgeStage.BOSS_QUEST, SoulForgeStage.BOSS_ENTITY,
                    SoulForgeInstanceService::captureDefeatOwner,
                    SoulForgeInstanceService::installDefeatExitPortal),
            binding(VoidCitadelStage.BOSS_QUEST, VoidCitadelStage.BOSS_ENTITY,
                    VoidCitadelInstanceService::captureDefeatOwner,
                    VoidCitadelInstanceService::installDefeatExitPortal),
            binding(AshenArenaStage.BOSS_QUEST, AshenArenaStage.BOSS_ENTITY,
                    AshenArenaInstanceService::captureDefeatOwner,
                    AshenArenaInstanceService::installDefeatExitPortal),
            binding(MechanicalFactoryStage.BOSS_QUEST, MechanicalFactoryStage.BOSS_ENTITY,
                    MechanicalFactoryStage.RUNTIME::captureDefeatOwner,
                    MechanicalFactoryStage.RUNTIME::installDefeatExitPortal),
            binding(SunkenCityStage.BOSS_QUEST, SunkenCityStage.BOSS_ENTITY,
                    SunkenCityStage.RUNTIME::captureDefeatOwner,
                    SunkenCityStage.RUNTIME::installDefeatExitPortal),
            binding(CursedPyramidStage.BOSS_QUEST, CursedPyramidStage.BOSS_ENTITY,
                    CursedPyramidStage.RUNTIME::captureDefeatOwner,
                    CursedPyramidStage.RUNTIME::installDefeatExitPortal),
            binding(FrostedPrisonStage.BOSS_QUEST, FrostedPrisonStage.BOSS_ENTITY,
                    FrostedPrisonStage.RUNTIME::captureDefeatOwner,
                    FrostedPrisonStage.RUNTIME::installDefeatExitPortal),
            binding(AcropolisStage.BOSS_QUEST, AcropolisStage.BOSS_ENTITY,
                    AcropolisStage.RUNTIME::captureDefeatOwner,
                    AcropolisStage.RUNTIME::installDefeatExitPortal)
    );

    private ActTwoBossDefeatPortalService() {
    }

    public static void register() {
        // Highest priority makes the capture run before normal-priority death listeners see the
        // event.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ActTwoBossDefeatPortalService::captureDeath);
        NeoForge.EVENT_BUS.addListener(ActTwoBossDefeatPortalService::finalizeVictory);
        NeoForge.EVENT_BUS.addListener(ActTwoBossDefeatPortalService::retryPending);
        // Clearing on stop keeps throttle timestamps from one server run from suppressing logs in
        // the next.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent ignored) -> REPAIR_FAILURE_LOGS.clear());
    }

    // Records the death site on the boss so the exit can be built once the defeat is fully processed.
    private static void captureDeath(LivingDeathEvent event) {
        LivingEntity boss = event.getEntity();
        BossBinding binding = bindingForBody(boss);
        if (binding == null) {
            return;
        }
        // When no owner resolves, nothing is stored, and finalizeVictory later finds no request
        // for this boss.
        ServerPlayer owner = binding.owner().apply(boss);
        if (owner != null) {
            boss.getPersistentData().put(CAPTURE, BossExitRequests.encode(new BossExitRequests.Request(
                    binding.questId(), PartyContext.partyId(owner), capture(owner, boss))));
        }
    }

    private static void finalizeVictory(BossDefeatProcessedEvent event) {
        LivingEntity boss = event.body();
        // Only a boss in the VICTORY phase proceeds, and it must be in a server-side level.
        if (!(boss.level() instanceof ServerLevel level)
                || BossEncounterPhases.phase(boss) != BossEncounterPhase.VICTORY) {
            return;
        }
        BossBinding binding = bindingForBody(boss);
        if (binding == null) {
            return;
        }
        BossExitRequests.Request request = BossExitRequests.decode(
                boss.getPersistentData().getCompound(CAPTURE));
        // The request must belong to the same quest this body's binding names; any other request
        // is ignored.
        if (request == null || !request.quest().equals(binding.questId())) {
            return;
        }
        BossExitRequests data = BossExitRequests.get(level);
        // The request is saved first so it survives a failed attempt. Then only the pending
        // entries sharing its key are tried immediately instead of waiting for the next retry
        // tick.
        data.put(request);
        for (BossExitRequests.Request saved : data.pending()) {
            if (saved.key().equals(request.key())) {
                tryInstall(level, data, saved);
            }
        }
    }

    // Retries pending exits once per second.
    private static void retryPending(ServerTickEvent.Post event) {
        if (event.getServer().getTickCount() % 20 != 0) {
            return;
        }
        // Every loaded level is scanned, because requests are stored per level.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            BossExitRequests data = BossExitRequests.get(level);
            for (BossExitRequests.Request request : data.pending()) {
                tryInstall(level, data, request);
            }
        }
    }

    private static void tryInstall(ServerLevel level, BossExitRequests data, BossExitRequests.Request request) {
        // canAttempt gates retries by game time, using the timestamp that defer records after a
        // failed install.
        if (!data.canAttempt(request, level.getGameTime())) {
            return;
        }
        // The binding is found by quest, because the saved request carries only the quest id, not
        // the entity type.
        BossBinding binding = FINAL_BOSSES.stream()
                .filter(b -> b.questId().equals(request.quest()))
                .findFirst()
                .orElse(null);
        if (binding == null) {
            return;
        }
        // Any party member in the level whose combat is finished may stand in for the original owner.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (player.serverLevel() == level
                    && PartyContext.partyId(player).equals(request.party())
                    && ActTwoQuestRuntimeState.isCombatFinished(player, request.quest())) {
                // The death snapshot is copied with this player's UUID, because install rejects a
                // caller whose UUID differs from pending.ownerId.
                PendingDefeatExit original = request.death();
                PendingDefeatExit death = new PendingDefeatExit(
                        player.getUUID(), original.position(), original.outward(),
                        original.nativeHome(), original.deathHazard());
                // A successful install completes the request; a failure defers it. Only the first
                // eligible player is tried. If no player qualifies, the request stays pending with
                // no deferral.
                if (binding.install().test(player, death)) {
                    data.complete(request);
                } else {
                    data.defer(request, level.getGameTime());
                }
                return;
            }
        }
    }

    private static @Nullable BossBinding bindingForBody(LivingEntity boss) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType());
        return FINAL_BOSSES.stream().filter(binding -> binding.entityId().equals(id)).findFirst().orElse(null);
    }

    /**
     * The hazard is the boss's bounding box grown by one block on every side, so the exit avoids
     * the body's space.
     */
    static PendingDefeatExit capture(ServerPlayer owner, LivingEntity boss) {
        return new PendingDefeatExit(
                owner.getUUID(),
                boss.blockPosition().immutable(),
                boss.getDirection(),
                nativeHome(boss),
                boss.getBoundingBox().inflate(1.0)
        );
    }

    /**
     * Builds a new exit, or hands an already persisted one to ensure. It returns true only when a
     * portal is in place and has been published.
     */
    static boolean install(
            ServerPlayer owner,
            PendingDefeatExit pending,
            ResourceKey<Level> dimension,
            AABB ownedCell,
            NativeDungeonEntryService.@Nullable NativeReturnPortal existing,
            ResourceLocation bossQuest,
            Block portalBlock,
            NativeDungeonEntryService.EntryTheme theme,
            Consumer<NativeDungeonEntryService.NativeReturnPortal> persist,
            String dungeonName,
            String bossName
    ) {
        ServerLevel level = owner.getServer().getLevel(dimension);
        // Rejects the call if the dimension isn't loaded, the caller isn't the recorded owner, the
        // caller is in another level, the death block center lies outside ownedCell, or the
        // quest's combat isn't finished.
        if (level == null
                || !owner.getUUID().equals(pending.ownerId())
                || owner.serverLevel() != level
                || !ownedCell.contains(pending.position().getCenter())
                || !ActTwoQuestRuntimeState.isCombatFinished(owner, bossQuest)) {
            return false;
        }
        if (existing != null) {
            return ensure(owner, dimension, ownedCell, bossQuest, existing, portalBlock, theme);
        }

        // The reward chest is protected only when its target lies in this same dimension.
        QuestTarget rewardTarget = QuestProgress.rewardChestTarget(owner, bossQuest).orElse(null);
        BlockPos protectedReward = rewardTarget != null
                && rewardTarget.dimension().equals(dimension.location())
                ? new BlockPos(rewardTarget.x(), rewardTarget.y(), rewardTarget.z())
                : null;
        // The boss's native home and the reward chest become positions that no candidate footprint
        // may contain.
        List<BlockPos> protectedPositions = protectedPositions(pending.nativeHome(), protectedReward);

        NativeDungeonEntryService.NativeReturnPortal portal =
                selectSafePortal(level, ownedCell, pending, protectedPositions);
        if (portal == null) {
            MegaCataclysm.LOGGER.error(
                    "Could not find a protected death-site portal footprint for {} near {}",
                    dungeonName, pending.position());
            return false;
        }
        if (!NativeDungeonEntryService.ensureStandaloneReturnPortal(
                level, portal, portalBlock, theme.platformFloor(), theme.portalFrame())) {
            MegaCataclysm.LOGGER.error(
                    "Could not create {} post-boss exit for {} at selected {} death-site anchor {}",
                    dungeonName, owner.getGameProfile().getName(), bossName, portal.anchor());
            return false;
        }

        persist.accept(portal);
        // The message key depends on whether the portal sits on the exact death block or on a
        // nearby ring anchor.
        boolean exact = portal.anchor().equals(pending.position());
        publish(owner, dimension, bossQuest, portal, portalBlock, QuestMarkerText.compose(
                exact ? "message.megacataclysm.exit.at_death"
                        : "message.megacataclysm.exit.near_death",
                bossName));
        MegaCataclysm.LOGGER.info(
                "Created {} post-boss exit for {} near {} death block {} at {} facing {}",
                dungeonName, owner.getGameProfile().getName(), bossName,
                pending.position(), portal.anchor(), portal.outward());
        return true;
    }

    /**
     * Returns true when the portal is intact or was repaired in place, after republishing it with
     * an empty notice. Otherwise it logs with a throttle and returns false.
     */
    static boolean ensure(
            ServerPlayer owner,
            ResourceKey<Level> dimension,
            AABB ownedCell,
            ResourceLocation bossQuest,
            NativeDungeonEntryService.@Nullable NativeReturnPortal portal,
            Block portalBlock,
            NativeDungeonEntryService.EntryTheme theme
    ) {
        ServerLevel level = owner.getServer().getLevel(dimension);
        // The footprint must still lie entirely inside ownedCell, which is the same containment
        // rule used at placement time.
        if (level == null
                || portal == null
                || !footprintInside(ownedCell, portal)
                || !ActTwoQuestRuntimeState.isCombatFinished(owner, bossQuest)) {
            return false;
        }
        boolean ready = NativeDungeonEntryService.standaloneReturnPortalIntact(
                level, portal, portalBlock, theme.portalFrame());
        if (!ready) {
            ready = NativeDungeonEntryService.repairStandaloneReturnPortal(
                    level, portal, portalBlock, theme.portalFrame());
            if (ready) {
                MegaCataclysm.LOGGER.info(
                        "Restored post-boss exit in place: dimension={} anchor={} facing={}",
                        dimension.location(), portal.anchor(), portal.outward());
            }
        }
        GlobalPos key = GlobalPos.of(dimension, portal.anchor());
        if (ready) {
            // A success clears the anchor's throttle, so a later failure is logged at once.
            REPAIR_FAILURE_LOGS.remove(key);
            publish(owner, dimension, bossQuest, portal, portalBlock, "");
            return true;
        }
        // Throttle repeated repair-failure logs per anchor to once every 200 ticks.
        long now = level.getGameTime();
        Long previous = REPAIR_FAILURE_LOGS.get(key);
        // A log is written on the first failure, after 200 ticks (for example at 1000 and then at
        // 1200 or later), or when the game time is lower than the stored value.
        if (previous == null || now < previous || now - previous >= 200L) {
            REPAIR_FAILURE_LOGS.put(key, now);
            // The log lists the structure positions that currently hold block entities.
            MegaCataclysm.LOGGER.error(
                    "Post-boss exit repair blocked; retaining anchor: dimension={} anchor={} facing={} blockEntities={}",
                    dimension.location(), portal.anchor(), portal.outward(),
                    NativeDungeonEntryService.standaloneReturnPortalStructure(portal).stream()
                            .filter(position -> level.getBlockEntity(position) != null).toList());
        }
        return false;
    }

    private static void publish(
            ServerPlayer owner,
            ResourceKey<Level> dimension,
            ResourceLocation bossQuest,
            NativeDungeonEntryService.NativeReturnPortal portal,
            Block portalBlock,
            String notice
    ) {
        QuestTarget target = new QuestTarget(
                dimension.location(), portal.anchor().getX(), portal.anchor().getY(), portal.anchor().getZ());
        // The endpoint is read before and after materializing, to tell whether it changed.
        QuestPortalEndpoint previous = QuestProgress.portalEndpoint(owner, bossQuest).orElse(null);
        if (!QuestPortalEndpointService.materialized(
                owner,
                bossQuest,
                PortalEndpointRole.EXIT,
                BuiltInRegistries.BLOCK.getKey(portalBlock),
                target)) {
            // If the endpoint wasn't materialized, no sync is sent.
            return;
        }
        QuestPortalEndpoint current = QuestProgress.portalEndpoint(owner, bossQuest).orElse(null);
        // An unchanged endpoint with a blank notice skips the sync; ensure relies on this by
        // passing an empty notice.
        if (!current.equals(previous) || !notice.isBlank()) {
            QuestService.syncAll(owner, notice);
        }
    }

    private static NativeDungeonEntryService.@Nullable NativeReturnPortal selectSafePortal(
            ServerLevel level,
            AABB ownedCell,
            PendingDefeatExit pending,
            Collection<BlockPos> protectedPositions
    ) {
        // Checks run from cheapest to costliest: cell containment, then the hazard box and
        // protected positions, which are pure geometry, and finally the world reads.
        return ActTwoBossDefeatPortalGeometry.nearestPortal(
                pending.position(),
                pending.outward(),
                portal -> footprintInside(ownedCell, portal)
                        && !ActTwoBossDefeatPortalGeometry.footprintIntersects(portal, pending.deathHazard())
                        && !ActTwoBossDefeatPortalGeometry.footprintContainsAny(portal, protectedPositions)
                        && placementBodyIsClear(level, portal)
                        && !hasBlockEntityInFootprint(level, portal));
    }

    private static boolean footprintInside(AABB ownedCell, NativeDungeonEntryService.NativeReturnPortal portal) {
        for (BlockPos position : ActTwoBossDefeatPortalGeometry.footprint(portal)) {
            // Block centers are tested, so a block partly inside the cell still fails when its
            // center lies outside it.
            if (!ownedCell.contains(position.getCenter())) {
                return false;
            }
        }
        return true;
    }

    // The footprint above the floor layer must have no collision and no block entities.
    private static boolean placementBodyIsClear(
            ServerLevel level,
            NativeDungeonEntryService.NativeReturnPortal portal
    ) {
        // These loops repeat the footprint's lateral and depth bounds but start at layer 0, so the
        // floor layer may be solid. Both sets of bounds must change together.
        Direction side = portal.outward().getClockWise();
        for (int lateral = -2; lateral <= 3; lateral++) {
            for (int depth = -3; depth <= 3; depth++) {
                BlockPos feet = portal.anchor().relative(side, lateral).relative(portal.outward(), depth);
                for (int y = 0; y <= 4; y++) {
                    BlockPos position = feet.above(y);
                    if (level.getBlockEntity(position) != null
                            || !level.getBlockState(position).getCollisionShape(level, position).isEmpty()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static boolean hasBlockEntityInFootprint(
            ServerLevel level,
            NativeDungeonEntryService.NativeReturnPortal portal
    ) {
        // Unlike placementBodyIsClear, this also covers the floor layer at -1, so a block entity
        // in the floor rejects the placement too.
        return ActTwoBossDefeatPortalGeometry.footprint(portal).stream()
                .anyMatch(position -> level.getBlockEntity(position) != null);
    }

    private static List<BlockPos> protectedPositions(@Nullable BlockPos nativeHome, @Nullable BlockPos protectedReward) {
        // Holds zero, one or two positions, depending on which inputs are non-null.
        ArrayList<BlockPos> positions = new ArrayList<>(2);
        if (nativeHome != null) {
            positions.add(nativeHome);
        }
        if (protectedReward != null) {
            positions.add(protectedReward);
        }
        return positions;
    }

    // Looked up reflectively since the boss entity classes come from another mod.
    private static @Nullable BlockPos nativeHome(LivingEntity boss) {
        try {
            // Calls the public no-argument getHomePos. Only a GlobalPos in the boss's current
            // dimension is used.
            Object value = boss.getClass().getMethod("getHomePos").invoke(boss);
            if (!(value instanceof GlobalPos home) || !home.dimension().equals(boss.level().dimension())) {
                return null;
            }
            return home.pos().immutable();
        } catch (ReflectiveOperationException | SecurityException exception) {
            MegaCataclysm.LOGGER.error(
                    "Native final boss home-position API is unavailable for {}",
                    BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType()), exception);
            return null;
        }
    }

    private static BossBinding binding(
            ResourceLocation questId,
            ResourceLocation entityId,
            Function<LivingEntity, ServerPlayer> owner,
            BiPredicate<ServerPlayer, PendingDefeatExit> install
    ) {
        return new BossBinding(questId, entityId, owner, install);
    }

    /**
     * Snapshot of a death site. ownerId is replaced by whichever party member installs the exit,
     * while position, facing, home and hazard stay from the death.
     */
    record PendingDefeatExit(
            UUID ownerId,
            BlockPos position,
            Direction outward,
            @Nullable BlockPos nativeHome,
            @Nullable AABB deathHazard
    ) {
        public @Nullable BlockPos nativeHome() {
            return nativeHome;
        }
        public @Nullable AABB deathHazard() {
            return deathHazard;
        }
    }

    private record BossBinding(
            ResourceLocation questId,
            ResourceLocation entityId,
            Function<LivingEntity, ServerPlayer> owner,
            BiPredicate<ServerPlayer, PendingDefeatExit> install
    ) {
    }
}
