/*
 * Runs a scripted combat check for every encounter profile against one fixture player and reports
 * each result through the check callback as a pass flag and a label. For each profile it sets the
 * roster to that profile and spawns a managed dragon. It first runs 3600 event ticks to prove the
 * dragon stays past the old timeout. It then restarts the event and hand-ticks 900 game ticks,
 * measuring grounded time, attack variety, tackle spacing, tackle pose and landing turn rate.
 * Finally it drops the dragon to half health to confirm retreat. Per-profile cleanup discards the
 * dragon and aborts the event, and the saved roster index is restored at the end.
 */
package com.elneren.megadragons.runtime;

import com.iafenvoy.iceandfire.entity.DragonBaseEntity;
import com.elneren.megadragons.MegaDragons;
import com.elneren.megadragons.testing.NativeCombatTestPlayer;
import com.mojang.authlib.GameProfile;

import java.util.EnumSet;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class DragonContinuousCombatSmoke
{
    private DragonContinuousCombatSmoke()
    {
    }

    static void run(ServerLevel level, BiConsumer<Boolean, String> check)
    {
        DragonWorldData data = DragonWorldData.get(level);
        // Restored in the outer finally, so the world's current dragon is unchanged even when a
        // profile throws.
        int savedIndex = data.currentDragonIndex();
        try (NativeCombatTestPlayer fixture = NativeCombatTestPlayer.create(level,
            new GameProfile(UUID.fromString("ba161616-0000-4000-8000-000000000019"), "B16Sequence"),
            new Vec3(0.5, 241, 0.5), 200))
        {
            ServerPlayer actor = fixture.player();
            for (DragonEncounterProfile profile : DragonEncounterProfile.values())
            {
                DragonFlightAuthoritySmoke.fixtureProfile(data, profile.rosterIndex());
                actor.stopRiding();
                actor.setPos(0.5, 241, 0.5);
                actor.setHealth(200);
                DragonBaseEntity dragon = (DragonBaseEntity) IceAndFireDragonAdapter.spawn(level, actor,
                    new BlockPos(-18, 253, 0), profile, 1, 1F, true);
                // A failed spawn is recorded and the profile is skipped; the inner finally is not
                // reached, so there is nothing to clean up.
                if (dragon == null)
                {
                    check.accept(false, "Continuous spawn " + profile);
                    continue;
                }
                try
                {
                    dragon.getRandom().setSeed(42L);
                    data.beginWorldEvent(dragon.getUUID(), actor.getUUID(), actor.blockPosition(), false);
                    // Only the event counter advances here and the dragon is not ticked, so the
                    // single attack tick below sees an encounter older than 3600 ticks.
                    for (int t = 0; t < 3600; t++)
                        data.tickEvent();
                    DragonEventService.tickWorldAttack(level, data, dragon, actor);
                    check.accept(!data.retreating(), "Visible healthy dragon does not leave after old timeout "
                        + profile);

                    data.beginWorldEvent(dragon.getUUID(), actor.getUUID(), actor.blockPosition(), false);
                    EnumSet<DragonAttackChoice> selected = EnumSet.noneOf(DragonAttackChoice.class);
                    int lastSequence = 0;
                    // Starting far in the past makes the first tackle's gap large, so only gaps
                    // between two tackles can fail the 240 check. For example, a first tackle at
                    // tick 50 gives 10050. With no tackle at all, the gap stays at
                    // Integer.MAX_VALUE and passes.
                    int previousTackleAt = -10_000;
                    int minimumTackleGap = Integer.MAX_VALUE;
                    int landedTicks = 0;
                    int releasedTackleTicks = 0;
                    int missingTacklePose = 0;
                    double largestApproachTurn = 0;
                    boolean noDeparture = true;
                    for (int tick = 0; tick < 900; tick++)
                    {
                        // Game time is advanced by hand because the loop ticks the dragon directly
                        // rather than the server, so time-based cooldowns would otherwise never
                        // elapse.
                        level.getServer().getWorldData().overworldData().setGameTime(level.getGameTime() + 1L);
                        actor.setHealth(200);
                        if (!actor.isPassenger())
                        {
                            // In the ground phase the player alternates every 100 ticks between
                            // near and far from the dragon; tick 150 gives 150 % 200 = 150, so the
                            // offset is 18 blocks on x. Outside the ground phase the player is
                            // held at the spawn point.
                            Vec3 point = data.combatPhase() == DragonCombatCadence.Phase.GROUND
                                ? dragon.position().add(tick % 200 < 100 ? 3D : 18D, 0D,
                                tick % 200 < 100 ? 1D : 0D)
                                : new Vec3(0.5, 241, 0.5);
                            actor.setPos(point.x, 241, point.z);
                            actor.setDeltaMovement(Vec3.ZERO);
                        }
                        // Yaw, landing phase and the tackle condition are sampled before the
                        // dragon ticks, so the checks below compare the state before and after one
                        // native tick.
                        float yaw = dragon.getYRot();
                        boolean approach = data.combatPhase() == DragonCombatCadence.Phase.LANDING;
                        boolean tackle = DragonCombatBrain.attack(dragon) == DragonAttackChoice.TACKLE
                            && DragonCombatBrain.state(dragon).getInt("elapsed")
                            >= DragonAttackChoice.TACKLE.impactTick;
                        level.tickNonPassenger(dragon);
                        // A tackle past its impact tick that is still busy after the tick must
                        // keep the tackling pose, and each tick without it counts as a miss.
                        if (tackle && DragonCombatBrain.busy(dragon))
                        {
                            releasedTackleTicks++;
                            if (!dragon.isTackling())
                                missingTacklePose++;
                        }
                        DragonEventService.tickWorldAttack(level, data, dragon, actor);
                        if (tick % 100 == 0)
                            MegaDragons.LOGGER.info("B16_SEQUENCE profile={} tick={} phase={} pos={} motion={} "
                                    + "yaw={} flying={} hovering={} flyTicks={} flyProgress={} wantsLand={} "
                                    + "waypoint={}",
                                profile, tick, data.combatPhase(), dragon.position(),
                                dragon.getDeltaMovement(), dragon.getYRot(), dragon.isFlying(),
                                dragon.isHovering(), dragon.flyTicks, dragon.flyProgress,
                                dragon.doesWantToLand(), dragon.flightManager.getFlightTarget());
                        // Once any tick reports a retreat, the flag stays false.
                        noDeparture &= !data.retreating();
                        if (data.combatPhase() == DragonCombatCadence.Phase.GROUND && dragon.onGround())
                            landedTicks++;
                        if (approach)
                            largestApproachTurn = Math.max(largestApproachTurn,
                                Math.abs(Mth.wrapDegrees(dragon.getYRot() - yaw)));
                        CompoundTag state = DragonCombatBrain.state(dragon);
                        int sequence = state.getInt("sequence");
                        // A new sequence number while busy marks one newly started attack, so each
                        // attack is counted once however many ticks it runs.
                        if (sequence != lastSequence && DragonCombatBrain.busy(dragon))
                        {
                            DragonAttackChoice choice = DragonCombatBrain.attack(dragon);
                            selected.add(choice);
                            if (choice == DragonAttackChoice.TACKLE)
                            {
                                minimumTackleGap = Math.min(minimumTackleGap, tick - previousTackleAt);
                                previousTackleAt = tick;
                            }
                            lastSequence = sequence;
                        }
                    }
                    check.accept(noDeparture, "Continuous contact keeps encounter active " + profile);
                    check.accept(landedTicks >= 120, "Autonomous encounter provides grounded combat "
                        + profile);
                    check.accept(selected.size() >= 2, "Autonomous encounter selects multiple attacks "
                        + profile);
                    check.accept(minimumTackleGap >= 240, "Autonomous tackle has its own cooldown " + profile);
                    check.accept(missingTacklePose == 0, "Native tick preserves committed tackle pose "
                        + profile);
                    check.accept(largestApproachTurn <= 4.1D, "Landing has bounded heading changes " + profile);

                    // Half of maximum health must trigger a retreat whose recorded reason is the
                    // health threshold.
                    dragon.setHealth(dragon.getMaxHealth() * 0.5F);
                    DragonEventService.tickWorldAttack(level, data, dragon, actor);
                    check.accept(data.retreating() && dragon.getPersistentData()
                        .getString("megadragons_departure_reason").equals("health_threshold"),
                        "Half-health retreat remains available " + profile);
                    MegaDragons.LOGGER.info("B16_CONTINUOUS profile={} selected={} groundTicks={} tackleGap={} "
                            + "tacklePose={}/{} approachTurn={}",
                        profile, selected, landedTicks, minimumTackleGap,
                        releasedTackleTicks - missingTacklePose, releasedTackleTicks, largestApproachTurn);
                }
                catch (Throwable error)
                {
                    check.accept(false, "Continuous encounter " + profile + ": " + error);
                    MegaDragons.LOGGER.error("B16_CONTINUOUS profile=" + profile, error);
                }
                finally
                {
                    // Runs even after a failure, so the next profile starts with no rider, no
                    // leftover dragon and no active event.
                    actor.stopRiding();
                    dragon.discard();
                    data.abortActiveWithoutProgress();
                }
            }
        }
        finally
        {
            DragonFlightAuthoritySmoke.fixtureProfile(data, savedIndex);
        }
    }
}
