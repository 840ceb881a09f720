/*
 * Shows each player the spirit wolves they own, while those wolves are active, as temporary-summon
 * rows in the controlled-unit HUD. Join and leave events on server levels keep a per-server map
 * from wolf UUID to the dimension the wolf is in. The HUD provider entriesFor walks that map on
 * request, looks each wolf up again, and prunes ids that no longer resolve to a living wolf.
 * register must run before any of this works, and the two static helpers turn raw age counters
 * into the active-phase countdown.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.archery.SpiritWolfEntity;
import com.elneren.megacore.unit.ControlledUnitHudEntry;
import com.elneren.megacore.unit.ControlledUnitHudRegistry;
import com.elneren.megacore.unit.ControlledUnitHudStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Lists a player's active spirit wolves as temporary summons in the controlled-unit HUD. */
public final class SpiritWolfControlledUnitBridge {
    static final ResourceLocation SPIRIT_WOLF_ENTITY =
            ResourceLocation.parse("megacore:spirit_wolf");
    /**
     * Keyed weakly by server, so a discarded server can still be collected; the stop listener also
     * drops its map outright. LinkedHashMap keeps wolves in join order, which is the order their
     * HUD rows appear in.
     */
    private static final Map<MinecraftServer, Map<UUID, ResourceKey<Level>>> TRACKED =
            new WeakHashMap<>();
    /**
     * Guarded by the synchronized register, so repeated calls add no duplicate providers or
     * listeners.
     */
    private static boolean registered;

    private SpiritWolfControlledUnitBridge() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        ControlledUnitHudRegistry.register(
                ResourceLocation.parse("megacore:spirit_wolves"),
                SpiritWolfControlledUnitBridge::entriesFor);
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent event) -> {
            if (event.getLevel() instanceof ServerLevel level
                    && event.getEntity() instanceof SpiritWolfEntity wolf) {
                // Keeps only the latest dimension per UUID, so a wolf that joins another level
                // overwrites its old entry.
                TRACKED.computeIfAbsent(level.getServer(), ignored -> new LinkedHashMap<>())
                        .put(wolf.getUUID(), level.dimension());
            }
        });
        NeoForge.EVENT_BUS.addListener((EntityLeaveLevelEvent event) -> {
            if (event.getLevel() instanceof ServerLevel level
                    && event.getEntity() instanceof SpiritWolfEntity) {
                Map<UUID, ResourceKey<Level>> tracked = TRACKED.get(level.getServer());
                if (tracked != null) {
                    tracked.remove(event.getEntity().getUUID());
                }
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) ->
                TRACKED.remove(event.getServer()));
    }

    private static List<ControlledUnitHudEntry> entriesFor(ServerPlayer viewer) {
        Map<UUID, ResourceKey<Level>> tracked = TRACKED.get(viewer.getServer());
        if (tracked == null) {
            return List.of();
        }
        ArrayList<ControlledUnitHudEntry> result = new ArrayList<>();
        // Iterates a copy so stale ids can be removed from the live map during the loop.
        for (Map.Entry<UUID, ResourceKey<Level>> entry :
                new ArrayList<>(tracked.entrySet())) {
            ServerLevel level = viewer.getServer().getLevel(entry.getValue());
            Entity entity = level == null ? null : level.getEntity(entry.getKey());
            // A missing level, an unloaded entity or a dead wolf removes the id; a wolf that later
            // joins a level again is added back by the join listener.
            if (!(entity instanceof SpiritWolfEntity wolf) || !wolf.isAlive()) {
                tracked.remove(entry.getKey());
                continue;
            }
            // Wolves that are inactive or owned by someone else stay tracked but are not listed.
            // The countdown rounds ticks up to whole seconds: 21 ticks gives (21 + 19) / 20 = 2.
            if (wolf.active() && viewer.getUUID().equals(wolf.getOwnerUUID())) {
                result.add(ControlledUnitHudEntry.fromEntity(
                        viewer,
                        wolf.getUUID(),
                        "entity.megacore.spirit_wolf",
                        "hud.megacore.controlled_role.temporary_summon",
                        wolf,
                        ControlledUnitHudStatus.ACTIVE,
                        (wolf.remainingActiveTicks() + 19) / 20,
                        5));
            }
        }
        return List.copyOf(result);
    }

    static int remainingActiveSeconds(
            int age, int spawnEndAge, int despawnStartAge, int timeToLive) {
        // A non-positive lifetime or an empty active phase reports zero. Otherwise the count runs
        // from the later of age and spawnEndAge up to despawnStartAge, rounded up: age 50,
        // spawnEndAge 20, despawnStartAge 120 leaves 70 ticks, so 4 seconds, while age 10 counts
        // from 20 and leaves 100 ticks, so 5 seconds.
        if (timeToLive <= 0 || despawnStartAge <= spawnEndAge) {
            return 0;
        }
        int remainingTicks = Math.max(0, despawnStartAge - Math.max(age, spawnEndAge));
        return (remainingTicks + 19) / 20;
    }

    static boolean activePhaseComplete(
            int age, int spawnEndAge, int despawnStartAge, int timeToLive) {
        // Becomes true once age reaches despawnStartAge, under the same validity rule as
        // remainingActiveSeconds, so a zero lifetime or an empty phase never completes.
        return timeToLive > 0 && despawnStartAge > spawnEndAge && age >= despawnStartAge;
    }
}
