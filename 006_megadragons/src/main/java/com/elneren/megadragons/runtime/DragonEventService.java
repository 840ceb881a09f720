/*
 * Runs the overworld dragon encounter from the server tick. One spawned dragon either attacks a
 * single target player in the world until it departs, or guards a lair anchor and is fought there
 * by players holding the defeat quest. All encounter state (phase, active dragon UUID, target,
 * search and combat-phase counters, event anchor) lives in the DragonWorldData fetched per call,
 * and every path reads and writes that one object. tick dispatches an active event to tickActive,
 * which routes to tickWorldAttack or tickLairCombat; both end in tickCombatCadence, which cycles
 * arrival, air attack, landing and ground phases. Departure, death handling and staff-forced
 * starts end or restart the event and fire quest triggers.
 */
package com.elneren.megadragons.runtime;

import com.elneren.megacore.notification.BossVictoryService;
import com.elneren.megacore.quest.QuestMarkerText;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megadragons.MegaDragons;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only service; the private constructor below prevents instances.
 */
public final class DragonEventService {
    /**
     * 36000 ticks is 30 minutes at the standard 20 ticks per second.
     */
    public static final long LAIR_FULL_HEAL_TICKS = 36000L;
    private static final ResourceLocation FIRST_INVESTIGATION_QUEST =
            ResourceLocation.fromNamespaceAndPath("megadragons", "first_appearance");
    private static final int LOST_CONFIRM_TICKS = 60;
    /**
     * Minimum retreat time before a departing dragon may be stored: 160 ticks is 8 seconds, and
     * players must also be past DEPART_CLEAR_DISTANCE_SQUARED.
     */
    private static final int DEPART_MIN_TICKS = 160;
    /**
     * Fallback store time of 45 seconds, which needs players only beyond 80 blocks instead of 120.
     */
    private static final int DEPART_SAFETY_TICKS = 900;
    private static final int MISSING_ENTITY_RECOVERY_TICKS = 300;
    /**
     * Compared against searchTicks in tickLairCombat, which is used there as a no-observer timer:
     * 200 ticks is 10 seconds.
     */
    private static final int LAIR_RESET_TICKS = 200;
    /**
     * The radii below are stored squared so they compare directly with horizontalDistanceSqr or
     * distanceToSqr without a square root. 128 blocks bounds where the world-attack target counts
     * as visible.
     */
    private static final double WORLD_SOFT_RADIUS_SQUARED = 128.0 * 128.0;
    /**
     * Beyond 192 blocks from the event anchor the world attack departs with "encounter_boundary";
     * nearbyParticipants also uses this value, but as a full 3D distance to the target.
     */
    private static final double WORLD_HARD_RADIUS_SQUARED = 192.0 * 192.0;
    private static final double DEPART_CLEAR_DISTANCE_SQUARED = 120.0 * 120.0;
    /**
     * Players within 112 blocks of the lair keep a disengaged guardian from being reset.
     */
    private static final double LAIR_OBSERVER_RADIUS_SQUARED = 112.0 * 112.0;
    private static final double LAIR_REVEAL_RADIUS_SQUARED = 96.0 * 96.0;
    /**
     * Only players within 56 blocks of the lair, with the defeat quest active, are lair combatants
     * or can trigger ground evasion there.
     */
    private static final double LAIR_COMBAT_RADIUS_SQUARED = 56.0 * 56.0;
    /**
     * A non-native-AI guardian farther than 72 blocks from the lair is treated as outside the
     * arena and flown home.
     */
    private static final double LAIR_RETURN_RADIUS_SQUARED = 72.0 * 72.0;
    private static final double WORLD_GROUND_EVASION_DISTANCE = 26.0;
    private static final double LAIR_GROUND_EVASION_DISTANCE = 18.0;
    /**
     * Lair evasion waypoints are pulled back to at most 42 blocks from the lair centre.
     */
    private static final double LAIR_GROUND_EVASION_LIMIT = 42.0;
    /**
     * In-memory only: these statics are not part of DragonWorldData, so the missing-entity count
     * restarts from zero after a server restart.
     */
    private static UUID missingDragon;
    private static int missingDragonTicks;

    private DragonEventService() {
    }

    public static void tick(MinecraftServer server) {
        // The encounter always runs in the overworld, whatever dimension the caller is in.
        ServerLevel level = server.overworld();
        DragonWorldData data = DragonWorldData.get(level);
        List<ServerPlayer> players = activePlayers(server);
        // Returning before advanceActivePlayTick means that counter only moves while at least one
        // living, non-spectator player is in the overworld.
        if (players.isEmpty()) {
            return;
        }
        data.advanceActivePlayTick();
        // Runs every tick that has players, before any event handling, so first-arrival quest
        // progress is caught up even while an event is active.
        reconcileFirstArrival(players, data);
        // An active dragon takes precedence over everything else, including the saga-complete raid
        // path below.
        if (data.activeDragon() != null) {
            tickActive(level, data);
            return;
        }
        DragonEncounterProfile profile = data.currentProfile();
        // Once the saga is complete, only wandering raids run, even if a profile is still present.
        if (data.sagaComplete()) {
            DragonWanderingRaidService.tick(level, data, players);
            return;
        }
        if (profile == null) {
            return;
        }
        if (!DragonQuestActivation.physicalLairRequired(server, profile)) {
            return;
        }
        // A null anchor means the lair is not ready yet; the request is made and the same check
        // repeats on the next tick.
        BlockPos lair = DragonLairPlanningService.readyAnchor(level, profile);
        if (lair == null) {
            DragonLairPlanningService.requestCurrent(level);
            return;
        }
        // The guardian reveal is reached only with no active dragon. It is reached in the AT_LAIR
        // phase and also in LAIR_COMBAT, for example after resetLairAttempt removed the previous
        // guardian.
        if (data.phase() == DragonEncounterPhase.AT_LAIR || data.phase() == DragonEncounterPhase.LAIR_COMBAT) {
            ServerPlayer visitor = nearestLairVisitor(level, lair, profile);
            if (visitor != null) {
                revealLairGuardian(level, data, profile, lair, visitor);
            }
        }
    }

    /** Starts the world attack for a player whose appearance quest is active. */
    static boolean startEvidenceAppearance(ServerPlayer target) {
        // Called for a player whose appearance quest is running; refuses to start unless the phase
        // is WAITING_FOR_ATTACK, no dragon is active and that player's quest status is ACTIVE.
        ServerLevel level = target.serverLevel();
        DragonWorldData data = DragonWorldData.get(level);
        DragonEncounterProfile profile = data.currentProfile();
        if (profile == null || data.phase() != DragonEncounterPhase.WAITING_FOR_ATTACK
                || data.activeDragon() != null
                || QuestProgress.status(target, profile.appearanceQuest()) != QuestStatus.ACTIVE) {
            return false;
        }
        // Without a ready lair anchor the attack cannot pick a spawn side, so planning is
        // requested and false is returned for a later retry.
        BlockPos lair = DragonLairPlanningService.readyAnchor(level, profile);
        if (lair == null) {
            DragonLairPlanningService.requestCurrent(level);
            return false;
        }
        // replay and repeat are both false, so the dragon starts at full health and the bestiary
        // records the encounter.
        boolean started = startWorldAttack(level, data, profile, target, lair, false, false);
        if (started) {
            // The objective sync runs only after a successful spawn, so a failed integration
            // leaves the quest display unchanged.
            DragonEvidenceService.syncAppearanceObjective(level);
        }
        return started;
    }

    /**
     * Staff entry point that forces an appearance. It runs as a test replay when no profile is
     * current or the saga is complete; otherwise it runs as a real attack that is allowed only in
     * the three phases checked below.
     */
    public static boolean forceFirstAppearance(ServerPlayer player) {
        if (!player.serverLevel().dimension().equals(Level.OVERWORLD)) {
            player.displayClientMessage(Component.translatable("message.megadragons.staff.overworld_only"), true);
            return false;
        }
        ServerLevel level = player.serverLevel();
        DragonWorldData data = DragonWorldData.get(level);
        DragonEncounterProfile profile = data.currentProfile();
        // replay is computed before the null profile is replaced, so a replay always runs with
        // FIRST_OMEN when no profile was set.
        boolean replay = profile == null || data.sagaComplete();
        if (profile == null) {
            profile = DragonEncounterProfile.FIRST_OMEN;
        }
        if (!replay) {
            if (data.phase() != DragonEncounterPhase.WAITING_FOR_ATTACK
                    && data.phase() != DragonEncounterPhase.AT_LAIR
                    && data.phase() != DragonEncounterPhase.LAIR_COMBAT) {
                player.displayClientMessage(Component.translatable("message.megadragons.staff.wrong_stage"), true);
                return false;
            }
            // In WAITING_FOR_ATTACK the forcing player must hold the appearance quest; in the lair
            // phases no quest check is made here.
            if (data.phase() == DragonEncounterPhase.WAITING_FOR_ATTACK
                    && QuestProgress.status(player, profile.appearanceQuest()) != QuestStatus.ACTIVE) {
                player.displayClientMessage(Component.translatable("message.megadragons.staff.quest_required"), false);
                return false;
            }
        }
        // Any dragon already running is removed and its event aborted without progress before a
        // new one is spawned, so two managed dragons never overlap.
        if (data.activeDragon() != null) {
            Entity existing = level.getEntity(data.activeDragon());
            if (existing != null) {
                existing.discard();
            }
            data.abortActiveWithoutProgress();
            DragonEncounterHudService.closeAll(level.getServer());
        }
        // Replays skip lair planning entirely and use the preview anchor computed below.
        BlockPos lair = replay ? null : DragonLairPlanningService.readyAnchor(level, profile);
        if (lair == null) {
            if (!replay) {
                DragonLairPlanningService.requestCurrent(level);
                player.displayClientMessage(Component.translatable("message.megadragons.staff.lair_preparing"), true);
                return false;
            }
            // The preview anchor lies 520 blocks along the player's horizontal look direction at
            // the player's Y; looking due east from x = 100 gives an anchor at x = 620, so the
            // dragon spawns between player and anchor.
            Vec3 direction = horizontalDirection(player.getLookAngle());
            BlockPos previewAnchor = BlockPos.containing(
                    player.getX() + direction.x * 520.0,
                    player.getY(),
                    player.getZ() + direction.z * 520.0);
            boolean started = startWorldAttack(level, data, profile, player, previewAnchor, true, false);
            if (started && replay) {
                player.displayClientMessage(Component.translatable("message.megadragons.staff.preview_started"), true);
            }
            return started;
        }
        // Forcing while the dragon sits at its lair counts as a repeat attack, which starts at the
        // stored healed lair health and uses the "same dragon returns" message.
        boolean repeat = data.phase() == DragonEncounterPhase.AT_LAIR || data.phase() == DragonEncounterPhase.LAIR_COMBAT;
        return startWorldAttack(level, data, profile, player, lair, replay, repeat);
    }

    private static boolean startWorldAttack(
            ServerLevel level,
            DragonWorldData data,
            DragonEncounterProfile profile,
            ServerPlayer target,
            BlockPos lair,
            boolean replay,
            boolean repeat) {
        // Counts up to four living, non-spectator players near the target; the value is passed to
        // the spawn adapter.
        int participants = nearbyParticipants(level, target);
        BlockPos spawn = spawnPosition(level, target, lair);
        // A fresh attack starts at full health (ratio 1.0); a repeat from the lair resumes at the
        // healed lair ratio, for example 0.6 of max health.
        float startingHealthRatio = repeat ? data.healedLairHealthRatio() : 1.0F;
        Mob dragon;
        try {
            dragon = IceAndFireDragonAdapter.spawn(
                    level, target, spawn, profile, participants, startingHealthRatio, true);
        } catch (RuntimeException exception) {
            MegaDragons.LOGGER.error("Native dragon integration failed for {}", profile.id(), exception);
            target.displayClientMessage(Component.translatable("message.megadragons.staff.integration_failed"), false);
            return false;
        }
        if (dragon == null) {
            target.displayClientMessage(Component.translatable("message.megadragons.staff.integration_failed"), false);
            return false;
        }
        // Event state is written only after a non-null spawn, so failures leave DragonWorldData
        // unchanged.
        data.beginWorldEvent(dragon.getUUID(), target.getUUID(), target.blockPosition(), replay);
        // Replays are kept out of the bestiary.
        if (!replay) {
            DragonBestiaryService.onEncounter(level, profile);
        }
        DragonEncounterHudService.update(level, dragon);
        announceArrival(level, target, profile, repeat, replay);
        return true;
    }

    private static void revealLairGuardian(
            ServerLevel level,
            DragonWorldData data,
            DragonEncounterProfile profile,
            BlockPos lair,
            ServerPlayer visitor) {
        // If the named-boss preparation at the lair fails, nothing is spawned and the reveal is
        // retried on a later tick.
        if (!DragonBossRewards.prepareNamed(level, lair, profile)) {
            return;
        }
        float startingHealthRatio = data.healedLairHealthRatio();
        // The guardian spawns 8 blocks above the lair anchor, passing false as the last spawn flag
        // where world attacks pass true.
        BlockPos spawn = lair.above(8);
        Mob dragon;
        try {
            dragon = IceAndFireDragonAdapter.spawn(
                    level, visitor, spawn, profile, nearbyParticipants(level, visitor), startingHealthRatio, false);
        } catch (RuntimeException exception) {
            MegaDragons.LOGGER.error("Could not create lair guardian {}", profile.id(), exception);
            visitor.displayClientMessage(Component.translatable("message.megadragons.staff.integration_failed"), false);
            return;
        }
        if (dragon == null) {
            return;
        }
        // Lair combat state is recorded with the visitor as target and the lair as anchor before
        // the dragon is made invulnerable.
        data.beginLairCombat(dragon.getUUID(), visitor.getUUID(), lair, startingHealthRatio);
        DragonBestiaryService.onEncounter(level, profile);
        // Starts invulnerable; tickLairCombat clears this only once a combatant is in range and
        // the dragon is inside the arena.
        dragon.setInvulnerable(true);
        IceAndFireDragonAdapter.roar(dragon);
        level.playSound(null, lair, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 6.0F, 0.72F);
        DragonEncounterHudService.update(level, dragon);
        broadcast(level, Component.translatable("message.megadragons.lair_guardian_awakes", dragon.getDisplayName()));
    }

    private static void tickActive(ServerLevel level, DragonWorldData data) {
        // The UUID is resolved in the overworld only.
        Entity entity = level.getEntity(data.activeDragon());
        if (entity != null) {
            // The missing counter is reset whenever the entity resolves, even if it is dead or not
            // a Mob.
            missingDragonTicks = 0;
        }
        // A dead dragon is finished here if the death event did not already remove it, so death
        // handling also runs from the tick path.
        if (entity instanceof Mob deadDragon && !deadDragon.isAlive()) {
            onManagedDragonDeath(deadDragon);
            return;
        }
        // An entity with the stored UUID that is not a Mob fails both checks and is handled by the
        // missing-entity branch below.
        if (entity instanceof Mob dragon) {
            DragonEncounterHudService.update(level, dragon);
            // Ground-threat pressure is cleared on every airborne tick, so only damage taken while
            // grounded can add up toward an evasion.
            if (!IceAndFireDragonAdapter.isGrounded(dragon)) {
                data.clearGroundThreatPressure();
            }
            if (data.phase() == DragonEncounterPhase.LAIR_COMBAT) {
                // Named-boss preparation is repeated each lair-combat tick, using the dragon's own
                // position if no event anchor is stored.
                DragonBossRewards.prepareNamed(level, data.eventAnchorOr(dragon.blockPosition()), profile(dragon));
                tickLairCombat(level, data, dragon);
            } else {
                tickWorldAttack(level, data, dragon);
            }
            return;
        }
        // The entity is missing here, for example unloaded. The HUD is only suspended and event
        // ticks keep counting. After 300 consecutive missing ticks (15 s at 20 ticks per second)
        // the event is dropped without quest progress.
        DragonEncounterHudService.suspend(level.getServer(), data.activeDragon());
        data.tickEvent();
        // The counter belongs to one dragon UUID; a different active UUID starts it again from
        // zero.
        if (!data.activeDragon().equals(missingDragon)) {
            missingDragon = data.activeDragon();
            missingDragonTicks = 0;
        }
        missingDragonTicks++;
        // After recovery the counter is reset too, so the next event starts counting from zero.
        if (missingDragonTicks >= MISSING_ENTITY_RECOVERY_TICKS) {
            missingDragonTicks = 0;
            DragonEncounterHudService.close(level.getServer(), data.activeDragon());
            data.abortActiveWithoutProgress();
            broadcast(level, Component.translatable("message.megadragons.event_recovered"));
        }
    }

    private static void tickWorldAttack(ServerLevel level, DragonWorldData data, Mob dragon) {
        // The target is resolved from the stored UUID across the whole server; an offline player
        // yields null and ends in departure.
        tickWorldAttack(level, data, dragon, player(level.getServer(), data.activeTarget()));
    }

    /**
     * Package-visible overload that takes the target explicitly. data.tickEvent runs before the
     * retreat check, so the event tick count keeps advancing while the dragon departs.
     */
    static void tickWorldAttack(ServerLevel level, DragonWorldData data, Mob dragon, ServerPlayer target) {
        DragonEncounterProfile profile = profile(dragon);
        data.tickEvent();
        if (data.retreating()) {
            tickDeparture(level, data, dragon, profile);
            return;
        }
        // A target that changed dimension, died or became a spectator ends the attack with
        // "target_invalid".
        boolean validTarget = target != null && target.isAlive()
                && target.serverLevel() == level && !target.isSpectator();
        if (!validTarget) {
            beginDeparture(level, data, dragon, "target_invalid");
            return;
        }
        BlockPos encounterAnchor = data.eventAnchorOr(target.blockPosition());
        double encounterDistance = horizontalDistanceSqr(target.position(), encounterAnchor);
        // Visible needs both: horizontal distance from the event anchor to the target within 128
        // blocks, and a clear line of sight from the dragon.
        boolean visible = encounterDistance <= WORLD_SOFT_RADIUS_SQUARED
                && dragon.getSensing().hasLineOfSight(target);
        // The health check wins over the boundary check. Example: max health 400 and retreat ratio
        // 0.35 give a retreat at 140 health or less; otherwise a target more than 192 blocks from
        // the anchor gives "encounter_boundary".
        String departureReason = dragon.getHealth() <= dragon.getMaxHealth() * profile.retreatHealthRatio()
                ? "health_threshold" : encounterDistance > WORLD_HARD_RADIUS_SQUARED ? "encounter_boundary" : null;
        if (departureReason != null) {
            beginDeparture(level, data, dragon, departureReason);
            return;
        }
        // Native-AI dragons skip evasion, search and cadence; the adapter just keeps them
        // aggressive toward the target.
        if (DragonCombatPresets.nativeAI(dragon)) {
            IceAndFireDragonAdapter.resumeAggression(dragon, target);
            return;
        }
        // A running ground-threat evasion consumes the whole tick.
        if (tickGroundThreatEvasion(level, data, dragon, target, target.blockPosition(), false)) {
            return;
        }
        DragonCombatBrain.observe(dragon, target, visible);
        // Because && binds tighter than ||, the ground case counts as committed only during its
        // first 120 phase ticks; landing and a busy brain always do.
        boolean committed = DragonCombatBrain.busy(dragon)
                || data.combatPhase() == DragonCombatCadence.Phase.LANDING
                || data.combatPhase() == DragonCombatCadence.Phase.GROUND && data.combatPhaseTicks() < 120;
        // The search starts only when the target is neither visible nor recently seen and the
        // dragon is not committed.
        if (!visible && !DragonCombatBrain.visibleRecently(dragon) && !committed) {
            // On the first search tick the last known position falls back to the target's current
            // block if none is stored, and the cadence is forced back to AIR_ATTACK with no
            // waypoint.
            if (data.searchTicks() == 0) {
                BlockPos lastKnown = data.lastKnownTarget() == null ? target.blockPosition() : data.lastKnownTarget();
                data.beginSearch(lastKnown);
                data.beginCombatPhase(DragonCombatCadence.Phase.AIR_ATTACK, null);
                target.displayClientMessage(Component.translatable("message.megadragons.contact_broken"), true);
            } else {
                data.continueSearch();
            }
            IceAndFireDragonAdapter.suspendAggression(dragon);
            tickSearch(level, dragon, data, profile);
            // The search ends in departure once searchTicks reaches the profile's search duration,
            // for example 600 ticks, which is 30 seconds.
            if (data.searchTicks() >= profile.searchDurationTicks()) {
                beginDeparture(level, data, dragon, "search_expired");
            }
            return;
        }
        if (data.searchTicks() > 0) {
            target.displayClientMessage(Component.translatable("message.megadragons.contact_restored"), true);
        }
        // The search is cleared only on a visible tick, with the target's current block as the new
        // last known position.
        if (visible) {
            data.clearSearch(target.blockPosition());
        }
        tickCombatCadence(level, data, dragon, target, target.blockPosition(), profile, false);
    }

    private static void tickLairCombat(ServerLevel level, DragonWorldData data, Mob dragon) {
        DragonEncounterProfile profile = profile(dragon);
        // The arena centre is the stored event anchor, falling back to the dragon's own position.
        BlockPos lair = data.eventAnchorOr(dragon.blockPosition());
        data.tickEvent();
        ServerPlayer observer = nearestPlayer(level, lair, LAIR_OBSERVER_RADIUS_SQUARED);
        // A target the combat brain has locked takes precedence; otherwise the nearest
        // defeat-quest holder within 56 blocks is chosen.
        ServerPlayer target = DragonCombatBrain.lockedTarget(level, dragon);
        if (target == null) {
            target = nearestCombatant(level, lair, profile);
        }
        boolean dragonOutside = !DragonCombatPresets.nativeAI(dragon)
                && horizontalDistanceSqr(dragon.position(), lair) > LAIR_RETURN_RADIUS_SQUARED;
        // Disengage path: the guardian is made invulnerable, brought back to AIR_ATTACK and,
        // unless it runs native AI, flown to a point 22 blocks above the lair centre.
        if (target == null || dragonOutside) {
            DragonCombatBrain.cancel(dragon, target == null ? "target_invalid" : "arena_boundary");
            if (data.combatPhase() != DragonCombatCadence.Phase.AIR_ATTACK) {
                data.beginCombatPhase(DragonCombatCadence.Phase.AIR_ATTACK, null);
            }
            dragon.setInvulnerable(true);
            IceAndFireDragonAdapter.suspendAggression(dragon);
            Vec3 home = new Vec3(lair.getX() + 0.5, lair.getY() + 22.0, lair.getZ() + 0.5);
            if (!DragonCombatPresets.nativeAI(dragon)) {
                IceAndFireDragonAdapter.flyToward(dragon, home, 1.05);
            }
            // The search counter is reused as a no-observer timer: it runs only while nobody is
            // within 112 blocks and is cleared as soon as someone is.
            if (observer == null) {
                if (data.searchTicks() == 0) {
                    data.beginSearch(lair);
                } else {
                    data.continueSearch();
                }
            } else if (data.searchTicks() > 0) {
                data.clearSearch(observer.blockPosition());
            }
            // After 200 ticks (10 s) with no observer, the guardian is removed and the lair
            // attempt reset, and tick can reveal it again for the next visitor.
            if (observer == null && data.searchTicks() >= LAIR_RESET_TICKS) {
                DragonEncounterHudService.close(dragon);
                dragon.discard();
                data.resetLairAttempt();
            }
            return;
        }
        if (data.searchTicks() > 0) {
            data.clearSearch(target.blockPosition());
        }
        // The only place the guardian becomes damageable, once a target exists and it is inside
        // the 72-block arena.
        dragon.setInvulnerable(false);
        if (DragonCombatPresets.nativeAI(dragon)) {
            IceAndFireDragonAdapter.resumeAggression(dragon, target);
            return;
        }
        if (tickGroundThreatEvasion(level, data, dragon, target, lair, true)) {
            return;
        }
        // Unlike the world attack, visibility here is line of sight alone, with no distance limit.
        boolean visible = dragon.getSensing().hasLineOfSight(target);
        DragonCombatBrain.observe(dragon, target, visible);
        // Same committed rule as the world attack, written negated: it breaks away only when
        // unseen, not seen recently, the brain is idle, and it is neither landing nor in its first
        // 120 ground ticks.
        if (!visible && !DragonCombatBrain.visibleRecently(dragon) && !DragonCombatBrain.busy(dragon)
                && data.combatPhase() != DragonCombatCadence.Phase.LANDING
                && (data.combatPhase() != DragonCombatCadence.Phase.GROUND || data.combatPhaseTicks() >= 120)) {
            if (data.combatPhase() != DragonCombatCadence.Phase.AIR_ATTACK) {
                data.beginCombatPhase(DragonCombatCadence.Phase.AIR_ATTACK, null);
            }
            IceAndFireDragonAdapter.suspendAggression(dragon);
            // The breakaway circles the brain's last seen position instead of starting a search.
            tickReposition(level, dragon, BlockPos.containing(DragonCombatBrain.lastSeen(dragon)),
                    data.eventTicks(), profile, DragonEncounterRhythm.Phase.BREAKAWAY);
            return;
        }
        tickCombatCadence(level, data, dragon, target, lair, profile, true);
    }

    /**
     * Records damage taken by a settled grounded dragon and, when the ground threat is triggered,
     * sends it airborne to an evasion waypoint away from the attacker.
     */
    static void onManagedDragonDamaged(Mob dragon, ServerPlayer attacker, float acceptedDamage) {
        // Ignores damage outside a server level, non-positive damage and native-AI dragons, which
        // handle their own movement.
        if (!(dragon.level() instanceof ServerLevel level)
                || acceptedDamage <= 0.0F
                || DragonCombatPresets.nativeAI(dragon)) {
            return;
        }
        DragonWorldData data = DragonWorldData.get(level);
        DragonEncounterProfile profile = profile(dragon);
        // Evasion is considered only for the active, non-retreating dragon while grounded, at
        // least 120 ticks into its combat phase and with an idle combat brain.
        if (data.activeDragon() == null || !data.activeDragon().equals(dragon.getUUID()) || data.retreating()
                || !IceAndFireDragonAdapter.isGrounded(dragon) || data.combatPhaseTicks() < 120
                || DragonCombatBrain.busy(dragon)) {
            return;
        }
        // With world protection on, a hit that would take health to or below the retreat ratio
        // does not start an evasion. Example: max 400, ratio 0.35, health 150, hit 15 leaves 135,
        // which is at or below 140, so the method returns.
        if (IceAndFireDragonAdapter.isWorldProtected(dragon)
                && dragon.getHealth() - acceptedDamage <= dragon.getMaxHealth() * profile.retreatHealthRatio()) {
            return;
        }
        if (data.phase() != DragonEncounterPhase.WORLD_ATTACK && data.phase() != DragonEncounterPhase.LAIR_COMBAT) {
            return;
        }
        BlockPos encounterAnchor = data.eventAnchorOr(dragon.blockPosition());
        boolean lairCombat = data.phase() == DragonEncounterPhase.LAIR_COMBAT;
        // In lair combat only attackers with an active defeat quest within 56 blocks of the anchor
        // count.
        if (lairCombat && (QuestProgress.status(attacker, profile.defeatQuest()) != QuestStatus.ACTIVE
                || horizontalDistanceSqr(attacker.position(), encounterAnchor) > LAIR_COMBAT_RADIUS_SQUARED)) {
            return;
        }
        // The waypoint is computed on every qualifying hit; recordGroundThreat decides from the
        // damage and max health whether this hit triggers the evasion.
        BlockPos waypoint = groundEvasionWaypoint(level, dragon, attacker, encounterAnchor, lairCombat);
        if (data.recordGroundThreat(acceptedDamage, dragon.getMaxHealth(), waypoint)) {
            IceAndFireDragonAdapter.suspendAggression(dragon);
            IceAndFireDragonAdapter.roar(dragon);
            IceAndFireDragonAdapter.flyToward(dragon, Vec3.atCenterOf(waypoint), 1.15);
        }
    }

    private static boolean tickGroundThreatEvasion(
            ServerLevel level,
            DragonWorldData data,
            Mob dragon,
            ServerPlayer target,
            BlockPos combatAnchor,
            boolean lairCombat) {
        // Returns true whenever it handled the tick, so callers skip the rest of their combat
        // logic.
        BlockPos waypoint = data.groundThreatWaypoint();
        if (waypoint == null) {
            return false;
        }
        // A stored waypoint with evasion no longer active means the evasion has ended: it is
        // finished once and the dragon immediately tries to land near the combat anchor.
        if (!data.groundThreatEvasionActive()) {
            data.finishGroundThreatEvasion();
            beginLanding(level, data, dragon, target, combatAnchor, lairCombat);
            return true;
        }
        IceAndFireDragonAdapter.suspendAggression(dragon);
        IceAndFireDragonAdapter.flyToward(dragon, Vec3.atCenterOf(waypoint), 1.15);
        return true;
    }

    /** Alternates air attacks with landing and ground combat phases. */
    static void tickCombatCadence(
            ServerLevel level,
            DragonWorldData data,
            Mob dragon,
            ServerPlayer target,
            BlockPos combatAnchor,
            DragonEncounterProfile profile,
            boolean lairCombat) {
        // Phase and elapsed ticks are read once at entry, so a phase change made during this call
        // takes effect on the next tick.
        var phase = data.combatPhase();
        int elapsedTicks = data.combatPhaseTicks();
        boolean visible = dragon.getSensing().hasLineOfSight(target);
        DragonCombatBrain.observe(dragon, target, visible);
        if (phase == DragonCombatCadence.Phase.ARRIVAL) {
            IceAndFireDragonAdapter.suspendAggression(dragon);
            // ARRIVAL circles a maneuver anchor, falling back to the combat anchor, with
            // aggression suspended until the phase expires.
            BlockPos maneuverAnchor = data.maneuverAnchorOr(-1, combatAnchor);
            tickReposition(
                    level,
                    dragon,
                    maneuverAnchor,
                    data.eventTicks(),
                    profile,
                    DragonEncounterRhythm.Phase.ARRIVAL);
            if (DragonCombatCadence.phaseExpired(phase, elapsedTicks, lairCombat)) {
                beginAirAttack(data, dragon, target);
            }
            return;
        }
        if (phase == DragonCombatCadence.Phase.AIR_ATTACK) {
            IceAndFireDragonAdapter.resumeAggression(dragon, target);
            BlockPos takeoff = data.combatWaypoint();
            // During the first 40 ticks of an air attack the idle dragon climbs toward its takeoff
            // point while more than one block below it. Example: takeoff at Y 70, dragon at Y
            // 68.5, which is below 69, so it keeps climbing.
            if (!DragonCombatBrain.busy(dragon)
                    && takeoff != null
                    && elapsedTicks < 40
                    && dragon.getY() < takeoff.getY() - 1) {
                IceAndFireDragonAdapter.flyToward(dragon, Vec3.atCenterOf(takeoff), 1.0);
                return;
            }
            boolean expired = DragonCombatCadence.phaseExpired(phase, elapsedTicks, lairCombat);
            // The last argument lets the brain start new actions only while the phase has not
            // expired.
            DragonCombatBrain.tick(dragon, target, visible, false, !expired);
            if (DragonCombatBrain.busy(dragon)) {
                return;
            }
            // A dragon found grounded in the air phase goes straight to landing selection.
            if (IceAndFireDragonAdapter.isGrounded(dragon)) {
                beginLanding(level, data, dragon, target, combatAnchor, lairCombat);
            } else if (!expired && (!visible || DragonCombatBrain.airAttackAvailable(dragon, target))) {
                IceAndFireDragonAdapter.resumeAggression(dragon, target);
                tickReposition(
                        level,
                        dragon,
                        BlockPos.containing(DragonCombatBrain.lastSeen(dragon)),
                        data.eventTicks(),
                        profile,
                        DragonEncounterRhythm.Phase.BREAKAWAY);
            } else {
                beginLanding(level, data, dragon, target, combatAnchor, lairCombat);
            }
            return;
        }
        if (phase == DragonCombatCadence.Phase.LANDING) {
            boolean timedOut = DragonCombatCadence.phaseExpired(phase, elapsedTicks, lairCombat);
            BlockPos landing = data.combatWaypoint();
            boolean stalled = landing != null && DragonFlightNavigation.stalled(dragon, Vec3.atBottomCenterOf(landing));
            // Any of timeout, stalled progress, no waypoint or an unsafe area aborts the landing.
            // The waypoint is rejected in the landing planner and the dragon returns to the air;
            // the log label "unsafe_area" also covers a missing waypoint.
            if (timedOut || stalled || landing == null || !safeLandingArea(level, dragon, landing)) {
                if (landing != null) {
                    DragonLandingPlanner.reject(dragon, landing);
                }
                MegaDragons.LOGGER.info(
                        "Dragon landing aborted dragon={} target={} reason={}",
                        dragon.getUUID(),
                        landing,
                        timedOut ? "timeout" : stalled ? "no_progress" : "unsafe_area");
                beginAirAttack(data, dragon, target);
                return;
            }
            IceAndFireDragonAdapter.suspendAggression(dragon);
            // Ground combat starts only when landToward reports the landing done; the timeout flag
            // is passed through to it.
            if (IceAndFireDragonAdapter.landToward(dragon, Vec3.atBottomCenterOf(landing), 0.92, timedOut)) {
                beginGroundCombat(data, dragon, target);
            }
            return;
        }
        // Every phase not matched above, which includes GROUND, is handled as ground combat.
        IceAndFireDragonAdapter.holdGrounded(dragon);
        BlockPos heldGround = data.combatWaypoint();
        // If an idle dragon has lifted more than one block above its held ground, it goes back to
        // LANDING at the same point. Example: held at Y 64, dragon at Y 65.5, which is above 65.
        if (!dragon.onGround()
                && heldGround != null
                && dragon.getY() > heldGround.getY() + 1.0
                && !DragonCombatBrain.busy(dragon)) {
            data.beginCombatPhase(DragonCombatCadence.Phase.LANDING, heldGround);
            DragonFlightNavigation.resetProgress(dragon);
            return;
        }
        IceAndFireDragonAdapter.resumeAggression(dragon, target);
        boolean expired = DragonCombatCadence.phaseExpired(phase, elapsedTicks, lairCombat);
        DragonCombatBrain.tick(dragon, target, visible, true, !expired);
        // On expiry the dragon takes off only once the brain finishes its current action.
        if (expired && !DragonCombatBrain.busy(dragon)) {
            beginAirAttack(data, dragon, target);
        }
    }

    private static void beginAirAttack(DragonWorldData data, Mob dragon, ServerPlayer target) {
        // The takeoff point is 6 blocks above the current block; AIR_ATTACK climbs toward it
        // during its first 40 ticks.
        BlockPos takeoff = dragon.blockPosition().above(6);
        data.beginCombatPhase(DragonCombatCadence.Phase.AIR_ATTACK, takeoff);
        IceAndFireDragonAdapter.beginAirAttack(dragon);
        IceAndFireDragonAdapter.resumeAggression(dragon, target);
        IceAndFireDragonAdapter.flyToward(dragon, Vec3.atCenterOf(takeoff), 1.0);
    }

    private static void beginLanding(
            ServerLevel level,
            DragonWorldData data,
            Mob dragon,
            ServerPlayer target,
            BlockPos combatAnchor,
            boolean lairCombat) {
        // Without line of sight no landing is chosen; the dragon stays in or enters AIR_ATTACK and
        // circles the last seen position.
        if (!dragon.getSensing().hasLineOfSight(target)) {
            if (data.combatPhase() != DragonCombatCadence.Phase.AIR_ATTACK) {
                beginAirAttack(data, dragon, target);
            }
            tickReposition(
                    level,
                    dragon,
                    BlockPos.containing(DragonCombatBrain.lastSeen(dragon)),
                    data.eventTicks(),
                    profile(dragon),
                    DragonEncounterRhythm.Phase.BREAKAWAY);
            return;
        }
        // With no usable landing point, the dragon starts a new air attack and tries again when
        // that phase ends.
        BlockPos landing = selectLandingPoint(level, dragon, target, combatAnchor, lairCombat);
        if (landing == null) {
            beginAirAttack(data, dragon, target);
            MegaDragons.LOGGER.debug(
                    "Dragon landing deferred: no clear supported area dragon={} anchor={}",
                    dragon.getUUID(),
                    combatAnchor);
            return;
        }
        data.beginCombatPhase(DragonCombatCadence.Phase.LANDING, landing);
        // Progress tracking is reset so stall detection in the LANDING branch measures only this
        // approach.
        DragonFlightNavigation.resetProgress(dragon);
        MegaDragons.LOGGER.info(
                "Dragon landing selected dragon={} player={} target={} distance={}",
                dragon.getUUID(),
                target.getScoreboardName(),
                landing,
                Math.sqrt(horizontalDistanceSqr(target.position(), landing)));
        IceAndFireDragonAdapter.suspendAggression(dragon);
    }

    private static void beginGroundCombat(DragonWorldData data, Mob dragon, ServerPlayer target) {
        IceAndFireDragonAdapter.holdGrounded(dragon);
        // The dragon's current block becomes the held-ground waypoint that the GROUND branch
        // compares heights against.
        data.beginCombatPhase(DragonCombatCadence.Phase.GROUND, dragon.blockPosition());
        MegaDragons.LOGGER.info(
                "Dragon landing completed dragon={} position={}",
                dragon.getUUID(),
                dragon.position());
        IceAndFireDragonAdapter.resumeAggression(dragon, target);
    }

    static BlockPos selectLandingPoint(
            ServerLevel level,
            Mob dragon,
            ServerPlayer player,
            BlockPos combatAnchor,
            boolean lairCombat) {
        // Package-visible delegate to the landing planner.
        return DragonLandingPlanner.select(level, dragon, player, combatAnchor, lairCombat);
    }

    private static BlockPos surfacePosition(ServerLevel level, double x, double z) {
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockX, blockZ);
        return new BlockPos(blockX, surface, blockZ);
    }

    static boolean safeLandingArea(ServerLevel level, Mob dragon, BlockPos candidate) {
        // Package-visible delegate; also checked on every LANDING tick.
        return DragonLandingPlanner.safeArea(level, dragon, candidate);
    }

    /** Whether the managed dragon should stay in its ground combat position; native-AI dragons never do. */
    public static boolean holdsGroundPosition(Mob dragon) {
        if (DragonCombatPresets.nativeAI(dragon)) {
            return false;
        }
        // The dragon must also pass isExpectedManagedDragon, so a stray entity of the same kind
        // does not get pinned in place.
        if (!(dragon.level() instanceof ServerLevel level) || !isExpectedManagedDragon(dragon)) {
            return false;
        }
        DragonWorldData data = DragonWorldData.get(level);
        // Requires all five: it is the active UUID, not retreating, not evading, in the GROUND
        // cadence phase, and in a world-attack or lair-combat encounter.
        return dragon.getUUID().equals(data.activeDragon())
                && !data.retreating()
                && !data.groundThreatEvasionActive()
                && data.combatPhase() == DragonCombatCadence.Phase.GROUND
                && (data.phase() == DragonEncounterPhase.WORLD_ATTACK
                || data.phase() == DragonEncounterPhase.LAIR_COMBAT);
    }

    private static BlockPos groundEvasionWaypoint(
            ServerLevel level,
            Mob dragon,
            ServerPlayer attacker,
            BlockPos encounterAnchor,
            boolean lairCombat) {
        // The direction points horizontally from the attacker to the dragon, so the dragon flees
        // away from the hit.
        Vec3 away = new Vec3(dragon.getX() - attacker.getX(), 0.0, dragon.getZ() - attacker.getZ());
        // When the two stand within 0.1 blocks horizontally, a fixed per-dragon angle from the
        // UUID hash is used. Example: floorMod gives 1024, which is π/2, so the direction becomes
        // (0, 0, 1).
        if (away.horizontalDistanceSqr() < 0.01) {
            double angle = Math.floorMod(dragon.getUUID().hashCode(), 4096)
                    * (Math.PI * 2.0 / 4096.0);
            away = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
        } else {
            away = away.normalize();
        }
        double distance = lairCombat ? LAIR_GROUND_EVASION_DISTANCE : WORLD_GROUND_EVASION_DISTANCE;
        double x = dragon.getX() + away.x * distance;
        double z = dragon.getZ() + away.z * distance;
        // In lair combat the point is pulled back onto a 42-block circle around the anchor centre.
        // Example: anchor (0, 0) and computed point (50.5, 0.5) give an offset of 50, which is
        // clamped to (42.5, 0.5).
        if (lairCombat) {
            Vec3 fromLair = new Vec3(x - (encounterAnchor.getX() + 0.5), 0.0, z - (encounterAnchor.getZ() + 0.5));
            if (fromLair.horizontalDistanceSqr() > LAIR_GROUND_EVASION_LIMIT * LAIR_GROUND_EVASION_LIMIT) {
                Vec3 bounded = fromLair.normalize().scale(LAIR_GROUND_EVASION_LIMIT);
                x = encounterAnchor.getX() + 0.5 + bounded.x;
                z = encounterAnchor.getZ() + 0.5 + bounded.z;
            }
        }
        int surface = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.floor(x),
                Mth.floor(z));
        // The waypoint is at least 18 above the surface and 14 above the dragon. Example: surface
        // 64 and dragon at Y 70 give max(82, 84) = 84.
        double y = Math.max(surface + 18.0, dragon.getY() + 14.0);
        return BlockPos.containing(x, y, z);
    }

    private static void tickSearch(
            ServerLevel level,
            Mob dragon,
            DragonWorldData data,
            DragonEncounterProfile profile) {
        BlockPos lastKnown = data.lastKnownTarget();
        // Without a last known position the dragon gets no movement order this tick.
        if (lastKnown == null) {
            return;
        }
        int[][] offsets = profile.behavior() == DragonEncounterProfile.Behavior.HUNTER
                ? new int[][]{{0, 0}, {18, -12}, {-18, 12}}
                : new int[][]{{0, 0}, {22, 14}, {-22, -14}};
        // The dragon sweeps three points around the last known position, changing every 80 search
        // ticks. Example: searchTicks 170 gives 170 / 80 = 2, so the third offset is used.
        int index = Math.floorMod(data.searchTicks() / 80, offsets.length);
        double x = lastKnown.getX() + 0.5 + offsets[index][0];
        double z = lastKnown.getZ() + 0.5 + offsets[index][1];
        int surface = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
        // HUNTER profiles search low at 13 blocks above the surface; all others at 22.
        double height = profile.behavior() == DragonEncounterProfile.Behavior.HUNTER ? 13.0 : 22.0;
        IceAndFireDragonAdapter.flyToward(dragon, new Vec3(x, surface + height, z), 1.0);
    }

    private static void tickReposition(
            ServerLevel level,
            Mob dragon,
            BlockPos anchor,
            int eventTicks,
            DragonEncounterProfile profile,
            DragonEncounterRhythm.Phase phase) {
        // Negative cycle indices are clamped to zero, so the angle never runs backward from the
        // base.
        int cycleIndex = Math.max(0, DragonEncounterRhythm.cycleIndex(eventTicks, profile));
        int uuidHash = dragon.getUUID().hashCode();
        // Each dragon gets a stable start angle from its UUID hash, and the hash's lowest bit
        // picks clockwise or counter-clockwise; each rhythm cycle then turns the point by 1.35
        // radians.
        double baseAngle = Math.floorMod(uuidHash, 4096) * (Math.PI * 2.0 / 4096.0);
        double turnDirection = (uuidHash & 1) == 0 ? 1.0 : -1.0;
        double angle = baseAngle + turnDirection * cycleIndex * 1.35;
        // Example: attack radius 40 gives 28 during ARRIVAL (the larger of 22 and 0.7 × 40) and 40
        // otherwise.
        double radius = phase == DragonEncounterRhythm.Phase.ARRIVAL
                ? Math.max(22.0, profile.attackRadius() * 0.7)
                : profile.attackRadius();
        double x = anchor.getX() + 0.5 + Math.cos(angle) * radius;
        double z = anchor.getZ() + 0.5 + Math.sin(angle) * radius;
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
        double height = switch (profile.behavior()) {
            case HUNTER -> 14.0;
            case DIVER -> 16.0;
            default -> 20.0;
        };
        if (phase == DragonEncounterRhythm.Phase.ARRIVAL) {
            // ARRIVAL lowers the height by 3 but not below 13: HUNTER 14 → 13, DIVER 16 → 13,
            // others 20 → 17.
            height = Math.max(13.0, height - 3.0);
        }
        // The target height is the higher of the terrain-based and anchor-based heights, so flying
        // over a valley does not drop the dragon below the anchor level.
        IceAndFireDragonAdapter.flyToward(
                dragon,
                new Vec3(x, Math.max(surface + height, anchor.getY() + height), z),
                profile.behavior() == DragonEncounterProfile.Behavior.DIVER ? 1.05 : 0.9);
    }

    private static void beginDeparture(
            ServerLevel level,
            DragonWorldData data,
            Mob dragon,
            String reason) {
        // The brain is cancelled on every call, even for a dragon that is already retreating.
        DragonCombatBrain.cancel(dragon, "encounter_departure");
        // Only the first call logs, stores the reason in the entity's persistent data and starts
        // the retreat, so repeated calls are harmless.
        if (data.retreating()) {
            return;
        }
        MegaDragons.LOGGER.info(
                "DRAGON_DEPARTURE dragon={} profile={} reason={} eventTicks={} searchTicks={} health={}/{} phase={} position={}",
                dragon.getUUID(), profile(dragon), reason,
                data.eventTicks(), data.searchTicks(),
                dragon.getHealth(), dragon.getMaxHealth(),
                data.combatPhase(), dragon.position());
        dragon.getPersistentData().putString("megadragons_departure_reason", reason);
        data.beginRetreat();
        IceAndFireDragonAdapter.suspendAggression(dragon);
        // A departing dragon is protected and invulnerable, so it cannot be killed on the way out.
        IceAndFireDragonAdapter.setWorldProtected(dragon, true);
        dragon.setInvulnerable(true);
        IceAndFireDragonAdapter.roar(dragon);
        broadcast(level, Component.translatable("message.megadragons.dragon_retreats_to_lair"));
    }

    private static void tickDeparture(
            ServerLevel level,
            DragonWorldData data,
            Mob dragon,
            DragonEncounterProfile profile) {
        BlockPos lair = DragonLairPlanningService.readyAnchor(level, profile);
        if (lair == null) {
            // Without a ready lair the dragon flies toward a point 160 blocks in the +z direction
            // from the event anchor.
            lair = data.eventAnchorOr(dragon.blockPosition()).offset(0, 0, 160);
        }
        Vec3 direction = new Vec3(
                lair.getX() + 0.5 - dragon.getX(),
                0.0,
                lair.getZ() + 0.5 - dragon.getZ());
        direction = horizontalDirection(direction);
        if (DragonCombatPresets.nativeAI(dragon)) {
            DragonNativeDeparture.tick(dragon, direction);
        } else {
            // A non-native dragon is re-aimed each tick at a point 128 blocks ahead and 34 blocks
            // above its current position, so it keeps climbing while it leaves.
            Vec3 waypoint = dragon.position().add(direction.x * 128.0, 34.0, direction.z * 128.0);
            IceAndFireDragonAdapter.flyToward(dragon, waypoint, 1.25);
        }
        // Uses 3D distance to every living non-spectator player; with no such player, allMatch is
        // true and the dragon can be stored at once after the minimum time.
        boolean clearOfPlayers = allPlayersFartherThan(level, dragon, DEPART_CLEAR_DISTANCE_SQUARED);
        boolean safeToStore = data.retreatTicks() >= DEPART_MIN_TICKS && clearOfPlayers;
        boolean safetyStore = data.retreatTicks() >= DEPART_SAFETY_TICKS
                && allPlayersFartherThan(level, dragon, 80.0 * 80.0);
        if (safeToStore || safetyStore) {
            // The stored health is clamped between the retreat ratio and 1. Example: health 60 of
            // 300 is 0.2, raised to 0.35 for a ratio of 0.35; a max health of zero or less skips
            // the division.
            float ratio = dragon.getMaxHealth() <= 0.0F
                    ? profile.retreatHealthRatio()
                    : Mth.clamp(dragon.getHealth() / dragon.getMaxHealth(), profile.retreatHealthRatio(), 1.0F);
            // The entity is removed before finishWorldDeparture so the next tick finds no live
            // dragon for the finished event.
            dragon.discard();
            finishWorldDeparture(level, data, profile, ratio);
        }
    }

    private static void finishWorldDeparture(
            ServerLevel level,
            DragonWorldData data,
            DragonEncounterProfile profile,
            float healthRatio) {
        boolean replay = data.testReplay();
        boolean repeatedAttack = data.worldAttackStartedFromLair();
        // The HUD is closed while activeDragon is still readable, before finishWorldRetreat runs.
        DragonEncounterHudService.close(level.getServer(), data.activeDragon());
        // Appearance quest progress is granted only for a real first appearance, not for replays
        // or repeat attacks started from the lair.
        if (!replay && !repeatedAttack) {
            triggerForAll(level, profile.appearanceTrigger());
        }
        data.finishWorldRetreat(healthRatio);
        if (replay) {
            broadcast(level, Component.translatable("message.megadragons.test_replay_finished"));
        } else {
            broadcast(level, Component.translatable(
                    "message.megadragons.appearance_finished",
                    Component.translatable(profile.nameKey())));
        }
    }

    /** Advances the first investigation quest once the first dragon has been encountered and moved on. */
    private static void reconcileFirstArrival(List<ServerPlayer> players, DragonWorldData data) {
        // Nothing happens until bit 0 of the encountered mask is set.
        if ((data.encounteredMask() & 1) == 0) {
            return;
        }
        // Progress is given once the encounter has reached the lair or a later dragon is current.
        if (data.phase() == DragonEncounterPhase.AT_LAIR || data.currentDragonIndex() > 0) {
            progressFirstArrival(players);
        }
    }

    private static void progressFirstArrival(List<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            // Only players whose first investigation quest is active and still at step 0 receive
            // the trigger.
            if (QuestProgress.status(player, FIRST_INVESTIGATION_QUEST) == QuestStatus.ACTIVE
                    && QuestProgress.current(player, FIRST_INVESTIGATION_QUEST) == 0) {
                QuestService.onExternalTrigger(
                        player, DragonEncounterProfile.FIRST_OMEN.appearanceTrigger());
            }
        }
    }

    /** Handles the death of a dragon managed by this event. */
    public static void onManagedDragonDeath(Mob dragon) {
        // Death handling needs a server level; on the client nothing happens.
        if (!(dragon.level() instanceof ServerLevel level)) {
            return;
        }
        DragonCombatBrain.cancel(dragon, "dragon_dead");
        // Wandering raids get the first chance to claim the death; if they do, nothing else runs.
        if (DragonWanderingRaidService.onDeath(dragon)) {
            return;
        }
        DragonWorldData data = DragonWorldData.get(level);
        // A dead dragon that is not the active one is just removed, with no progress.
        if (!dragon.getUUID().equals(data.activeDragon())) {
            dragon.discard();
            return;
        }
        // An active UUID that fails the profile and type check aborts the event without progress.
        if (!isExpectedManagedDragon(dragon)) {
            DragonEncounterHudService.close(dragon);
            data.abortActiveWithoutProgress();
            dragon.discard();
            return;
        }
        DragonEncounterProfile profile = profile(dragon);
        // Killing the dragon during a world attack counts as a departure at the retreat ratio, not
        // as a defeat.
        if (data.phase() == DragonEncounterPhase.WORLD_ATTACK) {
            dragon.discard();
            finishWorldDeparture(level, data, profile, profile.retreatHealthRatio());
            return;
        }
        // In other phases the dead entity is neither removed nor counted.
        if (data.phase() != DragonEncounterPhase.LAIR_COMBAT) {
            return;
        }
        BlockPos lair = data.eventAnchorOr(dragon.blockPosition());
        ServerPlayer combatant = nearestCombatant(level, lair, profile);
        // A defeat needs a combatant with an active defeat quest within 56 blocks; without one,
        // the lair attempt resets.
        if (combatant == null) {
            DragonEncounterHudService.close(dragon);
            data.resetLairAttempt();
            dragon.discard();
            return;
        }
        DragonEncounterHudService.close(dragon);
        BlockPos rewardNest = DragonCompanionService.scaleShardDropPosition(level, lair, profile);
        // If the victory drop fails, the event is aborted without progress and none of the rewards
        // or triggers below run.
        if (!DragonScaleShardDropService.dropNamedVictory(level, dragon, rewardNest, combatant)) {
            data.abortActiveWithoutProgress();
            dragon.discard();
            return;
        }
        DragonCompanionService.onDragonDefeated(level, lair, profile);
        DragonBossRewards.namedVictory(level, profile);
        triggerForAll(level, profile.defeatedTrigger());
        BossVictoryService.confirm(dragon, new BossVictoryService.Descriptor(
                "megadragons:" + profile.id(),
                QuestMarkerText.compose(profile.nameKey()),
                "",
                false));
        // Completion is recorded after all triggers and rewards, just before the entity is
        // removed.
        data.completeCurrentDragon();
        DragonBestiaryService.onProgressChanged(level);
        dragon.discard();
        broadcast(level, Component.translatable(
                "message.megadragons.dragon_defeated_claim_egg",
                Component.translatable(profile.nameKey())));
    }

    /** Whether the dragon is the one this event or a wandering raid currently expects to manage. */
    static boolean isExpectedManagedDragon(Mob dragon) {
        // Raid dragons are accepted first, without the active-event checks below.
        if (DragonWanderingRaidService.isExpected(dragon)) {
            return true;
        }
        if (!(dragon.level() instanceof ServerLevel level)) {
            return false;
        }
        DragonWorldData data = DragonWorldData.get(level);
        UUID active = data.activeDragon();
        DragonEncounterProfile current = data.currentProfile();
        DragonEncounterProfile tagged = IceAndFireDragonAdapter.profile(dragon);
        // All must hold: the dragon is the active UUID, a profile is current, the dragon's tagged
        // profile is that same instance, and its registered entity type matches the profile's.
        return active != null && active.equals(dragon.getUUID())
                && current != null
                && tagged == current
                && current.entityType().equals(BuiltInRegistries.ENTITY_TYPE.getKey(dragon.getType()));
    }

    private static void announceArrival(
            ServerLevel level,
            ServerPlayer target,
            DragonEncounterProfile profile,
            boolean repeat,
            boolean replay) {
        // The growl plays at the target's position with volume 2 and pitch 0.78.
        level.playSound(
                null,
                target.blockPosition(),
                SoundEvents.ENDER_DRAGON_GROWL,
                SoundSource.HOSTILE,
                2.0F,
                0.78F);
        broadcast(
                level,
                Component.translatable(
                        repeat ? "message.megadragons.same_dragon_returns"
                                : "message.megadragons.named_dragon_arrives",
                        Component.translatable(profile.nameKey()),
                        target.getDisplayName()));
        target.displayClientMessage(Component.translatable("message.megadragons.escape_hint"), false);
        if (replay) {
            target.displayClientMessage(
                    Component.translatable("message.megadragons.staff.replay_notice"), true);
        }
    }

    private static void triggerForAll(ServerLevel level, ResourceLocation trigger) {
        // Triggers reach every online player in every dimension, unlike broadcast, which is
        // limited to one level.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            QuestService.onExternalTrigger(player, trigger);
        }
    }

    private static BlockPos spawnPosition(ServerLevel level, ServerPlayer target, BlockPos lair) {
        Vec3 fromTargetToLair = horizontalDirection(new Vec3(
                lair.getX() + 0.5 - target.getX(),
                0.0,
                lair.getZ() + 0.5 - target.getZ()));
        // The spawn is 76 blocks toward the lair and 24 blocks to a random side. Example: target
        // at (0, 64, 0), lair due +z, side +24 gives x = -24 and z = 76.
        double side = level.random.nextBoolean() ? 24.0 : -24.0;
        int x = Mth.floor(target.getX() + fromTargetToLair.x * 76.0 - fromTargetToLair.z * side);
        int z = Mth.floor(target.getZ() + fromTargetToLair.z * 76.0 + fromTargetToLair.x * side);
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The height is at least 34 above the surface and 30 above the target, capped 12 below the
        // build limit. Example: surface 70 and target Y 64 give max(104, 94) = 104.
        int y = Math.max(surface + 34, Mth.floor(target.getY()) + 30);
        return new BlockPos(x, Math.min(level.getMaxBuildHeight() - 12, y), z);
    }

    private static Vec3 horizontalDirection(Vec3 direction) {
        Vec3 horizontal = direction.multiply(1.0, 0.0, 1.0);
        // Vertical or near-zero input falls back to +z, so callers always get a unit horizontal
        // vector.
        return horizontal.lengthSqr() < 0.01 ? new Vec3(0.0, 0.0, 1.0) : horizontal.normalize();
    }

    private static int nearbyParticipants(ServerLevel level, ServerPlayer target) {
        // Counts living non-spectators in this level within 192 blocks (3D) of the target,
        // including the target itself, capped at four; the result is 0 to 4.
        return (int) level.players().stream()
                .filter(LivingEntity::isAlive)
                .filter(player -> !player.isSpectator())
                .filter(player -> player.distanceToSqr(target) <= WORLD_HARD_RADIUS_SQUARED)
                .limit(4L)
                .count();
    }

    /**
     * Picks the player closest to the anchor's block centre by horizontal distance, or null when
     * nobody is in range.
     */
    private static ServerPlayer nearestPlayer(ServerLevel level, BlockPos anchor, double radiusSquared) {
        return level.players().stream()
                .filter(LivingEntity::isAlive)
                .filter(player -> !player.isSpectator())
                .filter(player -> horizontalDistanceSqr(player.position(), anchor) <= radiusSquared)
                .min(Comparator.comparingDouble(player -> horizontalDistanceSqr(player.position(), anchor)))
                .orElse(null);
    }

    /**
     * Like nearestPlayer, but limited to the 56-block combat radius and to players whose defeat
     * quest is active.
     */
    private static ServerPlayer nearestCombatant(
            ServerLevel level, BlockPos anchor, DragonEncounterProfile profile) {
        return level.players().stream()
                .filter(LivingEntity::isAlive)
                .filter(player -> !player.isSpectator())
                .filter(player -> QuestProgress.status(player, profile.defeatQuest()) == QuestStatus.ACTIVE)
                .filter(player -> horizontalDistanceSqr(player.position(), anchor) <= LAIR_COMBAT_RADIUS_SQUARED)
                .min(Comparator.comparingDouble(player -> horizontalDistanceSqr(player.position(), anchor)))
                .orElse(null);
    }

    /**
     * Lair visitors are players within 96 blocks who hold either the lair quest or the defeat
     * quest.
     */
    private static ServerPlayer nearestLairVisitor(
            ServerLevel level, BlockPos anchor, DragonEncounterProfile profile) {
        return level.players().stream()
                .filter(LivingEntity::isAlive)
                .filter(player -> !player.isSpectator())
                .filter(player -> QuestProgress.status(player, profile.lairQuest()) == QuestStatus.ACTIVE
                        || QuestProgress.status(player, profile.defeatQuest()) == QuestStatus.ACTIVE)
                .filter(player -> horizontalDistanceSqr(player.position(), anchor) <= LAIR_REVEAL_RADIUS_SQUARED)
                .min(Comparator.comparingDouble(player -> horizontalDistanceSqr(player.position(), anchor)))
                .orElse(null);
    }

    /**
     * Uses 3D distance; an empty or fully spectating level returns true.
     */
    private static boolean allPlayersFartherThan(
            ServerLevel level, Entity entity, double distanceSquared) {
        return level.players().stream()
                .filter(LivingEntity::isAlive)
                .filter(player -> !player.isSpectator())
                .allMatch(player -> player.distanceToSqr(entity) > distanceSquared);
    }

    /**
     * Measures from the block centre, ignoring height.
     */
    private static double horizontalDistanceSqr(Vec3 position, BlockPos anchor) {
        double x = position.x - (anchor.getX() + 0.5);
        double z = position.z - (anchor.getZ() + 0.5);
        return x * x + z * z;
    }

    private static DragonEncounterProfile profile(Mob dragon) {
        DragonEncounterProfile profile = IceAndFireDragonAdapter.profile(dragon);
        // Untagged dragons are treated as FIRST_OMEN, so callers never receive a null profile.
        return profile == null ? DragonEncounterProfile.FIRST_OMEN : profile;
    }

    private static ServerPlayer player(MinecraftServer server, UUID id) {
        // Returns null for a null id or an offline player.
        return id == null ? null : server.getPlayerList().getPlayer(id);
    }

    /**
     * Only living, non-spectator overworld players keep the encounter ticking.
     */
    private static List<ServerPlayer> activePlayers(MinecraftServer server) {
        return server.getPlayerList().getPlayers().stream()
                .filter(player -> player.serverLevel().dimension().equals(Level.OVERWORLD))
                .filter(LivingEntity::isAlive)
                .filter(player -> !player.isSpectator())
                .toList();
    }

    private static void broadcast(ServerLevel level, Component message) {
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            // Messages reach only players in the given level.
            if (player.serverLevel() == level) {
                player.displayClientMessage(message, false);
            }
        }
    }
}
