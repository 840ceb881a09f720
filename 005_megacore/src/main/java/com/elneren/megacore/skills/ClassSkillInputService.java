/*
 * Tracks two kinds of per-player skill input on the server: hold-and-release charges in HOLDS and
 * timed casts in CASTS, both keyed by player UUID. handle routes each key press or release.
 * Definitions with casting settings go to OwnedSkillRuntime, other skills fire on press, and
 * HOLD_RELEASE skills record a hold on press and then run with the clamped held ticks on release.
 * Timed casts start in beginCast, advance on every player tick, and end by release, cancel or
 * their own stop. Death, logout, respawn and server stop clear the state, and the HUD is resynced
 * while charging or casting.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.network.SkillCastVisualPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ClassSkillInputService {
    private ClassSkillInputService() {}

    /**
     * Ceiling for a charge. The server tick auto-releases any hold this old, and the held ticks
     * passed to RELEASE are clamped to 0..30.
     */
    public static final int MAX_HOLD_TICKS = 30;
    /**
     * At most one hold per player. A hold exists only between a successful PRESS and its RELEASE
     * or auto-release.
     */
    private static final Map<UUID, HoldState> HOLDS = new HashMap<>();
    private static final Map<UUID, TimedCast> CASTS = new HashMap<>();

    /**
     * Callbacks from whatever starts a timed cast. valid is checked before every advance, deliver
     * receives each step that delivers, and finish gets the stop reason and progress when the cast
     * leaves CASTS.
     */
    public interface CastDriver {
        boolean valid();
        void deliver(ClassSkillCastSession.Step step);
        void finish(ClassSkillCastSession.Stop stop, float progress);
    }

    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(ClassSkillInputService::onServerTick);
        bus.addListener(ClassSkillInputService::onCastTick);
        bus.addListener(ClassSkillInputService::onPlayerDeath);
        bus.addListener(ClassSkillInputService::onPlayerLogout);
        bus.addListener((net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) clearPlayerState(player);
        });
        bus.addListener(ClassSkillInputService::onServerStopped);
        // Lets a player who starts tracking an already-casting player receive that cast's visual.
        // Without this, the viewer would miss a cast that began before they could see the caster.
        bus.addListener((net.neoforged.neoforge.event.entity.player.PlayerEvent.StartTracking event) -> {
            if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer caster) {
                TimedCast cast = CASTS.get(caster.getUUID());
                if (cast != null) PacketDistributor.sendToPlayer(viewer, new SkillCastVisualPayload(
                    caster.getId(), caster.level().dimension().location(), cast.skillId(),
                    cast.session().startedAt(), cast.session().timing().durationTicks(),
                    cast.session().timing().mode().ordinal(), 0));
            }
        });
    }

    /** Server-side gate for a skill key press or release. */
    public static boolean handle(ServerPlayer player, ClassSkillDefinition definition,
                                  int slotIndex, ClassSkillInputAction action) {
        // Skills with a casting block bypass every hold and timed-cast check below.
        if (definition.casting() != null) {
            return OwnedSkillRuntime.input(player, definition, action);
        }
        // While a timed cast runs, every non-casting skill input is refused.
        if (CASTS.containsKey(player.getUUID())) return false;
        // Non-hold skills act only on PRESS. A RELEASE returns false without running the behavior.
        if (definition.inputType() != ClassSkillInputType.HOLD_RELEASE) {
            return action == ClassSkillInputAction.PRESS
                && ClassSkillBehaviors.execute(definition.behavior(), player, action, 0);
        }

        UUID playerId = player.getUUID();
        if (action == ClassSkillInputAction.PRESS) {
            // A second press while any hold exists is refused, even for a different skill, so the
            // first hold is kept.
            if (HOLDS.containsKey(playerId)) return false;
            // The behavior runs on press with 0 ticks, and the hold is recorded only if that call
            // succeeds.
            if (!ClassSkillBehaviors.execute(definition.behavior(), player, action, 0)) return false;
            HOLDS.put(playerId, new HoldState(definition.id(), slotIndex, player.serverLevel().getGameTime()));
            ClassTechniqueHudService.sync(player);
            return true;
        }

        // The hold is removed before it is checked. A release for the wrong skill or slot
        // therefore still ends the hold and returns false.
        HoldState hold = HOLDS.remove(playerId);
        if (hold == null || !hold.skillId().equals(definition.id()) || hold.slotIndex() != slotIndex) return false;
        // Example: press at game time 100 and release at 112 gives 12, while a release at 150 is
        // clamped to 30.
        int heldTicks = Math.clamp(player.serverLevel().getGameTime() - hold.startedAt(), 0, MAX_HOLD_TICKS);
        boolean handled = ClassSkillBehaviors.execute(definition.behavior(), player, ClassSkillInputAction.RELEASE, heldTicks);
        ClassTechniqueHudService.sync(player);
        return handled;
    }

    /** Current server-observed hold/charge duration for a skill, in ticks. */
    public static int heldTicks(ServerPlayer player, ResourceLocation skillId) {
        // A matching timed cast takes precedence over a hold, and its value is clamped to the
        // cast's own duration instead of MAX_HOLD_TICKS.
        TimedCast cast = CASTS.get(player.getUUID());
        if (cast != null && cast.skillId().equals(skillId)) {
            return Math.clamp(player.level().getGameTime() - cast.session().startedAt(), 0, cast.session().timing().durationTicks());
        }
        HoldState hold = HOLDS.get(player.getUUID());
        if (hold == null || !hold.skillId().equals(skillId)) return 0;
        return Math.clamp(player.serverLevel().getGameTime() - hold.startedAt(), 0, MAX_HOLD_TICKS);
    }

    public static void clearPlayerState(ServerPlayer player) {
        HOLDS.remove(player.getUUID());
        cancelCast(player);
    }

    public static boolean beginCast(ServerPlayer player, ResourceLocation skillId,
                                     ClassSkillCastTiming timing, CastDriver driver) {
        // Holds and casts are mutually exclusive. A dead or spectating player cannot start a cast.
        if (!player.isAlive() || player.isSpectator() || HOLDS.containsKey(player.getUUID()) || CASTS.containsKey(player.getUUID())) return false;
        // The main-hand item and dimension are captured here, and advanceCast cancels the cast if
        // either changes. The session's third argument is true only for STEEL_WHIRLWIND.
        TimedCast cast = new TimedCast(skillId, new ClassSkillCastSession(timing,
            player.level().getGameTime(), skillId.equals(ClassSkillIds.STEEL_WHIRLWIND)),
            player.getMainHandItem().getItem(), player.level().dimension(), driver);
        CASTS.put(player.getUUID(), cast);
        // Runs the first step on the start tick instead of waiting for the next player tick.
        advanceCast(player, cast, false);
        return true;
    }

    public static boolean hasCast(ServerPlayer player, ResourceLocation skillId) {
        TimedCast cast = CASTS.get(player.getUUID());
        return cast != null && cast.skillId().equals(skillId);
    }

    public static int castDuration(ServerPlayer player, ResourceLocation skillId) {
        TimedCast cast = CASTS.get(player.getUUID());
        return cast != null && cast.skillId().equals(skillId) ? cast.session().timing().durationTicks() : 0;
    }

    public static boolean isCasting(ServerPlayer player) {
        return CASTS.containsKey(player.getUUID()) || HOLDS.containsKey(player.getUUID());
    }

    public static void releaseCast(ServerPlayer player, ResourceLocation skillId) {
        TimedCast cast = CASTS.get(player.getUUID());
        // A release for a skill other than the running cast is ignored.
        if (cast != null && cast.skillId().equals(skillId)) advanceCast(player, cast, true);
    }

    public static void cancelCast(ServerPlayer player) {
        TimedCast cast = CASTS.get(player.getUUID());
        if (cast == null) return;
        long now = player.level().getGameTime();
        // The session is cancelled at the current game time, and its progress at that same time is
        // what the driver receives with Stop.CANCELLED.
        cast.session().cancel(now);
        finishCast(player, cast, ClassSkillCastSession.Stop.CANCELLED, cast.session().progress(now));
    }

    private static void advanceCast(ServerPlayer player, TimedCast cast, boolean released) {
        // Does nothing if this cast is no longer the stored one, for example after it was finished
        // or replaced during a nested call.
        if (CASTS.get(player.getUUID()) != cast) return;
        // Death, spectator mode, a swapped main-hand item, a dimension change or an invalid driver
        // cancels the cast instead of advancing it.
        if (!player.isAlive() || player.isSpectator()
            || player.getMainHandItem().getItem() != cast.item()
            || !player.level().dimension().equals(cast.dimension())
            || !cast.driver().valid()) {
            cancelCast(player);
            return;
        }
        long now = player.level().getGameTime();
        // An explicit release asks the session for a release step, and every other call asks for a
        // tick step. Delivery happens before finishing, so a final step still reaches the driver.
        ClassSkillCastSession.Step step = released ? cast.session().release(now) : cast.session().tick(now);
        if (step.delivers()) cast.driver().deliver(step);
        if (step.stops()) finishCast(player, cast, step.stop(), step.progress());
    }

    private static void finishCast(ServerPlayer player, TimedCast cast,
                                    ClassSkillCastSession.Stop stop, float progress) {
        // Two-argument remove succeeds only if this exact cast is still stored, so finish runs at
        // most once per cast even when cancel and stop paths overlap.
        if (!CASTS.remove(player.getUUID(), cast)) return;
        cast.driver().finish(stop, progress);
    }

    private record HoldState(ResourceLocation skillId, int slotIndex, long startedAt) {}
    private record TimedCast(ResourceLocation skillId, ClassSkillCastSession session,
                             Item item, ResourceKey<Level> dimension, CastDriver driver) {}

    private static void onCastTick(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        TimedCast cast = CASTS.get(player.getUUID());
        if (cast == null) return;
        advanceCast(player, cast, false);
        // During a cast the HUD is resynced on every other player tick.
        if (player.tickCount % 2 == 0) ClassTechniqueHudService.sync(player);
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        // Hold ages are measured against overworld game time.
        long now = event.getServer().overworld().getGameTime();
        // Iterates over a copy because handle with RELEASE removes entries from HOLDS during the
        // loop.
        for (Map.Entry<UUID, HoldState> entry : new ArrayList<>(HOLDS.entrySet())) {
            // Example: a hold started at 100 is still charging at 129 (age 29), so only the HUD is
            // synced. At 130 it is released.
            if (now - entry.getValue().startedAt() < MAX_HOLD_TICKS) {
                var chargingPlayer = event.getServer().getPlayerList().getPlayer(entry.getKey());
                if (chargingPlayer != null) ClassTechniqueHudService.sync(chargingPlayer);
                continue;
            }
            // A full hold is an authoritative release, not a cancellation.
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            // The hold of a player no longer online is dropped without running its behavior.
            if (player == null) {
                HOLDS.remove(entry.getKey());
                continue;
            }
            ClassSkillDefinition definition = ClassSkillRepository.get(entry.getValue().skillId()).orElse(null);
            // A skill missing after a reload loses its hold silently.
            if (definition == null) {
                HOLDS.remove(entry.getKey());
                continue;
            }
            // handle's release path removes the hold itself and runs the behavior with 30 held
            // ticks.
            handle(player, definition, entry.getValue().slotIndex(), ClassSkillInputAction.RELEASE);
        }
    }

    private static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clearPlayerState(player);
    }

    private static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clearPlayerState(player);
    }

    /**
     * Drops all holds and casts without calling any driver's finish.
     */
    private static void onServerStopped(ServerStoppedEvent event) {
        HOLDS.clear();
        CASTS.clear();
    }
}
