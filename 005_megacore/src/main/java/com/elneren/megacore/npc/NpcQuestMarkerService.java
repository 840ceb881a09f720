/*
 * Every 20 ticks per player, scans the player's level for live dialogue bodies, nearest first. It
 * records each role's position and any merchant services in the level's location data, then merges
 * remembered service entries with current markers, keyed by entity UUID. The merged entries are
 * sorted by distance, passed through the payload's boundNearest, and sent to the player. A
 * per-player hash logs the snapshot only when it differs from the last one. Bodies that are
 * destroyed lose their service entry when they leave a server level.
 */
package com.elneren.megacore.npc;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.network.NpcQuestMarkerPayload;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.StreamSupport;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.trading.Merchant;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Periodically syncs NPC quest and service markers to each player. */
public final class NpcQuestMarkerService {
    private static final int SYNC_INTERVAL_TICKS = 20;
    /** Last sent snapshot hash per player, so only changed snapshots are logged. */
    private static final Map<UUID, Integer> LAST_SNAPSHOT_HASH =
            new ConcurrentHashMap<>();

    private NpcQuestMarkerService() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(NpcQuestMarkerService::onPlayerTick);
        NeoForge.EVENT_BUS.addListener((EntityLeaveLevelEvent event) -> {
            // Only removals that destroy the entity forget the service; a null reason, a chunk
            // unload or a dimension change keep it.
            Entity.RemovalReason reason = event.getEntity().getRemovalReason();
            if (event.getLevel() instanceof ServerLevel level && reason != null
                    && reason.shouldDestroy()) {
                NpcLocationData.get(level).forgetService(event.getEntity().getUUID());
            }
        });
    }

    public static void sync(ServerPlayer player) {
        // Each sync scans every entity in the player's level; sorting by distance means nearer
        // bodies are remembered first.
        List<Entity> dialogueBodies = StreamSupport.stream(
                        player.serverLevel().getAllEntities().spliterator(), false)
                .filter(entity -> NpcDialogueBodyRegistry.supports(entity)
                        && !entity.isRemoved() && entity.isAlive())
                .sorted(Comparator.comparingDouble(player::distanceToSqr))
                .toList();
        NpcLocationData locations = NpcLocationData.get(player.serverLevel());
        for (Entity entity : dialogueBodies) {
            ResourceLocation roleId = NpcDialogueBodyRegistry.roleId(entity);
            if (roleId != null) {
                locations.remember(roleId, player.serverLevel(), entity.blockPosition());
                NpcRole role = NpcRoleRegistry.find(roleId).orElse(null);
                // A service is remembered only when the role has the MERCHANT capability and the
                // entity implements Merchant.
                if (role != null && role.capabilities().contains(NpcRoleCapability.MERCHANT)
                        && entity instanceof Merchant) {
                    locations.rememberService(player, entity, role);
                }
            }
        }

        Map<UUID, NpcQuestMarkerPayload.Entry> visible = new LinkedHashMap<>();
        // Service entries go in first and live markers then overwrite them by UUID, so a body
        // found in this scan shows its current marker, while the others keep their remembered
        // service entry.
        locations.serviceEntries(player).forEach(entry -> visible.put(entry.entityUuid(), entry));
        dialogueBodies.stream()
                .map(entity -> markerEntry(player, entity))
                .filter(Objects::nonNull)
                .forEach(entry -> visible.put(entry.entityUuid(), entry));
        // Distance is measured to the marker anchor at the entity's top, and the entries reach
        // boundNearest sorted nearest first.
        var nearest = NpcQuestMarkerPayload.boundNearest(visible.values().stream()
                .sorted(Comparator.comparingDouble(entry ->
                        player.distanceToSqr(entry.x(), entry.entityTopY(), entry.z())))
                .toList());
        int snapshotHash = nearest.hashCode();
        Integer previousHash = LAST_SNAPSHOT_HASH.put(player.getUUID(), snapshotHash);
        // The first sync and any change in hash are logged; an equal hash skips only the log, and
        // the payload is still sent.
        if (previousHash == null || previousHash != snapshotHash) {
            MegaCore.LOGGER.info("NPC marker server snapshot for {}: {}",
                    player.getGameProfile().getName(), nearest.stream()
                            .map(entry -> entry.nameKey() + "=" + entry.marker()
                                    + "#" + entry.entityId())
                            .toList());
        }
        PacketDistributor.sendToPlayer(player, new NpcQuestMarkerPayload(nearest));
    }

    private static NpcQuestMarkerPayload.Entry markerEntry(
            ServerPlayer player, Entity entity) {
        NpcRole role = NpcRoleRegistry.find(NpcDialogueBodyRegistry.roleId(entity))
                .orElse(null);
        if (role == null) {
            return null;
        }
        // The marker from NpcQuestActions is combined with the role's capabilities and whether the
        // entity is a Merchant.
        NpcQuestMarker marker = NpcMarkerPolicy.resolve(
                NpcQuestActions.marker(player, entity, role), role.capabilities(),
                entity instanceof Merchant);
        // The anchor is the entity's feet plus its bounding-box height, shifted by the registry's
        // per-body adjustment.
        double adjustedEntityTopY = entity.getY() + entity.getBbHeight()
                + NpcDialogueBodyRegistry.overheadAnchorAdjustment(entity);
        // A NONE marker yields null, which the caller filters out, so no entry is sent for it.
        return marker == NpcQuestMarker.NONE ? null : new NpcQuestMarkerPayload.Entry(
                entity.getId(), entity.getUUID(), role.id().toString(), marker,
                role.nameKey(), entity.level().dimension().location().toString(),
                entity.getX(), adjustedEntityTopY,
                entity.getZ());
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player
                && Math.floorMod(player.tickCount, SYNC_INTERVAL_TICKS) == 0) {
            sync(player);
        }
    }
}
