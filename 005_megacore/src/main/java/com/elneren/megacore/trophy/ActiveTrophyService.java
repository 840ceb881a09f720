/*
 * Runs the server side of active trophy use: tryActivate checks the player, charges the cooldown
 * and records a cast, and the player tick handler later fires the trophy effect once at its impact
 * tick and ends the cast when its active window closes. Per-player cast state lives in CASTS,
 * while the cooldown end time is stored on the player through an attachment. Starting or ending a
 * cast is followed by sync, which sends the equipped item, remaining cooldown and active time to
 * the player and everyone tracking them; login and start-tracking events send the same payload to
 * a single receiver.
 */
package com.elneren.megacore.trophy;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.combat.OwnedCombatService;
import com.elneren.megacore.network.ActiveTrophySyncPayload;
import com.elneren.megacore.rpg.RpgAttachments;
import com.elneren.megacore.skills.ClassSkillCastTiming;
import com.elneren.megacore.skills.ClassSkillInputService;
import com.elneren.megacore.skills.SkillPresentation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ActiveTrophyService {
    /**
     * At most one cast per player UUID; an entry is removed when the cast ends, is aborted or its
     * impact throws.
     */
    private static final Map<UUID, CastState> CASTS = new HashMap<>();

    private ActiveTrophyService() {
    }

    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(ActiveTrophyService::onPlayerTick);
        bus.addListener(ActiveTrophyService::onPlayerLogin);
        bus.addListener(ActiveTrophyService::onStartTracking);
    }

    /**
     * The checks run in a fixed order, and the first failure stops activation: with no registered
     * trophy equipped it just resyncs, an existing cast reports busy, and an unexpired cooldown
     * resyncs and reports it. After that, battle state, skill use and solid ground are required,
     * and nothing is charged until every check passes.
     */
    public static void tryActivate(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) {
            return;
        }
        ItemStack trophy = ActiveTrophyInventory.findEquipped(player).orElse(ItemStack.EMPTY);
        ActiveTrophyDefinition definition = ActiveTrophyRegistry.find(trophy).orElse(null);
        if (definition == null) {
            sync(player);
            return;
        }
        if (CASTS.containsKey(player.getUUID())) {
            fail(player, "message.megacore.active_trophy.busy");
            return;
        }
        int remainingCooldown = remainingCooldownTicks(player);
        if (remainingCooldown > 0) {
            sync(player);
            fail(player, "message.megacore.active_trophy.cooldown");
            return;
        }
        if (!OwnedCombatService.battle(player)) {
            fail(player, "message.megacore.active_trophy.battle_mode");
            return;
        }
        if (!OwnedCombatService.canUseSkill(player) || ClassSkillInputService.isCasting(player)) {
            fail(player, "message.megacore.active_trophy.busy");
            return;
        }
        BlockHitResult impact = resolveGroundImpact(player);
        if (impact == null) {
            fail(player, "message.megacore.active_trophy.grounded");
            return;
        }
        // Example: at game time 1000 with cooldown 200, impactTick 10 and activeTicks 20, the
        // cooldown ends at 1200, the impact fires at 1010 and the cast ends at 1020. The cooldown
        // is written before the cast starts, so it stays charged even if the impact later aborts.
        long now = player.serverLevel().getGameTime();
        OwnedCombatService.releaseGuard(player);
        int cooldownTicks = definition.resolvedCooldownTicks();
        player.setData(RpgAttachments.ACTIVE_TROPHY.get(), new ActiveTrophyPlayerData(now + cooldownTicks));
        // The item id and dimension are captured so later ticks can abort the cast if the player
        // changes dimension or, at impact, holds a different item.
        CASTS.put(player.getUUID(), new CastState(definition,
                definition.itemId(),
                player.level().dimension(),
                impact,
                now + definition.impactTick(),
                now + definition.activeTicks()));
        player.setSprinting(false);
        SkillPresentation.begin(player, definition.itemId(), new ClassSkillCastTiming(
                ClassSkillCastTiming.Mode.STANDARD,
                definition.activeTicks(),
                0,
                0.0F));
        sync(player);
    }

    public static boolean isCasting(ServerPlayer player) {
        return CASTS.containsKey(player.getUUID());
    }

    /**
     * As a side effect, clears an expired cooldown back to INITIAL, skipping the write when
     * readyAt is already 0. Example: readyAt 1200 at time 1250 gives -50, so the data is reset and
     * 0 is returned; at time 1100 it returns 100. Very large gaps are capped at Integer.MAX_VALUE.
     */
    public static int remainingCooldownTicks(ServerPlayer player) {
        long readyAt = player.getData(RpgAttachments.ACTIVE_TROPHY.get()).cooldownReadyAt();
        long remaining = readyAt - player.serverLevel().getGameTime();
        if (remaining <= 0L) {
            if (readyAt != 0L) {
                player.setData(RpgAttachments.ACTIVE_TROPHY.get(), ActiveTrophyPlayerData.INITIAL);
            }
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE, remaining);
    }

    public static void sync(ServerPlayer player) {
        ActiveTrophySyncPayload payload = payloadFor(player);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
    }

    /**
     * Reports the equipped item even when it has no definition, using its registry key, and an
     * empty slot is sent as an empty string. Total cooldown and total active time fall back to 1
     * rather than 0 when there is no definition or no cast, and remaining active time is clamped
     * at 0.
     */
    private static ActiveTrophySyncPayload payloadFor(ServerPlayer player) {
        ItemStack trophy = ActiveTrophyInventory.findEquipped(player).orElse(ItemStack.EMPTY);
        ActiveTrophyDefinition definition = ActiveTrophyRegistry.find(trophy).orElse(null);
        CastState cast = CASTS.get(player.getUUID());
        long now = player.serverLevel().getGameTime();
        ResourceLocation itemId = definition == null
                ? BuiltInRegistries.ITEM.getKey(trophy.getItem())
                : definition.itemId();
        int activeRemaining = cast == null ? 0 : clampTicks(cast.activeUntil() - now);
        int activeTicks = cast == null ? 1 : cast.definition().activeTicks();
        int cooldownTicks = definition == null ? 1 : definition.resolvedCooldownTicks();
        return new ActiveTrophySyncPayload(player.getId(),
                trophy.isEmpty() ? "" : itemId.toString(),
                remainingCooldownTicks(player),
                cooldownTicks,
                activeRemaining,
                activeTicks);
    }

    /**
     * The end checks run before the impact check, so a cast whose activeUntil has already passed
     * is dropped without firing its impact. After a successful impact the cast stays in CASTS
     * until activeUntil, which keeps tryActivate reporting busy.
     */
    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        CastState cast = CASTS.get(player.getUUID());
        if (cast == null) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        if (!player.isAlive() || now >= cast.activeUntil()) {
            CASTS.remove(player.getUUID());
            sync(player);
            return;
        }
        if (!player.level().dimension().equals(cast.dimension())) {
            CASTS.remove(player.getUUID());
            sync(player);
            return;
        }
        // impactExecuted is set before the effect runs, so the effect fires at most once per cast
        // even if it throws.
        if (!cast.impactExecuted() && now >= cast.impactAt()) {
            cast.markImpactExecuted();
            executeImpact(player, cast);
        }
    }

    /**
     * Aborts the cast without running the effect when the equipped trophy is gone or has changed,
     * the player is off the ground, or they stand more than 4 blocks from the impact point
     * (squared distance 16). The effect runs inside ActiveTrophyDamageContext so damage it deals
     * can be tied to this player and trophy, and a runtime exception is logged and ends the cast.
     */
    private static void executeImpact(ServerPlayer player, CastState cast) {
        ItemStack equipped = ActiveTrophyInventory.findEquipped(player).orElse(ItemStack.EMPTY);
        ResourceLocation currentId = BuiltInRegistries.ITEM.getKey(equipped.getItem());
        if (equipped.isEmpty()
                || !cast.itemId().equals(currentId)
                || !player.onGround()
                || player.distanceToSqr(cast.impact().getLocation()) > 16.0D) {
            CASTS.remove(player.getUUID());
            sync(player);
            return;
        }
        try {
            ActiveTrophyDamageContext.run(player, equipped,
                    () -> cast.definition().effect().execute(player, equipped, cast.impact()));
        } catch (RuntimeException exception) {
            MegaCore.LOGGER.error("Active trophy impact failed for {} using {}",
                    player.getGameProfile().getName(),
                    cast.itemId(),
                    exception);
            CASTS.remove(player.getUUID());
            sync(player);
        }
    }

    /**
     * Sends the player's own trophy state only to that player.
     */
    private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(player, payloadFor(player));
        }
    }

    /**
     * Gives a player who starts tracking another player that player's current trophy state.
     */
    private static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer tracker
                && event.getTarget() instanceof ServerPlayer target) {
            PacketDistributor.sendToPlayer(tracker, payloadFor(target));
        }
    }

    /**
     * Activation needs the player on the ground above a block with a collision shape; the impact
     * point is that block's centre, facing up. Otherwise this returns null.
     */
    private static BlockHitResult resolveGroundImpact(ServerPlayer player) {
        if (!player.onGround()) {
            return null;
        }
        BlockPos ground = player.blockPosition().below();
        if (player.serverLevel().getBlockState(ground).getCollisionShape(player.serverLevel(), ground).isEmpty()) {
            return null;
        }
        return new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false);
    }

    /**
     * Passing true shows the message in the action bar rather than in chat.
     */
    private static void fail(ServerPlayer player, String translationKey) {
        player.displayClientMessage(Component.translatable(translationKey), true);
    }

    private static int clampTicks(long ticks) {
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, ticks));
    }

    private static final class CastState {
        private final ActiveTrophyDefinition definition;
        private final ResourceLocation itemId;
        private final ResourceKey<Level> dimension;
        private final BlockHitResult impact;
        private final long impactAt;
        private final long activeUntil;
        private boolean impactExecuted;

        private CastState(ActiveTrophyDefinition definition,
                ResourceLocation itemId,
                ResourceKey<Level> dimension,
                BlockHitResult impact,
                long impactAt,
                long activeUntil) {
            this.definition = definition;
            this.itemId = itemId;
            this.dimension = dimension;
            this.impact = impact;
            this.impactAt = impactAt;
            this.activeUntil = activeUntil;
        }

        private ActiveTrophyDefinition definition() {
            return definition;
        }

        private ResourceLocation itemId() {
            return itemId;
        }

        private ResourceKey<Level> dimension() {
            return dimension;
        }

        private BlockHitResult impact() {
            return impact;
        }

        private long impactAt() {
            return impactAt;
        }

        private long activeUntil() {
            return activeUntil;
        }

        private boolean impactExecuted() {
            return impactExecuted;
        }

        private void markImpactExecuted() {
            this.impactExecuted = true;
        }
    }
}
