/*
 * Runs the Cursed Pyramid chapter for one player. Each tick it first converts a player who holds
 * the boss quest but no necklace quest into the staged quest set, then repairs quest tracking,
 * keeps the seal block placed and lit in the instance, advances the route checkpoints and picks
 * one world marker. refreshTargets gathers runtime, dimension and quest-status flags and passes
 * them to CursedPyramidAwakeningMarkerPolicy.select, which decides whether the route, seal or
 * remnant marker is shown or all are cleared. activateSeal handles use of the seal block and
 * grants the activation item. Stored targets change only through setTarget and clearTarget, which
 * sync the client only when the stored value actually changes.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.MegaCataclysm;
import com.elneren.megacataclysm.content.MegaCataclysmContent;
import com.elneren.megacore.network.QuestGuidancePayload;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestCompletionIntent;
import com.elneren.megacore.quest.QuestCompletionResult;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestGuidanceService;
import com.elneren.megacore.quest.QuestMarkerText;
import com.elneren.megacore.quest.QuestMigrationAuthority;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.QuestTargetingService;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

final class CursedPyramidQuestService {
    /**
     * Texture shared by every marker this class publishes: route waypoints, the seal block and the
     * remnant waypoint.
     */
    private static final ResourceLocation SEAL_MARKER_TEXTURE =
            ResourceLocation.parse("cataclysm:textures/item/necklace_of_the_desert.png");
    /**
     * Colour shared by all markers, passed alongside SEAL_MARKER_TEXTURE.
     */
    private static final int SEAL_MARKER_COLOR = 0xFFFFC24B;
    /**
     * Translation-prefixed label for the expected-block marker shown on the seal.
     */
    private static final String SEAL_LABEL =
            "@megacore.translate:target.megacataclysm.tomb_seal";
    /**
     * Translation-prefixed prompt for the seal marker, passed with SEAL_LABEL to
     * showExpectedBlock.
     */
    private static final String SEAL_PROMPT =
            "@megacore.translate:objective.megacataclysm.remove_tomb_seal";
    /**
     * Fixed waypoint id for the single remnant marker that publishAwakeningMarker sends under the
     * awakening quest.
     */
    private static final String REMNANT_MARKER_ID = "ancient_remnant";

    /**
     * All members are static, so the class is never instantiated.
     */
    private CursedPyramidQuestService() {
    }

    /**
     * Publishes a world target for one quest and reports whether it handled it. The order is: a
     * pending route checkpoint, then the seal for the necklace quest, then the live sleeping
     * remnant or the authored boss anchor for the awakening quest. It returns false when the
     * runtime is not ready or when the quest is none of these. Quest status is not checked here.
     */
    static boolean refreshWorldTarget(ServerPlayer player, ResourceLocation questId, String objectiveText) {
        if (!CursedPyramidStage.RUNTIME.isReady(player)) {
            return false;
        }
        // A pending checkpoint for this quest takes precedence, so the seal and remnant markers
        // are not shown until the route for that quest is done.
        CursedPyramidRouteService.RouteCheckpoint route = CursedPyramidRouteService.peek(player, questId);
        if (route != null) {
            showRouteMarker(player, route);
            return true;
        }
        if (CursedPyramidStage.NECKLACE_QUEST.equals(questId)) {
            QuestTarget seal = CursedPyramidStage.RUNTIME.authoredAnchor(player, CursedPyramidStage.SEAL_LOCAL);
            showSealMarker(player, seal);
            return true;
        }
        if (!CursedPyramidStage.AWAKEN_QUEST.equals(questId)) {
            return false;
        }
        // Entities are searched only inside the instance dimension. Elsewhere sleeping stays null
        // and the authored boss anchor is used.
        LivingEntity sleeping = player.level().dimension().equals(CursedPyramidStage.INSTANCE_DIMENSION)
                ? CursedPyramidStage.RUNTIME.livingEntitiesInCell(player, CursedPyramidStage.BOSS_ENTITY).stream()
                .filter(CursedPyramidStage::awaitingNecklace)
                .findFirst().orElse(null)
                : null;
        if (sleeping != null) {
            QuestTarget target = liveRemnantTarget(player, sleeping);
            // Binds quest progress to this specific entity by UUID and entity-type key, using the
            // marker point computed by liveRemnantTarget as its location.
            QuestProgress.bindTargetEntity(player, questId, sleeping.getUUID(),
                    BuiltInRegistries.ENTITY_TYPE.getKey(sleeping.getType()), target);
            BlockPos pos = sleeping.blockPosition();
            QuestGuidanceService.publishEntityIntent(player, questId, List.of(new QuestGuidancePayload.EntityTarget(
                    sleeping.getId(), sleeping.getUUID(), sleeping.getDisplayName().getString(), objectiveText,
                    sleeping.level().dimension().location().toString(), pos.getX(), pos.getY(), pos.getZ(),
                    true, false)));
            return true;
        }
        // Unlike showAwakeningMarker, this publishes the waypoint without storing it as the
        // quest's target.
        publishAwakeningMarker(player, CursedPyramidStage.RUNTIME.bossAnchor(player));
        return true;
    }

    /**
     * The order matters. Migration and tracking repair run first, so seal placement, the route
     * tick and the marker choice all see the converted quest set.
     */
    static void tick(ServerPlayer player) {
        migrateLegacyCompositeQuest(player);
        repairTrackedQuestAfterMigration(player);
        ensureSeal(player);
        // The checkpoint from this single route tick is handed to refreshTargets, so the route is
        // not ticked a second time in the same call.
        CursedPyramidRouteService.RouteCheckpoint routeCheckpoint = CursedPyramidRouteService.tick(player, routeOwnerQuest(player));
        refreshTargets(player, routeCheckpoint);
        // The awakening check needs an active awakening quest, the instance dimension and a ready
        // runtime. Any failed condition ends the tick.
        if (QuestProgress.status(player, CursedPyramidStage.AWAKEN_QUEST) != QuestStatus.ACTIVE
                || !player.level().dimension().equals(CursedPyramidStage.INSTANCE_DIMENSION)
                || !CursedPyramidStage.RUNTIME.isReady(player)) {
            return;
        }
        LivingEntity activated = CursedPyramidStage.RUNTIME.livingEntitiesInCell(player, CursedPyramidStage.BOSS_ENTITY)
                .stream().filter(CursedPyramidStage::isActivated)
                .findFirst().orElse(null);
        // The trigger is only fired when an activated boss exists. The boss is bound, and the step
        // logged, only if the trigger was accepted.
        if (activated != null && QuestService.onExternalTrigger(player, CursedPyramidStage.ANCIENT_REMNANT_AWAKENED_TRIGGER)) {
            CursedPyramidStage.RUNTIME.bindBossIfReady(player);
            MegaCataclysm.LOGGER.info("Completed Ancient Remnant awakening step for {} from native boss {}",
                    player.getGameProfile().getName(), activated.getUUID());
        }
    }

    /**
     * Builds the hint text in priority order. Until the route is complete it composes the
     * route-first message with the route span. After that it returns the seal hint while the
     * necklace quest is active, and the awakening hint otherwise.
     */
    static String activationHint(ServerPlayer player) {
        if (!CursedPyramidRouteService.isComplete(player)) {
            return QuestMarkerText.compose("message.megacataclysm.pyramid.route_first",
                    CursedPyramidStage.routeSpan());
        }
        if (QuestProgress.status(player, CursedPyramidStage.NECKLACE_QUEST) == QuestStatus.ACTIVE) {
            return "@megacore.translate:message.megacataclysm.pyramid.find_seal";
        }
        return "@megacore.translate:message.megacataclysm.pyramid.awaken_hint";
    }

    /**
     * True if any of the five chapter quests is ACTIVE. Because && binds tighter than ||, the
     * field-active check applies only to the boss quest.
     */
    static boolean hasActiveChapterQuest(ServerPlayer player) {
        return List.of(CursedPyramidStage.LOCATION_QUEST, CursedPyramidStage.ENTRY_QUEST,
                        CursedPyramidStage.NECKLACE_QUEST, CursedPyramidStage.AWAKEN_QUEST,
                        CursedPyramidStage.BOSS_QUEST).stream()
                .anyMatch(id -> QuestProgress.status(player, id) == QuestStatus.ACTIVE
                        || id.equals(CursedPyramidStage.BOSS_QUEST)
                        && ActTwoQuestRuntimeState.isFieldActive(player, id));
    }

    /**
     * Collects every flag the marker policy needs, updates the stored necklace target, then
     * applies exactly one marker outcome. The route argument may be null when no checkpoint is
     * pending.
     */
    static void refreshTargets(ServerPlayer player, CursedPyramidRouteService.RouteCheckpoint route) {
        boolean runtimeReady = CursedPyramidStage.RUNTIME.isReady(player);
        boolean insideInstance = player.level().dimension().equals(CursedPyramidStage.INSTANCE_DIMENSION);
        // Evaluation short-circuits, so ensureDefeatExitPortal, which is a call with effects, runs
        // only when the runtime is ready, the player is inside, and boss combat has finished.
        boolean postBossExitActive = runtimeReady && insideInstance
                && ActTwoQuestRuntimeState.isCombatFinished(player, CursedPyramidStage.BOSS_QUEST)
                && CursedPyramidStage.RUNTIME.ensureDefeatExitPortal(player);
        boolean necklaceTargetActive = runtimeReady
                && QuestProgress.status(player, CursedPyramidStage.NECKLACE_QUEST) == QuestStatus.ACTIVE
                && insideInstance;
        // The seal target is resolved only in the necklace branch. In every other case it stays
        // null when the policy result is switched on.
        QuestTarget seal = null;
        if (necklaceTargetActive) {
            seal = CursedPyramidStage.RUNTIME.authoredAnchor(player, CursedPyramidStage.SEAL_LOCAL);
            setTarget(player, CursedPyramidStage.NECKLACE_QUEST, seal);
        } else {
            // Removes the stored necklace target whenever the seal should not be targeted.
            // clearTarget does nothing if no target is stored.
            clearTarget(player, CursedPyramidStage.NECKLACE_QUEST);
        }
        boolean awakeningActive = QuestProgress.status(player, CursedPyramidStage.AWAKEN_QUEST) == QuestStatus.ACTIVE;
        // The entity scan is skipped, leaving an empty list, while a route checkpoint is pending,
        // the runtime is not ready, the player is outside the instance, or the awakening quest is
        // not active.
        List<LivingEntity> remnants = route != null || !runtimeReady || !insideInstance || !awakeningActive
                ? List.of()
                : CursedPyramidStage.RUNTIME.livingEntitiesInCell(player, CursedPyramidStage.BOSS_ENTITY);
        LivingEntity sleepingRemnant = remnants.stream()
                .filter(CursedPyramidStage::awaitingNecklace)
                .findFirst().orElse(null);
        // The policy receives nine flags in this fixed order. Each outcome maps to one marker call
        // below.
        switch (CursedPyramidAwakeningMarkerPolicy.select(
                postBossExitActive,
                route != null,
                necklaceTargetActive,
                awakeningActive,
                insideInstance,
                runtimeReady,
                CursedPyramidRouteService.isComplete(player),
                sleepingRemnant != null,
                !remnants.isEmpty())) {
            case ROUTE -> showRouteMarker(player, route);
            case SEAL -> showSealMarker(player, seal);
            // Stores the computed live point as the awakening target and publishes the waypoint.
            case LIVE_SLEEPING_REMNANT -> showAwakeningMarker(player, liveRemnantTarget(player, sleepingRemnant));
            case AUTHORED_BOSS_ANCHOR -> showAwakeningMarker(player, CursedPyramidStage.RUNTIME.bossAnchor(player));
            // Clears the block markers of the necklace, awakening and boss quests. Stored quest
            // targets other than the necklace target are left as they are.
            case CLEAR -> clearPhysicalTargets(player);
        }
    }

    private static void showRouteMarker(ServerPlayer player, CursedPyramidRouteService.RouteCheckpoint route) {
        // The label is the checkpoint's position over the total. For example, number 2 and total 5
        // produce "2/5".
        QuestBlockTargetService.showRouteWaypoint(player, route.ownerQuest(), route.target(), SEAL_MARKER_TEXTURE,
                SEAL_MARKER_COLOR, route.number() + "/" + route.total());
    }

    private static void showSealMarker(ServerPlayer player, QuestTarget seal) {
        QuestBlockTargetService.showExpectedBlock(player, CursedPyramidStage.NECKLACE_QUEST, seal,
                MegaCataclysmContent.CURSED_PYRAMID_SEAL.getId(), 1, 1, SEAL_MARKER_TEXTURE,
                SEAL_MARKER_COLOR, SEAL_LABEL, SEAL_PROMPT);
    }

    /**
     * Stores the target first, so the quest data matches the waypoint that is published next.
     */
    private static void showAwakeningMarker(ServerPlayer player, QuestTarget target) {
        setTarget(player, CursedPyramidStage.AWAKEN_QUEST, target);
        publishAwakeningMarker(player, target);
    }

    private static void publishAwakeningMarker(ServerPlayer player, QuestTarget target) {
        QuestBlockTargetService.showWaypoints(player, CursedPyramidStage.AWAKEN_QUEST, List.of(
                QuestBlockTargetService.Waypoint.objectiveMarker(REMNANT_MARKER_ID, target,
                        SEAL_MARKER_TEXTURE, SEAL_MARKER_COLOR,
                        Component.translatable("entity.cataclysm.ancient_remnant"))));
    }

    /**
     * Turns the remnant's position and bounding-box height into a marker point through the policy.
     * The authored boss anchor is passed as the fallback point. The resulting target uses the
     * remnant's own dimension.
     */
    private static QuestTarget liveRemnantTarget(ServerPlayer player, LivingEntity remnant) {
        QuestTarget authoredFallback = CursedPyramidStage.RUNTIME.bossAnchor(player);
        CursedPyramidAwakeningMarkerPolicy.MarkerPoint point =
                CursedPyramidAwakeningMarkerPolicy.liveMarkerPoint(remnant.getX(), remnant.getY(),
                        remnant.getZ(), remnant.getBbHeight(),
                        new CursedPyramidAwakeningMarkerPolicy.MarkerPoint(
                                authoredFallback.x(), authoredFallback.y(), authoredFallback.z()));
        return new QuestTarget(remnant.level().dimension().location(), point.x(), point.y(), point.z());
    }

    private static void clearPhysicalTargets(ServerPlayer player) {
        QuestBlockTargetService.clear(player, CursedPyramidStage.NECKLACE_QUEST);
        QuestBlockTargetService.clear(player, CursedPyramidStage.AWAKEN_QUEST);
        QuestBlockTargetService.clear(player, CursedPyramidStage.BOSS_QUEST);
    }

    /**
     * Convenience overload for callers outside tick. It advances the route itself for the current
     * owner quest before refreshing.
     */
    static void refreshTargets(ServerPlayer player) {
        refreshTargets(player, CursedPyramidRouteService.tick(player, routeOwnerQuest(player)));
    }

    /**
     * Chooses which quest owns the route, in priority order: an active necklace quest, then an
     * active awakening quest, then the boss quest if it is active or field-active. Otherwise it
     * returns null.
     */
    private static ResourceLocation routeOwnerQuest(ServerPlayer player) {
        if (QuestProgress.status(player, CursedPyramidStage.NECKLACE_QUEST) == QuestStatus.ACTIVE) {
            return CursedPyramidStage.NECKLACE_QUEST;
        }
        if (QuestProgress.status(player, CursedPyramidStage.AWAKEN_QUEST) == QuestStatus.ACTIVE) {
            return CursedPyramidStage.AWAKEN_QUEST;
        }
        return QuestProgress.status(player, CursedPyramidStage.BOSS_QUEST) == QuestStatus.ACTIVE ||
                ActTwoQuestRuntimeState.isFieldActive(player, CursedPyramidStage.BOSS_QUEST)
                ? CursedPyramidStage.BOSS_QUEST : null;
    }

    /**
     * Keeps the seal block present and sets its LIT state while the necklace or awakening quest is
     * active. Nothing happens if the runtime is not ready or the instance level is null.
     */
    private static void ensureSeal(ServerPlayer player) {
        if (!CursedPyramidStage.RUNTIME.isReady(player)) {
            return;
        }
        QuestStatus necklace = QuestProgress.status(player, CursedPyramidStage.NECKLACE_QUEST);
        QuestStatus awaken = QuestProgress.status(player, CursedPyramidStage.AWAKEN_QUEST);
        if (necklace != QuestStatus.ACTIVE && awaken != QuestStatus.ACTIVE) {
            return;
        }
        ServerLevel level = CursedPyramidStage.RUNTIME.instanceLevel(player);
        if (level == null) {
            return;
        }
        BlockPos pos = sealPosition(player);
        // Recovery case. The necklace quest is completed and awakening is active, but the player
        // no longer holds the item while a remnant still sleeps.
        boolean recovery = necklace == QuestStatus.COMPLETED && awaken == QuestStatus.ACTIVE
                && !hasNecklace(player) && hasSleepingRemnant(player);
        // Since && binds before ||, the seal is lit either when the necklace quest is active and
        // the item is missing, or in recovery. For example, necklace COMPLETED, awaken ACTIVE, no
        // item and a sleeping remnant gives recovery true, so the seal is lit.
        boolean lit = necklace == QuestStatus.ACTIVE && !hasNecklace(player) || recovery;
        BlockState existing = level.getBlockState(pos);
        // A missing seal is placed with full updates. An existing seal is rewritten only when LIT
        // differs, so a steady state causes no block writes each tick.
        if (!existing.is(MegaCataclysmContent.CURSED_PYRAMID_SEAL.get())) {
            level.setBlock(pos, MegaCataclysmContent.CURSED_PYRAMID_SEAL.get().defaultBlockState()
                    .setValue(CursedPyramidSealBlock.LIT, lit), Block.UPDATE_ALL);
            MegaCataclysm.LOGGER.info("Placed Cursed Pyramid quest seal for {} at {}",
                    player.getGameProfile().getName(), pos);
        } else if (existing.getValue(CursedPyramidSealBlock.LIT) != lit) {
            level.setBlock(pos, existing.setValue(CursedPyramidSealBlock.LIT, lit), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Handles a player's use of the seal and returns true on every path. It refuses with a message
     * for the wrong dimension, an unready runtime, the wrong position, an incomplete route or an
     * inactive quest. Otherwise it grants the item, or only refreshes if the player already holds
     * it.
     */
    static boolean activateSeal(ServerLevel level, BlockPos pos, ServerPlayer player) {
        if (!level.dimension().equals(CursedPyramidStage.INSTANCE_DIMENSION)
                || !CursedPyramidStage.RUNTIME.isReady(player) || !pos.equals(sealPosition(player))) {
            player.displayClientMessage(Component.translatable("message.megacataclysm.pyramid.seal_wrong_trial"), true);
            return true;
        }
        if (!CursedPyramidRouteService.isComplete(player)) {
            player.displayClientMessage(Component.translatable("message.megacataclysm.pyramid.route_first",
                    CursedPyramidStage.routeSpan()), true);
            return true;
        }
        QuestStatus necklace = QuestProgress.status(player, CursedPyramidStage.NECKLACE_QUEST);
        QuestStatus awaken = QuestProgress.status(player, CursedPyramidStage.AWAKEN_QUEST);
        // Uses the same recovery rule as ensureSeal, so a lit seal can be used again to replace a
        // lost necklace.
        boolean recovery = necklace == QuestStatus.COMPLETED && awaken == QuestStatus.ACTIVE
                && !hasNecklace(player) && hasSleepingRemnant(player);
        if (necklace != QuestStatus.ACTIVE && !recovery) {
            player.displayClientMessage(Component.translatable("message.megacataclysm.pyramid.seal_inactive"), true);
            return true;
        }
        // A player who already holds the item gets no second copy. Quest state and targets are
        // still re-evaluated, in case possession completes the objective.
        if (hasNecklace(player)) {
            QuestService.tick(player);
            refreshTargets(player, CursedPyramidRouteService.tick(player, routeOwnerQuest(player)));
            player.displayClientMessage(Component.translatable("message.megacataclysm.pyramid.necklace_present"), true);
            return true;
        }
        Item necklaceItem = BuiltInRegistries.ITEM.get(CursedPyramidStage.ACTIVATION_ITEM);
        // The key of the resolved item is compared back to the requested id. This catches a lookup
        // that returned some other item for an id that is not registered.
        if (!CursedPyramidStage.ACTIVATION_ITEM.equals(BuiltInRegistries.ITEM.getKey(necklaceItem))) {
            MegaCataclysm.LOGGER.error("Could not resolve Cursed Pyramid activation item {}", CursedPyramidStage.ACTIVATION_ITEM);
            player.displayClientMessage(Component.translatable("message.megacataclysm.pyramid.seal_error"), true);
            return true;
        }
        ItemStack necklaceStack = new ItemStack(necklaceItem);
        // When the inventory cannot take the stack, it is dropped at the player instead.
        if (!player.getInventory().add(necklaceStack)) {
            player.drop(necklaceStack, false);
        }
        // The seal is turned off only if the block at the position is still the seal block.
        BlockState seal = level.getBlockState(pos);
        if (seal.is(MegaCataclysmContent.CURSED_PYRAMID_SEAL.get())) {
            level.setBlock(pos, seal.setValue(CursedPyramidSealBlock.LIT, false), Block.UPDATE_CLIENTS);
        }
        // Spawns 36 particles centred on the block, half a block in on X and Z and 0.8 above its
        // base.
        level.sendParticles(ParticleTypes.END_ROD, pos.getX() + 0.5,
                pos.getY() + 0.8, pos.getZ() + 0.5, 36, 0.4, 0.55, 0.4, 0.025);
        level.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS,
                1.0F, 0.85F);
        // The quest tick runs after the item is added, so quest checks see the new inventory.
        // Targets are then refreshed for whichever quest now owns the route.
        QuestService.tick(player);
        refreshTargets(player, CursedPyramidRouteService.tick(player, routeOwnerQuest(player)));
        player.displayClientMessage(QuestMarkerText.resolve(recovery
                ? "@megacore.translate:message.megacataclysm.pyramid.necklace_restored"
                : "@megacore.translate:message.megacataclysm.pyramid.necklace_received"), true);
        MegaCataclysm.LOGGER.info("Cursed Pyramid seal granted {} to {} at {} (recovery={})",
                CursedPyramidStage.ACTIVATION_ITEM, player.getGameProfile().getName(),
                pos, recovery);
        return true;
    }

    /**
     * Integer block position of the authored seal anchor. It is used both for placement and to
     * validate which block was used.
     */
    private static BlockPos sealPosition(ServerPlayer player) {
        QuestTarget local = CursedPyramidStage.RUNTIME.authoredAnchor(player, CursedPyramidStage.SEAL_LOCAL);
        return new BlockPos(local.x(), local.y(), local.z());
    }

    /**
     * Scans every slot of the player's inventory container and matches stacks by registry key
     * against the activation item id.
     */
    private static boolean hasNecklace(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty() && CursedPyramidStage.ACTIVATION_ITEM.equals(
                    BuiltInRegistries.ITEM.getKey(stack.getItem()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any boss entity in the player's cell is still waiting for the necklace.
     */
    private static boolean hasSleepingRemnant(ServerPlayer player) {
        return CursedPyramidStage.RUNTIME.livingEntitiesInCell(player, CursedPyramidStage.BOSS_ENTITY).stream()
                .anyMatch(CursedPyramidStage::awaitingNecklace);
    }

    /**
     * Runs only when the entry quest is completed, the necklace quest is absent and the boss quest
     * is present. Once the necklace quest exists, later ticks return at the first check.
     */
    private static void migrateLegacyCompositeQuest(ServerPlayer player) {
        if (QuestProgress.status(player, CursedPyramidStage.ENTRY_QUEST) != QuestStatus.COMPLETED
                || QuestProgress.hasQuest(player, CursedPyramidStage.NECKLACE_QUEST)
                || !QuestProgress.hasQuest(player, CursedPyramidStage.BOSS_QUEST)) {
            return;
        }
        QuestStatus legacyStatus = QuestProgress.status(player, CursedPyramidStage.BOSS_QUEST);
        if (ActTwoQuestRuntimeState.isCombatFinished(player, CursedPyramidStage.BOSS_QUEST)) {
            // Combat already finished under the legacy quest: complete the ritual stages instead of replaying it.
            CursedPyramidStage.RITUAL_QUESTS.forEach(id -> reconcileMigrationCompletion(player, id));
            // The notice depends on the boss quest's status: one message if it was COMPLETED,
            // another if combat finished without completion.
            syncParty(player, legacyStatus == QuestStatus.COMPLETED
                    ? "@megacore.translate:message.megacataclysm.pyramid.completed_moved"
                    : "@megacore.translate:message.megacataclysm.pyramid.victory_kept");
            return;
        }
        // From here on, only an ACTIVE boss quest is converted. Any other status leaves it
        // unchanged.
        if (legacyStatus != QuestStatus.ACTIVE) {
            return;
        }
        LivingEntity activatedBoss = CursedPyramidStage.RUNTIME.livingEntitiesInCell(player, CursedPyramidStage.BOSS_ENTITY)
                .stream().filter(CursedPyramidStage::isActivated).findFirst().orElse(null);
        // Clears the boss quest target for each online party member, or for the player alone when
        // the party list is empty.
        for (ServerPlayer member : onlinePartyMembers(player)) {
            QuestTargetingService.clearQuestTarget(member, CursedPyramidStage.BOSS_QUEST);
        }
        // With an activated boss, all ritual stages are completed and the boss quest is
        // re-activated through the migration intent. Its progress is reset to 0, it is tracked and
        // the boss is bound. If activation is denied, nothing more happens in this call.
        if (activatedBoss != null) {
            CursedPyramidStage.RITUAL_QUESTS.forEach(id -> reconcileMigrationCompletion(player, id));
            if (!QuestActivationAuthority.activate(player,
                    new QuestActivationIntent.Migration(CursedPyramidStage.BOSS_QUEST,
                            QuestMigrationAuthority.CURSED_PYRAMID_LEGACY_COMPOSITE))) {
                return;
            }
            QuestProgress.setCurrent(player, CursedPyramidStage.BOSS_QUEST, 0);
            QuestProgress.trackQuestIfUntracked(player, CursedPyramidStage.BOSS_QUEST);
            CursedPyramidStage.RUNTIME.bindBossIfReady(player);
            syncParty(player, "@megacore.translate:message.megacataclysm.pyramid.combat_activated");
        } else {
            // Without an activated boss, the necklace stage is activated as a continuation. Only
            // on success is the boss quest removed, which stops this migration from running again.
            if (!activateInternal(player, CursedPyramidStage.NECKLACE_QUEST)) {
                return;
            }
            QuestProgress.removeQuest(player, CursedPyramidStage.BOSS_QUEST);
            QuestProgress.trackQuestIfUntracked(player, CursedPyramidStage.NECKLACE_QUEST);
            syncParty(player, "@megacore.translate:message.megacataclysm.pyramid.necklace_activated");
        }
        MegaCataclysm.LOGGER.info("Migrated active composite Ancient Remnant quest for {} (activated={})",
                player.getGameProfile().getName(), activatedBoss != null);
    }

    /**
     * Activates the stage if the player does not have it yet, then completes it through the
     * migration authority. Throws if either step is denied.
     */
    private static void reconcileMigrationCompletion(ServerPlayer player, ResourceLocation questId) {
        // A stage the player already has skips activation and goes straight to completion. Both
        // exceptions propagate out of tick and migrateLegacyCompositeQuest.
        if (!QuestProgress.hasQuest(player, questId) && !activateInternal(player, questId)) {
            throw new IllegalStateException("Activation authority denied Cursed Pyramid migration stage " + questId);
        }
        QuestCompletionResult result = QuestService.completeQuest(player,
                new QuestCompletionIntent.Migration(questId,
                        QuestMigrationAuthority.CURSED_PYRAMID_LEGACY_COMPOSITE));
        if (!result.terminal()) {
            throw new IllegalStateException("Completion authority denied Cursed Pyramid migration stage "
                    + questId + ": " + result);
        }
    }

    /**
     * Returns false when the quest has no definition or the definition has no prerequisite.
     * Otherwise the activation intent carries that prerequisite.
     */
    private static boolean activateInternal(ServerPlayer player, ResourceLocation questId) {
        QuestDefinition definition = QuestRepository.get(questId).orElse(null);
        return definition != null && definition.prerequisite() != null
                && QuestActivationAuthority.activate(player,
                        new QuestActivationIntent.InternalContinuation(questId,
                                definition.prerequisite()));
    }

    /**
     * When tracking still points at a boss quest the player no longer holds, it moves to the first
     * active ritual quest in RITUAL_QUESTS order. If none is active, tracking is cleared. The
     * client is synced either way.
     */
    private static void repairTrackedQuestAfterMigration(ServerPlayer player) {
        if (!CursedPyramidStage.BOSS_QUEST.equals(QuestProgress.trackedQuestId(player))
                || QuestProgress.hasQuest(player, CursedPyramidStage.BOSS_QUEST)) {
            return;
        }
        for (ResourceLocation questId : CursedPyramidStage.RITUAL_QUESTS) {
            if (QuestProgress.status(player, questId) == QuestStatus.ACTIVE) {
                QuestProgress.trackQuestIfUntracked(player, questId);
                QuestService.syncAll(player, "");
                return;
            }
        }
        QuestProgress.setTrackedQuest(player, null);
        QuestService.syncAll(player, "");
    }

    /**
     * Falls back to a single-element list of the player when PartyContext reports no online
     * members.
     */
    private static java.util.List<ServerPlayer> onlinePartyMembers(ServerPlayer player) {
        List<ServerPlayer> members = PartyContext.onlineMembers(player.getServer());
        return members.isEmpty() ? List.of(player) : members;
    }

    /**
     * Each member's tracking is repaired before syncing. Only the acting player receives the
     * notice, and the others sync with an empty one.
     */
    private static void syncParty(ServerPlayer actor, String notice) {
        for (ServerPlayer member : onlinePartyMembers(actor)) {
            repairTrackedQuestAfterMigration(member);
            QuestService.syncAll(member, member == actor ? notice : "");
        }
    }

    /**
     * Skips both the write and the sync when the stored target already equals the new one. This
     * keeps per-tick refreshes from syncing constantly.
     */
    private static void setTarget(ServerPlayer player, ResourceLocation questId, QuestTarget target) {
        if (target.equals(QuestProgress.target(player, questId).orElse(null))) {
            return;
        }
        QuestProgress.setTarget(player, questId, target);
        QuestService.syncAll(player, "");
    }

    /**
     * Syncs only when a target was actually stored, so repeated clears cost nothing.
     */
    private static void clearTarget(ServerPlayer player, ResourceLocation questId) {
        if (QuestProgress.target(player, questId).isEmpty()) {
            return;
        }
        QuestProgress.clearTarget(player, questId);
        QuestService.syncAll(player, "");
    }
}
