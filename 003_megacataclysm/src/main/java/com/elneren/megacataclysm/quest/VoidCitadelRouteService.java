/*
 * Guides a player through the Void Citadel instance toward the boss. While the boss quest is
 * active and the instance is ready, the lever block states decide a route stage, and each stage
 * shows an action-bar message and a quest marker. `entering` hides the boss quest's own target.
 * `entered` seeds a stage from the current levers, and `tick` advances it and republishes it every
 * call. When the conditions stop holding, the state is dropped and the normal target is restored.
 * Per-player progress lives in the shared `STATES` map, keyed by UUID, which `forget` and
 * `resetRuntime` also clear.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.MegaCataclysm;
import com.elneren.megacataclysm.quest.VoidCitadelRoutePolicy.RouteStage;
import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestMarkerText;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.QuestTargetingService;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

final class VoidCitadelRouteService {
    private static final ResourceLocation LEVER_MARKER_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/item/lever.png");
    private static final ResourceLocation LEVER_BLOCK =
            ResourceLocation.withDefaultNamespace("lever");
    private static final int LEVER_MARKER_COLOR = 0xFFF2C14E;
    /**
     * Holds one entry per player on the route. `entered` adds entries directly and `tick` adds
     * them lazily. They are removed when the player leaves, when combat is finished, or through
     * `forget` and `resetRuntime`.
     */
    private static final Map<UUID, RouteState> STATES = new HashMap<>();

    private VoidCitadelRouteService() {
    }

    /**
     * Hides the boss quest target only when the player already stands in the ready instance
     * dimension. No route state is created or read here.
     */
    static void entering(ServerPlayer player) {
        if (player.level().dimension().equals(VoidCitadelInstanceService.INSTANCE_DIMENSION)
                && VoidCitadelInstanceService.isReady(player)) {
            QuestTargetingService.setQuestTargetSuppressed(player, VoidCitadelStage.BOSS_QUEST, true);
        }
    }

    /**
     * All three conditions must hold. The new state is marked inside and replaces any earlier
     * entry. It is announced and published at once, without waiting for a tick.
     */
    static void entered(ServerPlayer player) {
        if (!player.level().dimension().equals(VoidCitadelInstanceService.INSTANCE_DIMENSION)
                || !ActTwoQuestRuntimeState.isFieldActive(player, VoidCitadelStage.BOSS_QUEST)
                || !VoidCitadelInstanceService.isReady(player)) {
            return;
        }
        RouteState state = new RouteState(true, physicalStage(player));
        STATES.put(player.getUUID(), state);
        announce(player, state.stage);
        publish(player, state.stage);
    }

    static void tick(ServerPlayer player) {
        boolean activeInside = player.level().dimension().equals(VoidCitadelInstanceService.INSTANCE_DIMENSION)
                && ActTwoQuestRuntimeState.isFieldActive(player, VoidCitadelStage.BOSS_QUEST)
                && VoidCitadelInstanceService.isReady(player);
        // Not on an active route.
        if (!activeInside) {
            // Combat in the instance is finished: the state is dropped and the quest target is
            // un-suppressed, but unlike `leave` the block marker is not cleared here.
            if (player.level().dimension().equals(VoidCitadelInstanceService.INSTANCE_DIMENSION)
                    && ActTwoQuestRuntimeState.isCombatFinished(player, VoidCitadelStage.BOSS_QUEST)) {
                STATES.remove(player.getUUID());
                QuestTargetingService.setQuestTargetSuppressed(player, VoidCitadelStage.BOSS_QUEST, false);
                return;
            }
            leave(player);
            return;
        }

        // A state created here starts with `inside` false, so the block below re-reads the levers
        // and announces the stage once.
        RouteState state = STATES.computeIfAbsent(player.getUUID(),
                ignored -> new RouteState(false, physicalStage(player)));
        if (!state.inside) {
            state.inside = true;
            state.stage = physicalStage(player);
            announce(player, state.stage);
        }

        // The policy receives the current stage, whether the upper lever is powered, and whether
        // any lower lever is powered. A changed stage is announced and logged once.
        RouteStage next = VoidCitadelRoutePolicy.advance(
                state.stage,
                isPowered(player, VoidCitadelInstanceService.upperLeverPosition(player)),
                anyLowerLeverPowered(player));
        if (next != state.stage) {
            state.stage = next;
            announce(player, next);
            MegaCataclysm.LOGGER.info(
                    "Ruined Citadel route for {} advanced to {}",
                    player.getGameProfile().getName(),
                    next);
        }
        // Runs on every tick, even without a change, so the suppression flag and marker are
        // reapplied each time.
        publish(player, state.stage);
    }

    static void forget(UUID playerId) {
        STATES.remove(playerId);
    }

    static void resetRuntime() {
        STATES.clear();
    }

    /**
     * Derives a stage from the lever states alone, ignoring any stored stage.
     */
    private static RouteStage physicalStage(ServerPlayer player) {
        return VoidCitadelRoutePolicy.initial(
                isPowered(player, VoidCitadelInstanceService.upperLeverPosition(player)),
                anyLowerLeverPowered(player));
    }

    /**
     * Returns false when the instance lists no lower levers.
     */
    private static boolean anyLowerLeverPowered(ServerPlayer player) {
        return VoidCitadelInstanceService.lowerLeverPositions(player).stream()
                .anyMatch(position -> isPowered(player, position));
    }

    /**
     * A null position, or one whose chunk is not loaded, counts as unpowered without reading the
     * block. The `state.is` check comes first because `getValue` throws for a block that lacks the
     * `POWERED` property.
     */
    private static boolean isPowered(ServerPlayer player, @Nullable BlockPos position) {
        if (position == null || !player.serverLevel().hasChunkAt(position)) {
            return false;
        }
        BlockState state = player.serverLevel().getBlockState(position);
        return state.is(Blocks.LEVER) && state.getValue(LeverBlock.POWERED);
    }

    /**
     * `BOSS` restores the quest target and removes the lever marker. Every other stage keeps the
     * quest target hidden and marks a lever instead.
     */
    private static void publish(ServerPlayer player, RouteStage stage) {
        if (stage == RouteStage.BOSS) {
            QuestTargetingService.setQuestTargetSuppressed(player, VoidCitadelStage.BOSS_QUEST, false);
            QuestBlockTargetService.clear(player, VoidCitadelStage.BOSS_QUEST);
            return;
        }
        QuestTargetingService.setQuestTargetSuppressed(player, VoidCitadelStage.BOSS_QUEST, true);
        if (stage == RouteStage.UPPER_LEVER) {
            BlockPos upper = VoidCitadelInstanceService.upperLeverPosition(player);
            if (upper == null) {
                QuestBlockTargetService.clear(player, VoidCitadelStage.BOSS_QUEST);
                return;
            }
            QuestBlockTargetService.showExpectedBlock(
                    player,
                    VoidCitadelStage.BOSS_QUEST,
                    target(upper),
                    LEVER_BLOCK,
                    0,
                    0,
                    LEVER_MARKER_TEXTURE,
                    LEVER_MARKER_COLOR,
                    "@megacore.translate:target.megacataclysm.upper_lever",
                    "@megacore.translate:objective.megacataclysm.upper_lever");
            return;
        }
        // Covers the remaining stage, `LOWER_LEVERS`.
        BlockPos lower = lowerRouteLever(player);
        if (lower == null) {
            QuestBlockTargetService.clear(player, VoidCitadelStage.BOSS_QUEST);
        } else {
            QuestBlockTargetService.showExpectedBlock(
                    player,
                    VoidCitadelStage.BOSS_QUEST,
                    target(lower),
                    LEVER_BLOCK,
                    3,
                    0,
                    LEVER_MARKER_TEXTURE,
                    LEVER_MARKER_COLOR,
                    "@megacore.translate:target.megacataclysm.lower_levers",
                    "@megacore.translate:objective.megacataclysm.open_descent");
        }
    }

    @Nullable
    private static BlockPos lowerRouteLever(ServerPlayer player) {
        BlockPos upper = VoidCitadelInstanceService.upperLeverPosition(player);
        if (upper == null) {
            return null;
        }
        return VoidCitadelInstanceService.lowerLeverPositions(player).stream()
                .min(Comparator.comparingDouble(upper::distSqr))
                .orElse(null);
    }

    /**
     * The target is always placed in the instance dimension, whatever dimension the player is in.
     */
    private static QuestTarget target(BlockPos position) {
        return new QuestTarget(
                VoidCitadelInstanceService.INSTANCE_DIMENSION.location(),
                position.getX(),
                position.getY(),
                position.getZ());
    }

    /**
     * Undoes everything `publish` sets: state, suppression and block marker.
     */
    private static void leave(ServerPlayer player) {
        STATES.remove(player.getUUID());
        QuestTargetingService.setQuestTargetSuppressed(player, VoidCitadelStage.BOSS_QUEST, false);
        QuestBlockTargetService.clear(player, VoidCitadelStage.BOSS_QUEST);
    }

    /**
     * Passing `true` to `displayClientMessage` shows the text on the action bar rather than in
     * chat.
     */
    private static void announce(ServerPlayer player, RouteStage stage) {
        String message = switch (stage) {
            case UPPER_LEVER -> "@megacore.translate:message.megacataclysm.route.upper";
            case LOWER_LEVERS -> "@megacore.translate:message.megacataclysm.route.lower";
            case BOSS -> "@megacore.translate:message.megacataclysm.route.boss";
        };
        player.displayClientMessage(QuestMarkerText.resolve(message), true);
    }

    /**
     * `inside` is false only for a state that `tick` created. `stage` is the last stage announced
     * and published.
     */
    private static final class RouteState {
        private boolean inside;
        private RouteStage stage;

        private RouteState(boolean inside, RouteStage stage) {
            this.inside = inside;
            this.stage = stage;
        }
    }
}
