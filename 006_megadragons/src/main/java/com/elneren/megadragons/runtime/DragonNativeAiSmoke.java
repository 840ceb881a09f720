/*
 * An in-world smoke test that spawns a dragon under the NATIVE combat preset for each encounter
 * profile and checks that the scripted combat, flight, position-lock and breath-cooldown code stay
 * out of its behaviour, while the half-health story retreat still fires. Each result goes to the
 * check callback as a pass flag with a label. An exception inside one profile becomes a failed
 * check and the loop moves on to the next profile. The test rebuilds a stone-floored arena near y
 * 240, drives a test player fixture, and changes the shared DragonWorldData. It aborts the event
 * after every profile and restores the roster index at the end.
 */
package com.elneren.megadragons.runtime;

import com.iafenvoy.iceandfire.entity.DragonBaseEntity;
import com.iafenvoy.iceandfire.entity.util.dragon.IafDragonAttacks;
import com.iafenvoy.uranus.animation.IAnimatedEntity;
import com.elneren.megadragons.MegaDragons;
import com.elneren.megadragons.testing.NativeCombatTestPlayer;
import com.mojang.authlib.GameProfile;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

final class DragonNativeAiSmoke {
    private DragonNativeAiSmoke() {}

    /**
     * check receives (passed, description), and failures are reported through it rather than
     * thrown.
     */
    static void run(ServerLevel level, BiConsumer<Boolean, String> check) {
        check.accept(DragonCombatPresets.NAMED.get() == DragonCombatPresets.Preset.NATIVE,
            "Production default is NATIVE");
        // The inclusive bounds give an 81 by 40 by 81 box. Layer y 240 becomes stone and
        // everything above becomes air. Flag 2 sends the changes to clients without neighbour
        // updates.
        for (BlockPos p : BlockPos.betweenClosed(-40, 240, -40, 40, 279, 40))
            level.setBlock(p, (p.getY() == 240 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
        DragonWorldData data = DragonWorldData.get(level);
        // Restored in the outer finally so the test leaves the world on the dragon it started
        // with.
        int savedIndex = data.currentDragonIndex();
        // The fixture is closed by try-with-resources even if a profile throws. The player stands
        // at y 241, on top of the stone floor.
        try (NativeCombatTestPlayer fixture = NativeCombatTestPlayer.create(level, new GameProfile(
                UUID.fromString("ba161616-0000-4000-8000-000000000020"), "B16Native"),
                new Vec3(.5D, 241D, .5D), 200D)) {
            ServerPlayer actor = fixture.player();
            for (DragonEncounterProfile profile : DragonEncounterProfile.values()) {
                DragonFlightAuthoritySmoke.fixtureProfile(data, profile.rosterIndex());
                // The previous profile may have left the actor mounted, moved or hurt, so it is
                // reset before each spawn.
                actor.stopRiding();
                actor.setPos(.5D, 241D, .5D);
                actor.setHealth(200F);
                // A null spawn is recorded as a failure and skips the rest of that profile's
                // checks.
                DragonBaseEntity dragon = (DragonBaseEntity) IceAndFireDragonAdapter.spawn(
                    level, actor, new BlockPos(-18, 250, 0), profile, 1, 1F, true);
                if (dragon == null) {
                    check.accept(false, "Native preset spawn " + profile);
                    continue;
                }
                try {
                    data.beginWorldEvent(dragon.getUUID(), actor.getUUID(), actor.blockPosition(), false);
                    check.accept(DragonCombatPresets.nativeAI(dragon) && !DragonCombatBrain.owns(dragon)
                            && !DragonFlightNavigation.managed(dragon)
                            && !DragonFlightMotion.controlsFlight(dragon),
                        "All scripted combat/flight owners are disabled " + profile);
                    data.beginCombatPhase(DragonCombatCadence.Phase.GROUND, dragon.blockPosition());
                    check.accept(!DragonEventService.holdsGroundPosition(dragon),
                        "Native preset is never position locked " + profile);
                    data.beginCombatPhase(DragonCombatCadence.Phase.ARRIVAL, null);
                    // The flight fields are overwritten only to probe doesWantToLand and are
                    // restored right after, so the later ticks start from the dragon's own values.
                    int flyTicks = dragon.flyTicks; float flyProgress = dragon.flyProgress;
                    dragon.flyTicks = 41; dragon.flyProgress = 0F;
                    check.accept(dragon.doesWantToLand(),
                        "Native landing decision is not intercepted " + profile);
                    dragon.flyTicks = flyTicks; dragon.flyProgress = flyProgress;
                    dragon.airAttack = IafDragonAttacks.Air.TACKLE; dragon.flightManager.update();
                    // The native target is expected at the actor's head height. A squared distance
                    // under .001 allows about 0.03 blocks of error.
                    check.accept(dragon.flightManager.getFlightTarget().distanceToSqr(
                        actor.position().add(0D, actor.getBbHeight(), 0D)) < .001D,
                        "Native flight manager computes its own attack target " + profile);
                    long now = level.getGameTime();
                    // Primes the stored breath cooldown into a cooling state so the spawn below
                    // shows that the cooldown does not block a native charge. The two raw keys are
                    // removed afterwards so later checks start clear.
                    DragonBreathCooldown.allowEmission(dragon.getPersistentData(), now - 60L, 60);
                    DragonBreathCooldown.cooling(dragon.getPersistentData(), now, 60);
                    Entity charge = dragon.createCharge(1D, 0D, 0D); charge.setPos(dragon.getHeadPosition());
                    check.accept(level.addFreshEntity(charge),
                        "Scripted cooldown cannot block native projectile " + profile);
                    charge.discard();
                    dragon.getPersistentData().remove("megadragons_breath_rest_end");
                    dragon.getPersistentData().remove("megadragons_breath_burst_end");
                    // A save and load round trip through NBT shows the preset survives a reload of
                    // the entity.
                    CompoundTag saved = dragon.saveWithoutId(new CompoundTag());
                    dragon.load(saved);
                    check.accept(DragonCombatPresets.nativeAI(dragon),
                        "Entity reload preserves NATIVE preset " + profile);

                    // A fixed seed makes the native attack choices repeatable from run to run.
                    dragon.getRandom().setSeed(42L); dragon.randomizeAttacks();
                    IceAndFireDragonAdapter.resumeAggression(dragon, actor);
                    Set<String> nativeChoices = new HashSet<>();
                    int attackingTicks = 0;
                    double maximumHeight = dragon.getY() - 241D;
                    Vec3 start = dragon.position(); boolean ownedStateAbsent = true;
                    // Game time is advanced by hand on each of the 600 ticks so time-based logic
                    // sees progress while the dragon is ticked directly.
                    for (int tick = 0; tick < 600; tick++) {
                        level.getServer().getWorldData().overworldData()
                            .setGameTime(level.getGameTime() + 1L);
                        actor.setHealth(200F);
                        if (!actor.isPassenger()) {
                            // tick / 100 % 2 switches the target between x .5 and x 6.5 every 100
                            // ticks. For example, tick 150 gives 1, which puts the actor at 6.5.
                            actor.setPos(.5D + (tick / 100 % 2) * 6D, 241D, .5D);
                            actor.setDeltaMovement(Vec3.ZERO);
                        }
                        level.tickNonPassenger(dragon);
                        DragonEventService.tickWorldAttack(level, data, dragon, actor);
                        nativeChoices.add(dragon.groundAttack + "/" + dragon.airAttack);
                        if (dragon.isBreathingFire() || dragon.isTackling()
                                || dragon.getAnimation() != IAnimatedEntity.NO_ANIMATION)
                            attackingTicks++;
                        maximumHeight = Math.max(maximumHeight, dragon.getY() - 241D);
                        // The &= makes this flag latch false as soon as any tick shows scripted
                        // flight or attack state.
                        ownedStateAbsent &= !dragon.getPersistentData()
                            .contains("megadragons_flight_motion")
                            && !dragon.getPersistentData()
                                .getCompound("megadragons_combat").contains("attack");
                    }
                    check.accept(ownedStateAbsent && data.combatPhase()
                            == DragonCombatCadence.Phase.ARRIVAL,
                        "No scripted actions, routes or cadence during native combat " + profile);
                    // A squared distance above 4 means the dragon ended more than 2 blocks from
                    // where it started.
                    check.accept(attackingTicks > 0 && dragon.position()
                            .distanceToSqr(start) > 4D,
                        "Native AI autonomously moves and attacks " + profile);
                    // Height is measured from the floor top at y 241, and the highest point seen
                    // must stay under 40 blocks.
                    check.accept(DragonFlightNavigation.finite(dragon.position())
                            && maximumHeight < 40D,
                        "Native battle does not climb indefinitely " + profile);
                    // 3600 event ticks with full health must not start a retreat.
                    for (int tick = 0; tick < 3600; tick++) data.tickEvent();
                    DragonEventService.tickWorldAttack(level, data, dragon, actor);
                    check.accept(!data.retreating(),
                        "Native encounter has no overall timer " + profile);
                    // Dropping to exactly half of max health must start the retreat and record
                    // health_threshold as the reason.
                    dragon.setHealth(dragon.getMaxHealth() * .5F);
                    DragonEventService.tickWorldAttack(level, data, dragon, actor);
                    check.accept(data.retreating() && dragon.getPersistentData()
                            .getString("megadragons_departure_reason")
                            .equals("health_threshold"),
                        "Native encounter retains half-health story retreat " + profile);
                    // The body is moved 4 blocks up between two ticks, and the departure target
                    // must not move with it.
                    DragonEventService.tickWorldAttack(level, data, dragon, actor);
                    Vec3 departure = dragon.flightManager.getFlightTarget();
                    dragon.setPos(dragon.position().add(0D, 4D, 0D));
                    DragonEventService.tickWorldAttack(level, data, dragon, actor);
                    check.accept(departure.equals(dragon.flightManager.getFlightTarget()),
                        "Story departure destination never rises relative to moving body "
                            + profile);

                    MegaDragons.LOGGER.info(
                        "B16_NATIVE_AI profile={} preset=NATIVE choices={} attackingTicks={} maxHeight={} pos={}",
                        profile, nativeChoices, attackingTicks, maximumHeight, dragon.position());
                } catch (Throwable error) {
                    check.accept(false, "Native AI " + profile + ": " + error);
                    MegaDragons.LOGGER.error("B16_NATIVE_AI " + profile, error);
                } finally {
                    // Runs for every profile that spawned, including failed ones, so the next
                    // spawn starts with no rider, no dragon and no active event.
                    actor.stopRiding(); dragon.discard(); data.abortActiveWithoutProgress();
                }
            }
        } finally {
            DragonFlightAuthoritySmoke.fixtureProfile(data, savedIndex);
        }
    }
}
